package com.nortevia.app.module.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 订单支付
 * 
 * Pays the order given by the "orderId" extra; "from" tells which screen sent it (orderForm,
 * orderDetail or orderView). Payment goes through WeChat (OrderConstants.PAY_ID_WEIXIN): the pay
 * request carries the order id, and WeChat's answer comes to WXPayEntryActivity. When WeChat does
 * not take the request, the order stays unpaid and the screen says so.
 */
public class PayAct extends BaseActionBarReturnAct implements View.OnClickListener {
	private String orderId;
	private String from;

	private TextView orderView;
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
		if (StringUtils.isBlank(orderId)) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.shop_pay);
		orderView = (TextView) findViewById(R.id.shop_pay_order);
		orderView.setText(orderId);
		stateView = (TextView) findViewById(R.id.shop_pay_state);
		stateView.setText(R.string.shop_pay_state_topay);
		weixinBtn = (Button) findViewById(R.id.shop_pay_weixin);
		weixinBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == weixinBtn) {
			payByWeixin();
		}
	}

	private void payByWeixin() {
		String appId = MainApp.getEnvProp("weixin.key", "");
		IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
		api.registerApp(appId);

		PayReq req = new PayReq();
		req.appId = appId;
		req.extData = orderId;
		if (api.sendReq(req)) {
			// 支付结果由WXPayEntryActivity接收
			stateView.setText(R.string.shop_pay_state_waiting);
		} else {
			stateView.setText(R.string.shop_pay_state_unpaid);
			Toast.makeText(this, "微信支付未能发起，订单未支付", Toast.LENGTH_LONG).show();
		}
	}
}
