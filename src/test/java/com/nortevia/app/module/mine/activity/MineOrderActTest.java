/*
 * Checks the order list against orders made through the backend's createOrder.do. order() posts a
 * one-goods cart with the test user's token, then marks the stored order confirmed with a shipping
 * fee and courier. orders() opens MineOrderAct with or without a state filter and waits for a
 * first row. Each test then clicks row buttons, checks the started intents and waits for the
 * stored USER_ORDER_STATUS to move, answering confirmation dialogs through confirm().
 */
package com.nortevia.app.module.mine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lee.android.common.widget.list.MyPullToRefreshListView;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.activity.PayAct;
import com.nortevia.app.module.shop.activity.ShopOrderDetailAct;
import com.nortevia.backend.Backend;

/** The order list of the 我的 tab (all and by state) with its actions, and the tracking of a shipped order. */
public class MineOrderActTest extends AppTestCase {

	/** A confirmed goods order of the logged-in user (created as the cart does, then confirmed with a fee). */
	static int order(int goodsId, int num) throws Exception {
		// cartList is a JSON array with one entry of the given amount and goods id; it is
		// URL-encoded into the form body along with the city.
		String cart = "[{\"num\":" + num + ",\"goods\":{\"goodsId\":\"" + goodsId + "\"}}]";
		JSONObject reply = JSONObject.parseObject(post("/OrderAction/auth/createOrder.do", "token=" + MainApp.getSecretInfo().getToken()
				+ "&city=" + URLEncoder.encode("杭州市", "UTF-8") + "&carId=1002&cartList=" + URLEncoder.encode(cart, "UTF-8")));
		int id = reply.getJSONObject("result").getIntValue("orderId");
		synchronized (Backend.store()) {
			// Takes the last stored order as the one just created; its SHIPPING_FEE of 12.5 is
			// what ShippingAct later shows as ￥12.50.
			JSONObject o = (JSONObject) Backend.store().orders.get(Backend.store().orders.size() - 1);
			o.put("CONFIRMED", true);
			o.put("SHIPPING_FEE", 12.5);
			o.put("SHIPPING_NAME", "顺丰速运");
			o.put("SHIPPING_PY", "shunfeng");
		}
		return id;
	}

	private static MineOrderAct orders(String type) {
		// A null type sends no extras, which lists every order; "to_pay" lists only the unpaid
		// ones.
		Bundle b = null;
		if (type != null) {
			b = new Bundle();
			b.putString("type", type);
		}
		MineOrderAct act = start(MineOrderAct.class, b);
		waitFor("the orders", () -> act.findViewById(R.id.mineorderitem_status) != null);
		return act;
	}

	private static void confirm() {
		// The dialog may appear after an asynchronous step, so the helper waits until an
		// AlertDialog is the latest dialog and is showing before pressing its positive button.
		waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The detail screen gets the order id as an int extra, while PayAct gets it as a string, so
	 * each is compared in its own type; a cancel sets the status to 5 and drops the order from the
	 * to_pay list.
	 */
	@Test
	public void anUnpaidOrderIsListedUnderItsStateAndCancelled() throws Exception {
		loginAsTestUser();
		int id = order(101, 2);
		MineOrderAct act = orders("to_pay");
		assertEquals("待付款", ((TextView) act.findViewById(R.id.mineorderitem_status)).getText().toString());
		assertTrue(texts(act.getWindow().getDecorView()).contains("2件商品"));
		act.findViewById(R.id.goodslayout).performClick();
		Intent detail = nextStarted(act);
		assertEquals(ShopOrderDetailAct.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getIntExtra("orderId", 0));
		ListView rows = ((MyPullToRefreshListView) act.findViewById(R.id.mine_order_info_list)).getRefreshableView();
		// Position getHeaderViewsCount() is the first data row, past the list's header views.
		rows.performItemClick(null, rows.getHeaderViewsCount(), 0); // the row outside its goods area
		assertEquals(id, nextStarted(act).getIntExtra("orderId", 0));
		act.findViewById(R.id.btn_pay).performClick();
		Intent pay = nextStarted(act);
		assertEquals(PayAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(String.valueOf(id), pay.getStringExtra("orderId"));
		act.findViewById(R.id.btn_cancle).performClick();
		confirm();
		waitFor("the cancel", () -> Backend.order(id).getIntValue("USER_ORDER_STATUS") == 5);
		waitFor("the emptied list", () -> act.findViewById(R.id.mineorderitem_status) == null
				|| !act.findViewById(R.id.mineorderitem_status).isShown());
	}

	/**
	 * Twelve orders give a first page of 10 rows; the pull up must be accepted (true) and bring
	 * the remaining 2, so 10 + 2 = 12.
	 */
	@Test
	public void theListIsPagedByTen() throws Exception {
		loginAsTestUser();
		for (int i = 0; i < 12; i++) {
			order(101, 1);
		}
		MineOrderAct act = orders(null);
		MyPullToRefreshListView list = (MyPullToRefreshListView) act.findViewById(R.id.mine_order_info_list);
		ListAdapter rows = list.getRefreshableView().getAdapter();
		assertEquals(10, rows.getCount());
		assertTrue(list.pullUp());
		waitFor("the next page", () -> rows.getCount() == 12);
	}

	/**
	 * Once paid and shipped through the backend, the order shows as 待收货. Its tracking screen shows
	 * the fee, the waybill and at least one tracking group with children. A confirmed receipt sets
	 * status 3, after which the row opens the comment screen with the id as a string.
	 */
	@Test
	public void aShippedOrderIsTrackedAndReceived() throws Exception {
		loginAsTestUser();
		int id = order(101, 1);
		Backend.payOrder(id);
		Backend.shipOrder(id, "SF1234567890");
		MineOrderAct act = orders(null);
		assertEquals("待收货", ((TextView) act.findViewById(R.id.mineorderitem_status)).getText().toString());

		act.findViewById(R.id.btn_delevery).performClick();
		Intent track = nextStarted(act);
		assertEquals(ShippingAct.class.getName(), track.getComponent().getClassName());
		// The tracking activity is built from the started intent, because the started activity is
		// only recorded and never run.
		ShippingAct shipping = Robolectric.buildActivity(ShippingAct.class, track).setup().get();
		assertEquals("￥12.50", ((TextView) shipping.findViewById(R.id.shippingfee)).getText().toString());
		assertEquals("SF1234567890", ((TextView) shipping.findViewById(R.id.shipping_number)).getText().toString());
		ExpandableListView list = (ExpandableListView) shipping.findViewById(R.id.list);
		waitFor("the tracking", () -> list.getExpandableListAdapter().getGroupCount() > 0);
		assertTrue(list.getExpandableListAdapter().getChildrenCount(0) > 0);

		act.findViewById(R.id.btn_recever).performClick();
		confirm();
		waitFor("the receipt", () -> Backend.order(id).getIntValue("USER_ORDER_STATUS") == 3);
		waitFor("the new state", () -> "待评价".equals(((TextView) act.findViewById(R.id.mineorderitem_status)).getText().toString()));
		act.findViewById(R.id.btn_comment).performClick();
		Intent comment = nextStarted(act);
		assertEquals(MineToCommentAct.class.getName(), comment.getComponent().getClassName());
		assertEquals(String.valueOf(id), comment.getStringExtra("orderId"));
	}
}
