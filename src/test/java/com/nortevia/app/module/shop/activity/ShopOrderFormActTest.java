/*
 * Exercises the order form that follows the cart. The form loads an order made by createOrder.do
 * and shows its receiver, goods cost, freight and total. It applies the coupons chosen on the
 * coupon screen and, on submit, confirms the order and starts PayAct. The static helpers here are
 * shared with the other shop tests: createOrder, cart and login set up backend state; openForm and
 * openBonus start screens and wait for their data; page and bonusList reach the lists on the
 * coupon tabs; tap picks a coupon by name. Each test checks the totals on screen and then the
 * stored order, whose amounts must match what the form showed.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.SecretInfo;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.common.view.FormEditItemView;
import com.nortevia.app.module.shop.view.ShopOrderBonusListView;
import com.nortevia.backend.Backend;

/** The order form: address, invoice, coupons, freight and the confirmation on to the payment. */
public class ShopOrderFormActTest extends AppTestCase {

	/** An order made as the cart or the self-help screen makes it (createOrder.do); its id. */
	static String createOrder(String goodsJson, String stationId) {
		// The form body is built by hand with a fixed city and car; the stationId parameter is
		// appended only when one is given.
		String form = "token=" + MainApp.getSecretInfo().getToken() + "&city=杭州市&carId=1002&cartList=" + goodsJson
				+ (stationId == null ? "" : "&stationId=" + stationId);
		JSONObject reply = JSONObject.parseObject(post("/OrderAction/auth/createOrder.do", form));
		assertTrue(reply.toJSONString(), reply.getBooleanValue("success"));
		// Returns the id as the string the backend sent; callers that need an int parse it.
		return reply.getJSONObject("result").getString("orderId");
	}

	static String cart(int goodsId, int num) {
		// JSON for a single cart line. For example, cart(111, 2) gives
		// [{"num":2,"goods":{"goodsId":"111"}}], with the goods id quoted as a string.
		return "[{\"num\":" + num + ",\"goods\":{\"goodsId\":\"" + goodsId + "\"}}]";
	}

	static void login(String user, String password) {
		// Logs in as a user other than the default test user. The reply's token is stored as the
		// app's secret info, and the user name serves as both the user id and the name.
		JSONObject reply = JSONObject.parseObject(post("/json/login.do", "username=" + user + "&password=" + password));
		SecretInfo secret = new SecretInfo();
		secret.setToken(reply.getString("token"));
		MainApp.setSecretInfo(secret);
		UserInfo info = new UserInfo();
		info.setUserId(user);
		info.setUserName(user);
		MainApp.setUserInfo(info);
	}

	static ShopOrderFormAct openForm(String orderId) {
		Bundle b = new Bundle();
		// The form takes its order as a JSON string under data, not as an int extra.
		b.putString("data", "{\"orderId\":\"" + orderId + "\"}");
		ShopOrderFormAct act = start(ShopOrderFormAct.class, b);
		waitFor("the order form", () -> act.findViewById(R.id.shop_order_form_view).getVisibility() == View.VISIBLE);
		return act;
	}

	static String shown(Activity act, int id) {
		return ((android.widget.TextView) act.findViewById(id)).getText().toString();
	}

	/** The coupon screen as the form opens it, its lists loaded and the window focused again after the mask. */
	static ShopOrderBonusAct openBonus(Activity form) {
		form.findViewById(R.id.shop_order_form_bonus_expand).performClick();
		Intent next = nextStarted(form);
		assertEquals(ShopOrderBonusAct.class.getName(), next.getComponent().getClassName());
		ActivityController<ShopOrderBonusAct> c = Robolectric.buildActivity(ShopOrderBonusAct.class, next).setup();
		// The coupon screen shows a loading dialog; its lists are treated as loaded once that
		// dialog is no longer showing.
		waitFor("the coupons", () -> !ShadowDialog.getLatestDialog().isShowing());
		c.windowFocusChanged(true);
		return c.get();
	}

	/** The list of the coupon page of a tab (0 red packets, 1 coupons, 2 labour vouchers), shown by tapping the tab. */
	static ListView page(ShopOrderBonusAct act, int tab) {
		RadioGroup tabs = (RadioGroup) act.findViewById(R.id.shop_order_bonus_tabs);
		tabs.getChildAt(tab).performClick();
		waitFor("the page", () -> true);
		return bonusList(act, tab).getRefreshableView();
	}

	static ShopOrderBonusListView bonusList(ShopOrderBonusAct act, int tab) {
		RadioGroup tabs = (RadioGroup) act.findViewById(R.id.shop_order_bonus_tabs);
		// Each tab button carries its fragment as its tag, and the list is looked up inside that
		// fragment's view.
		android.support.v4.app.Fragment frag = (android.support.v4.app.Fragment) tabs.getChildAt(tab).getTag();
		return (ShopOrderBonusListView) frag.getView().findViewById(R.id.shop_order_bonus_frag_list);
	}

