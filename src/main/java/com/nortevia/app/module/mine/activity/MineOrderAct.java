/*
 * Lists orders filtered by the "type" extra through MineOrderView, setting the title and static
 * modelName per type; no type means all orders. The list reloads for the same type on an
 * "action.refreshOrder" broadcast, or when a child returns with request and result code 10002. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.nortevia.app.module.mine.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.mine.view.MineOrderView;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MineOrderAct extends BaseActionBarReturnAct{
	private MineOrderView view;
	/**
	 * May stay null when no extras are passed; it goes to refreshData as is.
	 */
	private String type=null;
	private Map<String,Object> ext=new HashMap<String,Object>();
	/**
	 * Static, so it is shared across instances; a type matching no branch leaves the earlier value
	 * and the default title.
	 */
	public static String modelName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			type=bundle.getString("type");
		}
		
		
		if(StringUtils.isEmpty(type)){
			setTitle("全部订单");
			modelName = "MineOrder";
		}else if("to_pay".equalsIgnoreCase(type)){
			setTitle("订单-待支付");
			modelName = "MineOrderPay";
		}else if("to_delevery".equalsIgnoreCase(type)){
			setTitle("订单-待发货");
			modelName = "MineOrderDelevery";
		}else if("to_recever".equalsIgnoreCase(type)){
			setTitle("订单-待收货");
			modelName = "MineOrderRecever";
		}else if("to_comment".equalsIgnoreCase(type)){
			setTitle("订单-待评价");
			modelName = "MineOrderComment";
		}
		
		// 刷新订单列表
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshOrder");
		// Registered before the view exists, which is why the receiver checks view for null.
		registerReceiver(mRefreshBroadcastReceiver, intentFilter);

		view=new MineOrderView(this);
		setContentView(view);
		
		//显示订单信息
		view.refreshData(type);
		
		ext.put("type", type);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshBroadcastReceiver);
	}
	
	@Override
	protected void onActivityResult(int resquestCode, int responseCode,	Intent data) {
		switch(resquestCode){
		case 10002:
			// Only a child finishing with 10002 for request 10002 triggers a reload.
			if(responseCode==10002){
				view.refreshData(type);
			}
			break;
		}
	}
	
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.refreshOrder")) {
				// 刷新订单数据
				if (view != null) {
					view.refreshData(type);
				}
			}
		}
	};
	
}
