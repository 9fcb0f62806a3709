/*
 * Drives the order detail screen through two order lifecycles against the test backend. The first
 * is an unpaid order that is sent to payment and then cancelled. The second is a paid and shipped
 * order that is tracked, received and then opened for comment. Helpers build a confirmed order
 * over the same HTTP calls the app makes, open the detail and wait for its view, click dialog
 * buttons by their label and look for the order-list refresh broadcast. After each action the
 * stored order is read back through Backend, so every step checks both the screen and the data.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.mine.activity.MineToCommentAct;
import com.nortevia.app.module.mine.activity.ShippingAct;
import com.nortevia.backend.Backend;

/** The order detail as the order list opens it: the state, and what the bottom bar does with the order. */
public class ShopOrderDetailActTest extends AppTestCase {

	/** An order made and confirmed as the cart and the order form do, for delivery to a district (330106 in 杭州 is free); its id. */
	static int confirmedOrder(int district) {
		// Reuses the order form test's helpers: one unit of goods 111, with a null station, so the
		// order is made without a station.
		String orderId = ShopOrderFormActTest.createOrder(ShopOrderFormActTest.cart(111, 1), null);
		// The city code is the district with its last two digits zeroed by integer division:
		// 330106 / 100 * 100 = 330100, and 330203 gives 330200.
		String receiver = "{\"shippingServiceStation\":0,\"receiver\":{\"CONSIGNEE\":\"张三\",\"MOBILE\":\"13800138000\","
				+ "\"ADDRESS\":\"文三路100号1幢101室\",\"CITY\":" + district / 100 * 100 + ",\"DISTRICT\":" + district + "},\"invoice\":{\"needInvoice\":false},\"note\":\"\"}";
		JSONObject reply = JSONObject.parseObject(post("/OrderAction/auth/confirmOrder.do",
				"token=" + MainApp.getSecretInfo().getToken() + "&orderId=" + orderId + "&order=" + receiver));
		// The reply's JSON text is the assertion message, so a refused confirmation shows the
		// backend's answer.
		assertTrue(reply.toJSONString(), reply.getBooleanValue("success"));
		return Integer.parseInt(orderId);
	}

	static ShopOrderDetailAct open(int orderId) {
		Bundle b = new Bundle();
		b.putInt("orderId", orderId);
		ShopOrderDetailAct act = start(ShopOrderDetailAct.class, b);
		// The detail loads asynchronously and its view turns visible only once the order is shown,
		// so callers get filled-in fields.
		waitFor("the detail", () -> act.findViewById(R.id.shop_order_detail_view).getVisibility() == View.VISIBLE);
		return act;
	}

	static boolean shown(ShopOrderDetailAct act, int id) {
		// A bottom-bar button counts as shown only if the bar is visible as well, because a
		// visible child inside a gone bar is not on screen.
		return act.findViewById(id).getVisibility() == View.VISIBLE && act.findViewById(R.id.shop_order_detail_bbar).getVisibility() == View.VISIBLE;
	}

