/*
 * Places a car-wash order by posting to the confirm-buy endpoint as the test user, marks it paid
 * in the Backend, then opens StationOrderDetailAct with the order id and reads the texts in its
 * service layout. The expected service code and its expiry are read back from Backend.order, so
 * the checks hold whatever code the backend issues. The second test also starts the screen with no
 * extras and with an id that has no order.
 */
package com.nortevia.app.module.station.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.backend.Backend;

/** A service order's detail as the order list's 去服务 opens it: the station, the items, the sum and the service code. */
public class StationOrderDetailActTest extends AppTestCase {

	/** A car wash bought as StationCleanDetailAct buys it, then paid. */
	private static int paidWash(String bonusList) {
		loginAsTestUser();
		// serviceId 11 is the wash and serviceList holds item 10; bonusList is a JSON array of
		// voucher ids, and an empty array means no voucher.
		JSONObject reply = JSONObject.parseObject(post("/CuringAction/auth/confirmBuy.do", "token=" + MainApp.getSecretInfo().getToken()
				+ "&serviceId=11&serviceList=[\"10\"]&bonusList=" + bonusList));
		int orderId = reply.getJSONObject("result").getIntValue("ORDER_ID");
		// The order is marked paid in the backend before the screen opens.
		Backend.payOrder(orderId);
		return orderId;
	}

	private static StationOrderDetailAct open(int orderId) {
		Bundle b = new Bundle();
		b.putInt("orderId", orderId);
		return start(StationOrderDetailAct.class, b);
	}

	@Test
	public void aPaidWashShowsItsStationItemsSumAndServiceCode() {
		int orderId = paidWash("[]");
		StationOrderDetailAct act = open(orderId);
		waitFor("the order", () -> act.findViewById(R.id.mine_order_item_service_layout).isShown());
		JSONObject code = Backend.order(orderId).getJSONObject("SERVICE_CODE");
		List<String> shown = texts(act.findViewById(R.id.mine_order_item_service_layout));
		// CODE_EXPIRED_TIME is in seconds, so it is multiplied by 1000 and formatted as a day in
		// the JVM's default time zone.
		assertTrue(shown.toString(), shown.contains("洁亮洗车（文三路店）") && shown.contains("杭州市西湖区文三路120号")
				&& shown.contains("0571-88881011") && shown.contains(code.getString("SERVICE_CODE"))
				&& shown.contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date(code.getLongValue("CODE_EXPIRED_TIME") * 1000)))
				&& shown.contains("普通洗车") && shown.contains("￥30.00"));
	}

	@Test
	public void aVoucherShowsAsTheSavingAndAMissingOrForeignOrderEndsTheScreen() {
		int orderId = paidWash("[\"4\"]");
		StationOrderDetailAct act = open(orderId);
		waitFor("the order", () -> act.findViewById(R.id.mine_order_item_service_layout).isShown());
		// With voucher 4 applied to the 30.00 item, the saving is shown as 29.00.
		assertTrue(texts(act.findViewById(R.id.service_cost_nortevia).getRootView()).contains("活动优惠：￥29.00"));

		// A null Bundle means there is no orderId extra, so the screen shows a toast and finishes
		// at once.
		StationOrderDetailAct none = start(StationOrderDetailAct.class, null);
		assertEquals("缺少参数！", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());

		// An id 1000 past the new order has no order; the screen waits for the backend's answer,
		// then shows a toast and finishes.
		StationOrderDetailAct other = open(orderId + 1000);
		waitFor("the answer", () -> other.isFinishing());
		assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
	}
}
