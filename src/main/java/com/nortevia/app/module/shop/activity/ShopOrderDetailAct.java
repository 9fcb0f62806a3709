/*
 * Shows one shop order's details, plus a bottom bar of actions chosen by the order's status. The
 * order id comes from an int extra. A GET request loads the order, which fills
 * ShopOrderDetailView, decides which buttons show and saves the shipping fields for the shipping
 * screen. Cancel and confirm-receipt each post a request after a confirm dialog; any successful
 * reply other than the load broadcasts an order-refresh action and closes the screen. Returning
 * from the comment or pay screen reloads the order.
 */
package com.nortevia.app.module.shop.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.mine.activity.MineToCommentAct;
import com.nortevia.app.module.mine.activity.ShippingAct;
import com.nortevia.app.module.shop.view.ShopOrderDetailView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.JsonHandler;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 订单详情
 */
public class ShopOrderDetailAct extends BaseActionBarReturnAct
	implements View.OnClickListener{

	/**
	 * Tags carried by each request; handlerMessage handles WHAT_INIT on its own and treats every
	 * other tag the same way.
	 */
	private static final int WHAT_INIT = 1;
	private static final int WHAT_PAY = 11;
	private static final int WHAT_RECEIVE = 12;
	private static final int WHAT_CANCEL = 13;
	
	/**
	 * Zero also means "not given", since Bundle.getInt returns 0 for a missing key.
	 */
	private int orderId = 0; // 订单Id
	private ShopOrderDetailView detailView;
	private LinearLayout bbarLayout;
	
	private List<Button> btnList = new ArrayList<Button>();
	/**
	 * Null until the first successful load; toShipping does nothing before then.
	 */
	private Map<String, Object> shippingInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		initAct();
	}
	
	private void initAct() {
		setContentView(R.layout.shop_order_detail);
		setTitle(getResources().getString(R.string.shop_order_detail));
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			orderId = bundle.getInt("orderId");
		}
		if (orderId == 0) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		detailView = (ShopOrderDetailView) this.findViewById(R.id.shop_order_detail_view);
		// Kept hidden until initData gets a successful reply.
		detailView.setVisibility(View.GONE);
		bbarLayout = (LinearLayout) this.findViewById(R.id.shop_order_detail_bbar);
		// Every child of the bar is cast to Button and gets this activity as its click listener;
		// refreshBbar later shows or hides each button by id.
		for (int i = 0; i < bbarLayout.getChildCount(); i++) {
			Button btn = (Button) bbarLayout.getChildAt(i);
			btn.setOnClickListener(this);
			btnList.add(btn);
		}
		
		refreshData();
	}
	
	private void refreshData() {
		String url = new StringBuilder().append(MainApp.getAppCtx()).append("/OrderAction/auth/detail.do").toString();
		Map<String,String> params = new HashMap<String,String>();
		params.put("orderId", new StringBuilder().append(orderId).toString());
		params.put("emm", OperationLogMgr.getModelPath("orderDetail"));
		
		HttpReq req = new HttpReq(url);
		req.setWhat(WHAT_INIT);
		req.setParams(params);
		req.setShowMask(true);
		
		HttpUtils.get(this, req, handler);
	}
	
	@SuppressLint("HandlerLeak")
	private JsonHandler handler = new JsonHandler(){
		@Override
		public void handlerMessage(int what, JSONObject response, JSONObject params) {
			switch (what) {
			case WHAT_INIT:
				initData(response);
				break;
			default:
				// Reached for the cancel and receive replies. On success, any receiver of
				// action.refreshOrder is told to reload, and this screen closes.
				if (response.getBooleanValue("success")) {
					// send refresh broadcast
					Intent intent = new Intent();
					intent.setAction("action.refreshOrder");
					sendBroadcast(intent);
					
					finish();
				} else {
					Toast.makeText(ShopOrderDetailAct.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};

	};
	
	private void initData(JSONObject jo) {
		if (jo.getBooleanValue("success")) {
			JSONObject order = jo.getJSONObject("result");
			detailView.setData(order);
			refreshBbar(order);
			
			// The values are copied as strings; toShipping wraps this map under a data key and
			// sends it as a JSON string.
			shippingInfo = new HashMap<String, Object>();
			shippingInfo.put("CAR_NAME", order.getString("CAR_NAME"));
			shippingInfo.put("GOODS_AMOUNT", order.getString("GOODS_AMOUNT"));
			shippingInfo.put("SHIPPING_NAME", order.getString("SHIPPING_NAME"));
			shippingInfo.put("SHIPPING_FEE", order.getString("SHIPPING_FEE"));
			shippingInfo.put("INVOICE_NO", order.getString("INVOICE_NO"));
			shippingInfo.put("SHIPPING_PY", order.getString("SHIPPING_PY"));
			
			detailView.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this, jo.getString("msg"), Toast.LENGTH_LONG).show();
			// A failed load closes the screen after the message is shown.
			finish();
		}
	}
	
	private void refreshBbar(JSONObject order) {
		// Status 0 shows cancel and pay, and status 2 shows shipping and receive. Status 3 shows
		// assess only while COMMENT_ID is empty. When no button is listed, for example status 3
		// with COMMENT_ID set, the whole bar is hidden.
		int orderStatus = order.getIntValue("USER_ORDER_STATUS");
		String commentId = order.getString("COMMENT_ID");
		List<Integer> showList = new ArrayList<Integer>();
		
		switch (orderStatus) {
		case 0: // 待付款
			showList.add(R.id.shop_order_detail_bbar_cancel);
			showList.add(R.id.shop_order_detail_bbar_pay);
			break;
		case 2: // 待收货
			showList.add(R.id.shop_order_detail_bbar_shipping);
			showList.add(R.id.shop_order_detail_bbar_receive);
			break;
		case 3: // 已完成
			if (StringUtils.isEmpty(commentId)) {
				showList.add(R.id.shop_order_detail_bbar_assess);
			}
			break;
		default:
			break;
		}
		
		for (int i = 0; i < btnList.size(); i++) {
			Button btn = btnList.get(i);
			if (showList.indexOf(btn.getId()) != -1) {
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
			}
		}
		if (showList.size() > 0) {
			bbarLayout.setVisibility(View.VISIBLE);
		} else {
			bbarLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_order_detail_bbar_cancel:
			toCancel();
			break;
		case R.id.shop_order_detail_bbar_shipping:
			toShipping();
			break;
		case R.id.shop_order_detail_bbar_pay:
			toPay();
			break;
		case R.id.shop_order_detail_bbar_receive:
			toReceive();
			break;
		case R.id.shop_order_detail_bbar_assess:
			toComment();
			break;
		default:
			break;
		}
	}
	
	private void toComment() {
		Bundle bundle = new Bundle();
		bundle.putString("orderId", new StringBuilder().append(orderId).toString());
		
		// Request code 1 here and 2 in toPay are not checked on return.
		ActivityHelper.toActForResult(this, MineToCommentAct.class, bundle, 1);
	}
	
	private void toCancel() {
		new AlertDialog.Builder(this)
		.setTitle("确认取消订单？")
		.setPositiveButton("取消订单", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HttpReq req = new HttpReq(new StringBuilder().append(MainApp.getAppCtx()
						).append("/OrderAction/auth/cancle.do?orderId=").append(orderId).toString());
				req.setWhat(WHAT_CANCEL);
				req.setShouldCache(false);
				req.setShowMask(true);
				
				HttpUtils.post(ShopOrderDetailAct.this, req, handler);
			}
		}).setNegativeButton("再想想", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
	}
	
	private void toPay() {
		Bundle bundle = new Bundle();
		bundle.putString("orderId", new StringBuilder().append(orderId).toString());
		bundle.putString("from", "orderDetail");
		ActivityHelper.toActForResult(this, PayAct.class, bundle, 2);
	}
	
	private void toReceive() {
		new AlertDialog.Builder(this).setTitle("确认收货").setMessage("确认已经收到货品？").setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = new StringBuilder().append(MainApp.getAppCtx()).append("/OrderAction/auth/receive.do").toString();
				Map<String,String> params = new HashMap<String,String>();
				params.put("orderId", new StringBuilder().append(orderId).toString());
				
				// Unlike cancel, this request sets neither a mask nor a cache flag.
				HttpReq req = new HttpReq(url);
				req.setWhat(WHAT_RECEIVE);
				req.setParams(params);
				
				HttpUtils.post(ShopOrderDetailAct.this, req, handler);
			}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			} 
		}).show();
	}
	
	private void toShipping() {
		if (shippingInfo != null) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("data", shippingInfo);
			String data = jsonObject.toJSONString();
			
			Bundle b = new Bundle();
			b.putString("data", data);
			ActivityHelper.toAct(this, ShippingAct.class, b);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads on every return, whatever the request or result code, so the status and buttons
		// are fetched again after the comment or pay screen closes.
		super.onActivityResult(requestCode, resultCode, data);
		
		refreshData();
	};
}