	static void answer(String button) {
		// Takes the newest dialog Robolectric recorded, so this must be called right after the
		// click that opens the dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the positive and negative buttons are searched; any other label ends in the
		// AssertionError below.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			if (button.equals(dialog.getButton(which).getText().toString())) {
				dialog.getButton(which).performClick();
				return;
			}
		}
		throw new AssertionError("no button " + button);
	}

	static boolean refreshSent() {
		// Robolectric keeps every broadcast sent through the application during the test, so this
		// is true once any refresh was sent, not only the most recent one.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent i : sent) {
			if ("action.refreshOrder".equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void anUnpaidOrderIsPaidFromTheDetailOrCancelled() {
		loginAsTestUser();
		int orderId = confirmedOrder(330106);
		ShopOrderDetailAct act = open(orderId);
		List<String> seen = texts(act.getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("待付款"));
		assertTrue(seen.contains(Backend.order(orderId).getString("ORDER_SN")));
		assertTrue(seen.contains("曼牌 机油滤清器 W712/75"));
		assertTrue(shown(act, R.id.shop_order_detail_bbar_pay) && shown(act, R.id.shop_order_detail_bbar_cancel));
		assertEquals(View.GONE, act.findViewById(R.id.shop_order_detail_bbar_receive).getVisibility());

		act.findViewById(R.id.shop_order_detail_bbar_pay).performClick();
		// Paying starts PayAct with the order id as a string extra, along with a from marker
		// naming the detail screen.
		Intent pay = nextStarted(act);
		assertEquals(PayAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(String.valueOf(orderId), pay.getStringExtra("orderId"));
		assertEquals("orderDetail", pay.getStringExtra("from"));

		act.findViewById(R.id.shop_order_detail_bbar_cancel).performClick();
		// Backing out of the confirm dialog leaves the stored status at 0, the same status the
		// confirmed, unpaid order had.
		answer("再想想");
		assertEquals(0, Backend.order(orderId).getIntValue("USER_ORDER_STATUS"));
		act.findViewById(R.id.shop_order_detail_bbar_cancel).performClick();
		answer("取消订单");
		// The cancel finishes the detail; waiting for isFinishing keeps the status read from
		// running before the cancel is done.
		waitFor("the cancel", () -> act.isFinishing());
		assertEquals(5, Backend.order(orderId).getIntValue("USER_ORDER_STATUS"));
		// the order list it came from reloads on this broadcast
		assertTrue(refreshSent());
	}

	@Test
	public void aShippedOrderIsTrackedReceivedAndThenCommented() {
		loginAsTestUser();
		int orderId = confirmedOrder(330203); // 宁波: freight 8.5
		// Pays and ships the order directly in the backend, skipping the payment screens, so the
		// detail opens in the shipped state.
		Backend.payOrder(orderId);
		Backend.shipOrder(orderId, "SF1234567890");
		ShopOrderDetailAct act = open(orderId);
		assertTrue(texts(act.getWindow().getDecorView()).contains("待收货"));
		assertEquals(View.GONE, act.findViewById(R.id.shop_order_detail_bbar_pay).getVisibility());

		act.findViewById(R.id.shop_order_detail_bbar_shipping).performClick();
		Intent shipping = nextStarted(act);
		assertEquals(ShippingAct.class.getName(), shipping.getComponent().getClassName());
		// The tracking screen receives the order as a JSON string whose data object carries the
		// invoice number and the carrier code.
		JSONObject data = JSONObject.parseObject(shipping.getStringExtra("data")).getJSONObject("data");
		assertEquals("SF1234567890", data.getString("INVOICE_NO"));
		assertEquals("shunfeng", data.getString("SHIPPING_PY"));
		ShippingAct tracking = Robolectric.buildActivity(ShippingAct.class, shipping).setup().get();
		// The fee shown is the freight to 宁波 fixed at confirmation, 8.5 formatted with two
		// decimals.
		assertEquals("￥8.50", ((TextView) tracking.findViewById(R.id.shippingfee)).getText().toString());

		act.findViewById(R.id.shop_order_detail_bbar_receive).performClick();
		answer("是");
		waitFor("the receipt", () -> act.isFinishing());
		assertEquals(3, Backend.order(orderId).getIntValue("USER_ORDER_STATUS"));
		assertTrue(refreshSent());

		// A new detail screen is opened because the first one finished after the receipt.
		ShopOrderDetailAct done = open(orderId);
		assertTrue(texts(done.getWindow().getDecorView()).contains("完成"));
		assertTrue(shown(done, R.id.shop_order_detail_bbar_assess));
		done.findViewById(R.id.shop_order_detail_bbar_assess).performClick();
		Intent comment = nextStarted(done);
		assertEquals(MineToCommentAct.class.getName(), comment.getComponent().getClassName());
		assertEquals(String.valueOf(orderId), comment.getStringExtra("orderId"));

		// commented there: back on the detail, which reloads, nothing is left to do
		String comments = "[{\"COMMENT_TYPE\":1,\"ID_VALUE\":111,\"CONTENT\":\"好用\",\"COMMENT_RANK\":5}]";
		// The comment is posted straight to the backend rather than typed on the comment screen;
		// the RESULT_OK delivered next is what makes the detail reload.
		post("/OrderAction/auth/commitByOrder.do", "token=" + MainApp.getSecretInfo().getToken() + "&orderId=" + orderId + "&comments=" + comments);
		shadowOf(done).receiveResult(comment, Activity.RESULT_OK, null);
		waitFor("the reload", () -> done.findViewById(R.id.shop_order_detail_bbar).getVisibility() == View.GONE);
	}
}
