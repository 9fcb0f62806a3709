/*
 * Opens payment for a confirmed order and checks the shown sum, order number and state. It then
 * taps the in-app pay button with no payment app present and checks that the order stays unpaid on
 * the backend.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.os.Bundle;
import android.widget.TextView;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.backend.Backend;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

/** Paying an order: its sum, and WeChat (not installed here, so the order stays unpaid). */
public class PayActTest extends AppTestCase {

	@Test
	public void anOrderFromTheFormShowsItsSumAndStaysUnpaidWithoutWeChat() {
		loginAsTestUser();
		int orderId = ShopOrderDetailActTest.confirmedOrder(330106);
		Bundle b = new Bundle();
		b.putString("orderId", String.valueOf(orderId));
		// The "from" extra names the order form as the caller.
		b.putString("from", "orderForm");
		PayAct pay = start(PayAct.class, b);
		TextView amount = (TextView) pay.findViewById(R.id.shop_pay_amount);
		waitFor("the sum", () -> amount.getText().length() > 0);
		// The sum is shown with the currency sign and two decimals.
		assertEquals("￥38.00", amount.getText().toString());
		assertEquals(Backend.order(orderId).getString("ORDER_SN"), ((TextView) pay.findViewById(R.id.shop_pay_order)).getText().toString());
		assertEquals("待支付", ((TextView) pay.findViewById(R.id.shop_pay_state)).getText().toString());

		pay.findViewById(R.id.shop_pay_weixin).performClick();
		// The pay request handed to LocalWXAPI carries the order id as its extData.
		assertEquals(String.valueOf(orderId), ((PayReq) LocalWXAPI.lastReq).extData);
		assertEquals("订单未支付", ((TextView) pay.findViewById(R.id.shop_pay_state)).getText().toString());
		assertEquals("微信支付未能发起，订单未支付", ShadowToast.getTextOfLatestToast());
		// The backend keeps status 0 and records nothing paid.
		assertEquals(0, Backend.order(orderId).getIntValue("USER_ORDER_STATUS"));
		assertEquals(0.0, Backend.order(orderId).getDoubleValue("MONEY_PAID"), 0.001);
	}
}
