package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.common.wxapi.WXPayEntryActivity;
import com.nortevia.backend.Backend;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

/** Paying an order: its sum, WeChat (not installed here, so the order stays unpaid) and WeChat's reply screen. */
public class PayActTest extends AppTestCase {

	@Test
	public void anOrderFromTheFormShowsItsSumAndStaysUnpaidWithoutWeChat() {
		loginAsTestUser();
		int orderId = ShopOrderDetailActTest.confirmedOrder(330106);
		Bundle b = new Bundle();
		b.putString("orderId", String.valueOf(orderId));
		b.putString("from", "orderForm");
		PayAct pay = start(PayAct.class, b);
		TextView amount = (TextView) pay.findViewById(R.id.shop_pay_amount);
		waitFor("the sum", () -> amount.getText().length() > 0);
		assertEquals("￥38.00", amount.getText().toString());
		assertEquals(Backend.order(orderId).getString("ORDER_SN"), ((TextView) pay.findViewById(R.id.shop_pay_order)).getText().toString());
		assertEquals("待支付", ((TextView) pay.findViewById(R.id.shop_pay_state)).getText().toString());

		pay.findViewById(R.id.shop_pay_weixin).performClick();
		assertEquals(String.valueOf(orderId), ((PayReq) LocalWXAPI.lastReq).extData);
		assertEquals("订单未支付", ((TextView) pay.findViewById(R.id.shop_pay_state)).getText().toString());
		assertEquals("微信支付未能发起，订单未支付", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Backend.order(orderId).getIntValue("USER_ORDER_STATUS"));
		assertEquals(0.0, Backend.order(orderId).getDoubleValue("MONEY_PAID"), 0.001);
	}

	@Test
	public void weChatsPayReplyIsShown() {
		Intent reply = new Intent();
		reply.putExtra(LocalWXAPI.EXTRA_RESP_TYPE, 5);
		reply.putExtra(LocalWXAPI.EXTRA_RESP_ERRCODE, -2);
		org.robolectric.Robolectric.buildActivity(WXPayEntryActivity.class, reply).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("支付结果", shadowOf(dialog).getTitle().toString());
		assertEquals("支付已取消", shadowOf(dialog).getMessage().toString());
	}
}
