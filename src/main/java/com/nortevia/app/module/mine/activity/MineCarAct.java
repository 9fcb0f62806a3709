/*
 * Shows the user's cars in a MineCarView and reloads them after a car is added. The action bar
 * gets an add button that opens CarSelectAct for a result. onCreate passes the optional type extra
 * to the view before it is set as content and loaded.
 */
package com.nortevia.app.module.mine.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.app.module.mine.view.MineCarView;

/**
 * 我的车型：车型列表，可删除、设为默认车型，右上角添加车型（CarSelectAct）
 * <p>
 * 参数 type：0（默认）设置默认车型后关闭页面，其它值保持页面
 */
public class MineCarAct extends BaseActionBarReturnAct {

	/**
	 * 添加车型（CarSelectAct）的请求码
	 */
	public static final int ACT_REQ_ADD_CAR = 1;

	private MineCarView view;

	@Override
	protected void onCustRightViewCreate(LinearLayout parent) {
		TextView addBtn = new TextView(this);
		addBtn.setPadding(20, 20, 20, 20);
		addBtn.setText("添加");
		addBtn.setTextColor(Color.WHITE);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes no params; the new car is chosen inside CarSelectAct.
				ActivityHelper.toActForResult(MineCarAct.this, CarSelectAct.class, null, ACT_REQ_ADD_CAR);
			}
		});
		parent.addView(addBtn);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的车型");
		view = new MineCarView(this);
		Bundle bundle = getIntent().getExtras();
		// Without extras, setType is never called and the view keeps its own default; with extras
		// but no type key, getInt gives 0.
		if (bundle != null) {
			view.setType(bundle.getInt("type"));
		}
		setContentView(view);
		// Loaded after setContentView, with the type already applied.
		view.refreshData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CarSelectAct saves the car (saveUserCar.do) and answers 1
		if (requestCode == ACT_REQ_ADD_CAR && resultCode == 1) {
			view.refreshData();
		}
	}
}
