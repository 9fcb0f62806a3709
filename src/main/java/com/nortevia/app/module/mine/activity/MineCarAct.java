package com.nortevia.app.module.mine.activity;

import android.os.Bundle;

import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.mine.view.MineCarView;

/**
 * 我的车型：车型列表，可删除、设为默认车型
 * <p>
 * 参数 type：0（默认）设置默认车型后关闭页面，其它值保持页面
 */
public class MineCarAct extends BaseActionBarReturnAct {

	private MineCarView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的车型");
		view = new MineCarView(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			view.setType(bundle.getInt("type"));
		}
		setContentView(view);
		view.refreshData();
	}
}
