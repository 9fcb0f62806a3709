/*
 * Shows the address list in a MineAddressTwo and reloads it after the address form reports a save.
 * The add button opens MineAddressFormAct for a result under ACT_REQ_ADDRESS_FORM. Because editing
 * uses the same code, a save from either adding or editing reaches the single refresh branch
 * below.
 */
package com.nortevia.app.module.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.mine.view.MineAddressTwo;

/**
 * 我的收货地址：点击编辑，右滑删除，新增收货地址
 */
public class MineAddressAct extends BaseActionBarReturnAct implements View.OnClickListener {

	/**
	 * 收货地址表单（新增、编辑）的请求码，与MineAddressTwo编辑时一致
	 */
	public static final int ACT_REQ_ADDRESS_FORM = 1;
	/**
	 * 收货地址表单保存成功的返回码
	 */
	public static final int ACT_RES_ADDRESS_FORM = 1;

	private MineAddressTwo addressTwo;
	private Button addBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的收货地址");
		setContentView(R.layout.mine_address);
		addressTwo = (MineAddressTwo) findViewById(R.id.mine_address_view);
		addressTwo.setNum(1);
		// First load of the list, made after setNum has configured the view.
		addressTwo.refreshData();
		addBtn = (Button) findViewById(R.id.mine_address_add);
		addBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == addBtn) {
			// 不带params，表单为新增模式
			ActivityHelper.toActForResult(this, MineAddressFormAct.class, null, ACT_REQ_ADDRESS_FORM);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACT_REQ_ADDRESS_FORM:
			// Any other result, such as leaving the form without saving, leaves the list as it is.
			if (resultCode == ACT_RES_ADDRESS_FORM) {
				addressTwo.refreshData();
			}
			break;
		}
	}
}
