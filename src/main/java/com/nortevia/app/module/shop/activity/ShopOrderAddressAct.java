/*
 * Lists the user's addresses so one can be picked for an order. The picked item's JSON goes back
 * under "data" with ACT_RES_ADDRESS_MGR. The manage button opens MineAddressAct for a result. Any
 * return with that request code reloads the list, whatever its result code.
 */
package com.nortevia.app.module.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.mine.activity.MineAddressAct;
import com.nortevia.app.module.mine.view.MineAddressTwo;

public class ShopOrderAddressAct extends BaseActionBarReturnAct implements View.OnClickListener, AdapterView.OnItemClickListener{
	private Button mgrBtn;
	private MineAddressTwo addressTwo;
	/**
	 * Both constants equal 1: one is the request code for the address manager, the other the
	 * result code for a chosen address, which ShopOrderAddressFormAct also returns.
	 */
	public static final int ACT_REQ_ADDRESS_MGR=1;
	public static final int ACT_RES_ADDRESS_MGR=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("更换收货地址");
		initAct();
	}
	private void initAct(){
		setContentView(R.layout.shop_order_address);
		addressTwo=(MineAddressTwo) findViewById(R.id.shop_order_address_list);
		addressTwo.refreshData();
		addressTwo.setNum(2);
		mgrBtn=(Button) findViewById(R.id.mine_address_mgr);
		mgrBtn.setOnClickListener(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACT_REQ_ADDRESS_MGR:
			addressTwo.refreshData();
			break;
		}
	}
	@Override
	public void onClick(View v) {
		if(v==mgrBtn){
			ActivityHelper.toActForResult(this,MineAddressAct.class,null, ACT_REQ_ADDRESS_MGR);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item at the position is cast to a fastjson JSONObject, so the list's adapter
		// must hold those.
		com.alibaba.fastjson.JSONObject obj=(com.alibaba.fastjson.JSONObject) parent.getAdapter().getItem(position);
		Intent intent=new Intent();
		intent.putExtra("data", obj.toJSONString());
		setResult(ACT_RES_ADDRESS_MGR, intent);
		finish();
	}
}
