/*
 * Drives a single order payment screen. onCreate reads the extras and stops on a blank order id.
 * It then binds the views and starts the detail request, whose handler fills in the order number
 * and amount. The WeChat button calls payByWeixin, which sends the pay request; from then on only
 * the status line changes here.
 */
package com.nortevia.app.module.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.JsonHandler;
import com.lee.android.common.utils.HttpUtils;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.OrderConstants;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 订单支付
 * 
 * Pays the order given by the "orderId" extra; "from" tells which screen sent it (orderForm,
 * orderDetail or orderView). The order's number and the sum left to pay (ORDER_AMOUNT) come from
 * /OrderAction/auth/detail.do. Payment goes through WeChat (OrderConstants.PAY_ID_WEIXIN): the pay
 * request carries the order id, and WeChat's answer comes to WXPayEntryActivity. When WeChat does
 * not take the request, the order stays unpaid and the screen says so.
 */
public class PayAct extends BaseActionBarReturnAct implements View.OnClickListener {
	private String orderId;
	private String from;

	private TextView orderView;
	private TextView amountView;
	private TextView stateView;
	private Button weixinBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.shop_pay_title);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			orderId = bundle.getString("orderId");
			from = bundle.getString("from");
		}
		// isBlank covers a missing bundle, a missing key and an id of only spaces. After this
		// check the rest of the screen can rely on orderId being set.
		if (StringUtils.isBlank(orderId)) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.shop_pay);
		orderView = (TextView) findViewById(R.id.shop_pay_order);
		// The raw id shows until a successful detail reply replaces it with ORDER_SN.
		orderView.setText(orderId);
		amountView = (TextView) findViewById(R.id.shop_pay_amount);
		stateView = (TextView) findViewById(R.id.shop_pay_state);
		stateView.setText(R.string.shop_pay_state_topay);
		weixinBtn = (Button) findViewById(R.id.shop_pay_weixin);
		// The tag keeps the pay method id with the button; onClick itself picks the button by
		// identity.
		weixinBtn.setTag(OrderConstants.PAY_ID_WEIXIN);
		weixinBtn.setOnClickListener(this);

		refreshData();
	}

	private void refreshData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderId", orderId);
		params.put("emm", OperationLogMgr.getModelPath("orderPay"));
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/OrderAction/auth/detail.do", params);
		// A mask covers the screen while loading, and the reply is not cached, so each opening
		// asks the server for the current amount.
		req.setShowMask(true);
		req.setShouldCache(false);
		HttpUtils.get(this, req, handler);
	}

	private JsonHandler handler = new JsonHandler() {
		@Override
		public void handlerMessage(int what, JSONObject response, JSONObject params) {
			if (response.getBooleanValue("success")) {
				JSONObject order = response.getJSONObject("result");
				orderView.setText(order.getString("ORDER_SN"));
				// getDoubleValue gives 0 for a missing amount. The pattern turns 128.5 into
				// ￥128.50 and 0 into ￥0.00.
				amountView.setText(new DecimalFormat("￥0.00").format(order.getDoubleValue("ORDER_AMOUNT")));
			} else {
				// On failure the raw id stays in the order view, and the amount view keeps what
				// the layout set.
				Toast.makeText(PayAct.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == weixinBtn) {
			payByWeixin();
		}
	}

	private void payByWeixin() {
		String appId = MainApp.getEnvProp("weixin.key", "");
		// The same appId is used to create the API, to register it and in the request itself.
		IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
		api.registerApp(appId);

		PayReq req = new PayReq();
		req.appId = appId;
		// extData sends orderId along with the pay request.
		req.extData = orderId;
		if (api.sendReq(req)) {
			// 支付结果由WXPayEntryActivity接收
			stateView.setText(R.string.shop_pay_state_waiting);
		} else {
			// sendReq returned false, so the request was not handed on. The status line shows
			// unpaid instead of waiting.
			stateView.setText(R.string.shop_pay_state_unpaid);
			Toast.makeText(this, "微信支付未能发起，订单未支付", Toast.LENGTH_LONG).show();
		}
	}
}
