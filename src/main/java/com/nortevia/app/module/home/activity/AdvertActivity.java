/*
 * Test screen whose whole content is a StationTwoView, with its data loaded in onCreate. Any touch
 * that reaches the activity closes that view's popup.
 */
package com.nortevia.app.module.home.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.station.view.StationTwoView;

/** 类描述：新服务列表弹窗测试页面
 * 
 */

public class AdvertActivity extends BaseActionBarReturnAct {
	
	private StationTwoView view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("新服务列表 测试");
		
		view = new StationTwoView(this);
		view.initData();
		
		setContentView(view);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only sees touches that no child view consumed.
		view.closePopup();
		
		return super.onTouchEvent(event);
	}
}
