/*
 * Order form for a package order. onCreate parses the JSON "data" extra for orderId, categoryId
 * and an optional cartIdList, and finishes when orderId is empty. The form view loads the order.
 * On submit, the view's order info is posted with the ids, and a successful reply replaces this
 * screen with PayAct for the returned order id. A receiver-change result is passed back into the
 * view as a new address.
 */
package com.nortevia.app.module.shop.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.view.PackageOrderFormView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * <b>Activity- 填写订单</b>
 */
public class PackageOrderFormAct extends BaseActionBarReturnAct implements View.OnClickListener {
	/**
	 * The request and result codes share the value 1, and onActivityResult checks both.
	 */
	public static final int ACT_REQ_CHANGE_RECEIVER = 1;// 收货人
	public static final int ACT_RES_CHANGE_RECEIVER = 1;

	private static final int WHAT_SUBMIT = 1;

	private PackageOrderFormView pkOrderView;
	private Button submitBtn;
	private String orderId;
	private String categoryId;
	private List<Integer> cartIdList;
	private final String modelName="orderSumbit";
	private Map<String,Object> ext=new HashMap<String,Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(this.getResources().getString(R.string.shop_order_form_title));

		this.setContentView(R.layout.package_order_form_act);

		// 获取参数
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String dataStr = bundle.getString("data");
			// Any parse error is swallowed, leaving the fields that were set so far. A missing or
			// bad orderId then triggers the finish below.
			try {
				JSONObject data = JSON.parseObject(dataStr);
				orderId = data.getString("orderId");
				categoryId=data.getString("categoryId");
				JSONArray cartIdArr = data.getJSONArray("cartIdList");
				// cartIdList stays null when the key is absent, and it is still sent as a
				// parameter on submit.
				if (cartIdArr != null) {
					cartIdList = JSON.parseArray(cartIdArr.toJSONString(),Integer.class);
				}
			} catch (Exception e) {

			}
		}
		// The view setup lives in the else branch, so nothing after finish() touches the unset
		// views.
		if (StringUtils.isEmpty(orderId) ) {
			Toast.makeText(this, "缺少参数", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {

			this.pkOrderView = (PackageOrderFormView) this.findViewById(R.id.package_order_form_view);

			this.submitBtn = (Button) this.findViewById(R.id.package_order_form_submit);
			this.submitBtn.setOnClickListener(this);

			refreshData();
			ext.put("orderId", orderId);
		}
	}

	public void refreshData() {

		this.pkOrderView.refreshData(orderId,categoryId);

	}

	@Override
	public void onClick(View view) {
		if (view == submitBtn) {
			toSubmit();
		}
	}

	/**
	 * Reads the order details from the form view at click time, so the current edits are what gets
	 * posted.
	 */
	private void toSubmit() {

		JSONObject order =this.pkOrderView.getOrderInfo();

		String url = MainApp.getAppCtx() + "/PackageAction/auth/confirmSpOrder.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderId", orderId);
		params.put("order", JSON.toJSONString(order));
		params.put("cartIdList", JSON.toJSONString(cartIdList));
		params.put("emm",OperationLogMgr.getModelPath(modelName));
		
		HttpReq req = new HttpReq(url,params);
		req.setWhat(WHAT_SUBMIT);
		// Uses a 30-second timeout, shows a mask, and turns caching off for this request.
		req.setTimeout(30000);// 设置30秒超时
		req.setShowMask(true);
		req.setShouldCache(false);
		HttpUtils.post(this, req, handler);
	}

	/**
	 * Only WHAT_SUBMIT is handled, and other what codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_SUBMIT:
				onSubmit(jo);
				break;
			}
		}
	};

	/**
	 * On success, "result" replaces orderId and is passed to PayAct along with from=orderForm. On
	 * failure, the server's "msg" is shown.
	 */
	private void onSubmit(JSONObject jo) {
		if (jo.getBooleanValue("success")) {
			this.orderId = jo.getString("result");

			Bundle bundle = new Bundle();
			bundle.putString("orderId", this.orderId);
			bundle.putString("from", "orderForm");
			ActivityHelper.replaceAct(this, PayAct.class, bundle);
		} else {
			Toast.makeText(this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}

 
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		switch (requestCode) {
		// Only the matching result code is handled. The returned "data" JSON is parsed and handed
		// to the view as the new receiver address.
		case ACT_REQ_CHANGE_RECEIVER: {// 修改收货人
			switch (responseCode) {
			case ACT_RES_CHANGE_RECEIVER: {
				String objStr = intent.getStringExtra("data");
				JSONObject obj = JSONObject.parseObject(objStr);
				this.pkOrderView.setUserAddress(obj);
				break;
			}
			}
			break;
		}
		}
	}

	 
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	 
	@Override
	protected void onResume() {
		super.onResume();

	}

	 

}