	static void tap(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter items are coupon JSON objects, matched on TYPE_NAME; the first match is
			// tapped.
			if (((JSONObject) list.getAdapter().getItem(i)).getString("TYPE_NAME").equals(text)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no coupon " + text);
	}

	@Test
	public void aCartOrderIsConfirmedWithARedPacketAndGoesToPayment() {
		loginAsTestUser();
		String orderId = createOrder(cart(111, 2), null);
		ShopOrderFormAct form = openForm(orderId);
		assertTrue(texts(form.getWindow().getDecorView()).contains("张三"));
		assertEquals("文三路100号1幢101室", shown(form, R.id.shop_order_form_delivery_express_address_name));
		// Two units of goods 111 at 38.00 each give 76.00.
		assertEquals("76.00", shown(form, R.id.shop_order_form_cost_goods));
		// The freight is filled in after the form appears; delivery within 杭州 is 0.00.
		waitFor("the freight", () -> "0.00".equals(shown(form, R.id.shop_order_form_cost_freight)));

		// the coupons: the red packets come first, several may be picked
		ShopOrderBonusAct bonus = openBonus(form);
		ListView packets = page(bonus, 0);
		tap(packets, "新用户注册红包");
		bonus.findViewById(R.id.shop_order_bonus_frag_confirm).performClick();
		// The coupon screen finishes with result code 100011. Its result intent is then handed to
		// the form by hand, as the return to the form would deliver it.
		assertEquals(100011, shadowOf(bonus).getResultCode());
		shadowOf(form).receiveResult(new Intent(form, ShopOrderBonusAct.class), 100011, shadowOf(bonus).getResultIntent());
		assertEquals("共省：￥10.00元", shown(form, R.id.shop_order_form_bonus_info));
		// 76.00 in goods minus the 10.00 red packet gives 66.00, since the freight is free.
		assertEquals("66.00", shown(form, R.id.shop_order_form_cost_total));

		((EditText) form.findViewById(R.id.shop_order_form_note_text)).setText("周末送货");
		// Submitting confirms the order, starts PayAct with the order id and finishes the form.
		form.findViewById(R.id.shop_order_form_submit).performClick();
		Intent pay = nextStarted(form);
		assertEquals(PayAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(orderId, pay.getStringExtra("orderId"));
		assertTrue(form.isFinishing());
		JSONObject o = Backend.order(Integer.parseInt(orderId));
		assertEquals(0, o.getIntValue("USER_ORDER_STATUS"));
		// The stored order matches the screen: a bonus of 10, an amount of 66, and the receiver
		// and note taken from the form.
		assertEquals(10.0, o.getDoubleValue("BONUS"), 0.001);
		assertEquals(66.0, o.getDoubleValue("ORDER_AMOUNT"), 0.001);
		assertEquals("张三", o.getString("CONSIGNEE"));
		assertEquals("周末送货", o.getString("NOTE"));
	}

	@Test
	public void withoutAnAddressTheFormAsksForOneAndANewAddressIsSaved() {
		// This user has no saved address, so the form shows its empty-address prompt.
		login("13900139000", "654321");
		String orderId = createOrder(cart(201, 1), null);
		ShopOrderFormAct form = openForm(orderId);
		assertEquals(View.VISIBLE, form.findViewById(R.id.shop_order_form_delivery_express_empty).getVisibility());
		form.findViewById(R.id.shop_order_form_submit).performClick();
		waitFor("the refusal", () -> "请填写收货地址".equals(ShadowToast.getTextOfLatestToast()));
		// The order is refused on the client, so the backend order remains unconfirmed.
		assertFalse(Backend.order(Integer.parseInt(orderId)).getBooleanValue("CONFIRMED"));

		form.findViewById(R.id.shop_order_form_delivery_express_empty).performClick();
		Intent next = nextStarted(form);
		assertEquals(ShopOrderAddressFormAct.class.getName(), next.getComponent().getClassName());
		ShopOrderAddressFormAct address = Robolectric.buildActivity(ShopOrderAddressFormAct.class, next).setup().get();
		FormEditItemView mobile = (FormEditItemView) address.findViewById(R.id.mine_address_form_mobile);
		((FormEditItemView) address.findViewById(R.id.mine_address_form_consignee)).setValue("李四");
		// A seven-digit number fails the mobile check.
		mobile.setValue("1390013");
		((FormEditItemView) address.findViewById(R.id.mine_address_form_address)).setValue("天目山路1号");
		address.findViewById(R.id.mine_address_save).performClick();
		// no district and a bad phone number: each item says so and nothing is sent
		assertTrue(texts(address.getWindow().getDecorView()).contains("请选择所在地区"));
		assertTrue(texts(mobile).contains("请输入正确的手机号码"));
		mobile.setValue("13900139000");
		// The district picker's reply is built by hand: the place names plus province and city
		// codes, with CUID holding the district code.
		Intent district = new Intent();
		district.putExtra("district", "{\"PROVINCE_NAME\":\"浙江省\",\"CITY_NAME\":\"宁波市\",\"LABEL_CN\":\"海曙区\","
				+ "\"PROVINCE\":\"330000\",\"CITY\":\"330200\",\"CUID\":\"330203\"}");
		address.findViewById(R.id.mine_address_form_district).performClick();
		Intent picker = nextStarted(address);
		assertEquals(com.nortevia.app.module.common.activity.DistrictSelectAct.class.getName(), picker.getComponent().getClassName());
		shadowOf(address).receiveResult(picker, 1, district);
		address.findViewById(R.id.mine_address_save).performClick();
		waitFor("the address saved", () -> address.isFinishing());
		// The backend store is read while holding the store's own monitor, as every store access
		// in these tests does.
		synchronized (Backend.store()) {
			JSONArray saved = Backend.store().user("13900139000").getJSONArray("ADDRESSES");
			assertEquals(1, saved.size());
			assertEquals("330203", saved.getJSONObject(0).getString("DISTRICT"));
		}

		// back on the form: the new receiver, and the freight to its city (outside 杭州, under 99 元)
		shadowOf(form).receiveResult(next, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
		assertEquals("李四", shown(form, R.id.shop_order_form_delivery_express_receiver_name));
		waitFor("the freight", () -> "8.50".equals(shown(form, R.id.shop_order_form_cost_freight)));
		// Goods 201 costs 25.00, so 25.00 + 8.50 freight = 33.50.
		assertEquals("33.50", shown(form, R.id.shop_order_form_cost_total));
		form.findViewById(R.id.shop_order_form_submit).performClick();
		assertEquals(PayAct.class.getName(), nextStarted(form).getComponent().getClassName());
		JSONObject o = Backend.order(Integer.parseInt(orderId));
		assertEquals(33.5, o.getDoubleValue("ORDER_AMOUNT"), 0.001);
		assertEquals("天目山路1号", o.getString("ADDRESS"));
	}

	/** One more red packet like the user's first one. */
	static JSONObject packet(JSONArray bonuses, int id) {
		// Clones the first red packet and gives it a new BONUS_ID, so the copies differ only in
		// their id. The list must already hold one packet.
		JSONObject b = (JSONObject) bonuses.getJSONObject(0).clone();
		b.put("BONUS_ID", id);
		return b;
	}

	@Test
	public void aCouponThatDoesNotApplyCannotBePickedAndRedPacketsStopAtTheGoodsAmount() {
		loginAsTestUser();
		synchronized (Backend.store()) {
			// USER is the default test user; three copies plus the original make four equal red
			// packets.
			JSONArray bonuses = Backend.store().user(USER).getJSONArray("BONUSES");
			bonuses.add(packet(bonuses, 91));
			bonuses.add(packet(bonuses, 92));
			bonuses.add(packet(bonuses, 93));
		}
		ShopOrderFormAct form = openForm(createOrder(cart(201, 1), null));
		ShopOrderBonusAct bonus = openBonus(form);

		// 满200减20 on a 25 元 order: shown, greyed, and a tap picks nothing
		ListView coupons = page(bonus, 1);
		tap(coupons, "满200减20优惠券");
		// The inapplicable coupon is not returned, so the coupon screen stays open.
		assertFalse(bonus.isFinishing());

		// four red packets of 10 元 on 25 元: the third still goes in (20 < 25), the fourth is refused
		ListView packets = page(bonus, 0);
		assertEquals(4, packets.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			// Taps all four packets in turn. The refusal dialog reports 30.00, the sum of the
			// three packets taken, against the goods amount of 25.00.
			packets.performItemClick(null, i, i);
		}
		assertEquals(3, bonusList(bonus, 0).getSelectData().size());
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("优惠总额：30.00元已经高于商品总额：25.00元，无需再添加！", shadowOf(refused).getMessage().toString());
		bonus.findViewById(R.id.shop_order_bonus_frag_confirm).performClick();
		shadowOf(form).receiveResult(new Intent(form, ShopOrderBonusAct.class), 100011, shadowOf(bonus).getResultIntent());
		// the form counts the packets up to the goods amount
		assertEquals("共省：￥25.00元", shown(form, R.id.shop_order_form_bonus_info));
		// The saving is capped at 25.00 rather than 30.00, so with free freight the total falls to
		// 0.00.
		assertEquals("0.00", shown(form, R.id.shop_order_form_cost_total));
		// Cancelling the coupons restores the full 25.00.
		form.findViewById(R.id.shop_order_form_bonus_cancel).performClick();
		assertEquals("25.00", shown(form, R.id.shop_order_form_cost_total));
	}
}
