/*
 * Drives the cart screen end to end against the in-process backend. Each test seeds state through
 * MainApp and through rows written straight into Backend.store(), opens MineCartAct, acts on its
 * views, then checks both the screen and the stored rows. Every read and write of the store here
 * is done under the store's lock. openCart waits for a rendered row and replays the window focus
 * before any test touches the list. The tests cover summing and buying, picking a missing station,
 * removal with the back key, and the screens shown without a location or without a login.
 */
package com.nortevia.app.module.mine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.mine.view.MineCartView;
import com.nortevia.app.module.shop.activity.ShopOrderFormAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpStationAct;
import com.nortevia.app.module.station.view.StationSelectorView;
import com.nortevia.backend.Backend;

/** The cart screen that GoodsDetailAct opens: the cart by car, amounts, labour, totals and buying. */
public class MineCartActTest extends AppTestCase {

	/**
	 * Gives MainApp a known city; without a location the cart shows only a toast, as
	 * withoutALocationTheCartSaysSo checks.
	 */
	private static void located() {
		LocationInfo here = new LocationInfo();
		here.setCityName("杭州市");
		MainApp.setLocationInfo(here);
	}

	/** A cart row of the seeded user, as addCart.do and setCartStation.do leave it. */
	private static void inCart(String carId, int goodsId, int num, int stationId) {
		// Each row takes a fresh REC_ID from the store's counter and an OWNER of "u:" plus the
		// seeded user; a stationId of 0 leaves the row without a station.
		synchronized (Backend.store()) {
			JSONObject row = new JSONObject(true);
			row.put("REC_ID", Backend.store().nextId("REC_ID"));
			row.put("OWNER", "u:" + USER);
			row.put("CAR_ID", carId);
			row.put("GOODS_ID", goodsId);
			row.put("SERVICE_ID", stationId);
			row.put("ADD_TIME", 1420934400);
			row.put("GOODS_NUMBER", num);
			Backend.store().carts.add(row);
		}
	}

	/**
	 * Returns the GOODS_NUMBER of the first row with that goods id, or 0 when no row has it, which
	 * is how the removal test sees a deleted row.
	 */
	private static int number(int goodsId) {
		synchronized (Backend.store()) {
			for (int i = 0; i < Backend.store().carts.size(); i++) {
				JSONObject row = Backend.store().carts.getJSONObject(i);
				if (row.getIntValue("GOODS_ID") == goodsId) {
					return row.getIntValue("GOODS_NUMBER");
				}
			}
		}
		return 0;
	}

	/**
	 * Waits until the list is shown and a plus button exists, that is until at least one row is
	 * rendered, so the tests can click into the first row.
	 */
	private static MineCartAct openCart() {
		MineCartAct cart = start(MineCartAct.class, null);
		View list = cart.findViewById(R.id.mine_cart_view_list_layout);
		waitFor("the cart", () -> list.isShown() && cart.findViewById(R.id.mine_cart_list_child_item_num_plus) != null);
		cart.onWindowFocusChanged(true); // the window regains the focus as the load's mask closes
		return cart;
	}

	private static String total(MineCartAct cart) {
		return ((TextView) cart.findViewById(R.id.mine_cart_view_totalprice_value)).getText().toString();
	}

	/**
	 * With four cylinders the plugs' labour stays at 4 × 15 = 60 whatever the amount. Raising the
	 * plugs from 6 to 7 therefore adds only 68, giving 984.00, while raising the oil to 2 adds
	 * 398, giving 1314.00.
	 */
	@Test
	public void theCartSumsGoodsAndLabourAndBuysAtTheStation() {
		loginAsTestUser();
		CarInfo car = new CarInfo();
		car.setCuid("1002");
		car.setCylinderCount(4);
		MainApp.setCarInfo(car);
		located();
		inCart("1002", 151, 6, 1); // spark plugs: labour 15 a plug, at most 4 (cylinders)
		inCart("1002", 101, 1, 1); // oil: labour 50 once
		MineCartAct cart = openCart();
		assertEquals("7件商品+工时费", ((TextView) cart.findViewById(R.id.mine_cart_view_goodsNum_value)).getText().toString());
		assertEquals("916.00", total(cart)); // 6*68 + 398 + 4*15 + 50

		// The first plus button found belongs to whichever row the list draws first, so the test
		// accepts either goods going up by one and either matching total.
		View plus = cart.findViewById(R.id.mine_cart_list_child_item_num_plus);
		plus.performClick();
		waitFor("the new amount", () -> number(151) == 7 || number(101) == 2);
		assertTrue(total(cart), "984.00".equals(total(cart)) || "1314.00".equals(total(cart)));

		cart.findViewById(R.id.mine_cart_view_bbar_buy).performClick();
		// Pressing buy creates the order: its id arrives in the form's "data" extra, and the
		// stored order must carry the cart's station 1 and both goods.
		Intent form = nextStarted(cart);
		assertEquals(ShopOrderFormAct.class.getName(), form.getComponent().getClassName());
		int orderId = JSONObject.parseObject(form.getStringExtra("data")).getIntValue("orderId");
		JSONObject order = Backend.order(orderId);
		assertEquals(1, order.getIntValue("SERVICE_ID"));
		assertEquals(2, order.getJSONArray("GOODSLIST").size());
	}

	/**
	 * A row with station 0 makes buy show a confirm popup held in MineCartView's private popp
	 * field, which is read by reflection; its select button opens the station picker, whose result
	 * is fed back by hand.
	 */
	@Test
	public void withoutAStationTheBuyerPicksOne() throws Exception {
		loginAsTestUser();
		located();
		inCart("1002", 101, 1, 0);
		MineCartAct cart = openCart();
		cart.findViewById(R.id.mine_cart_view_bbar_buy).performClick();
		Field f = MineCartView.class.getDeclaredField("popp");
		f.setAccessible(true);
		PopupWindow confirm = (PopupWindow) f.get(findCartView(cart));
		assertTrue(confirm.isShowing());
		confirm.getContentView().findViewById(R.id.select_station_btn).performClick();
		Intent pick = nextStarted(cart);
		assertEquals(ShopSelfHelpStationAct.class.getName(), pick.getComponent().getClassName());
		JSONObject station;
		synchronized (Backend.store()) {
			// Takes the second seeded station as the buyer's pick.
			station = Backend.store().stations.getJSONObject(1);
		}
		shadowOf(cart).receiveResult(pick, 12, new Intent().putExtra("station", station.toJSONString()));
		// The backend row takes the station first; the selector holds it only after the focus
		// reload, and the next buy's order then carries its SERVICE_ID.
		waitFor("the station", () -> cartRow(101).getIntValue("SERVICE_ID") == station.getIntValue("SERVICE_ID"));
		// back on the cart, the window's focus reloads it (the first gain after a masked load is skipped)
		cart.onWindowFocusChanged(true);
		cart.onWindowFocusChanged(true);
		waitFor("the station in the cart", () -> ((StationSelectorView) cart.findViewById(R.id.mine_cart_list_child_item_station)).getStationInfo() != null);
		cart.findViewById(R.id.mine_cart_view_bbar_buy).performClick();
		Intent form = nextStarted(cart);
		int orderId = JSONObject.parseObject(form.getStringExtra("data")).getIntValue("orderId");
		assertEquals(station.getIntValue("SERVICE_ID"), Backend.order(orderId).getIntValue("SERVICE_ID"));
	}

	/**
	 * Walks up the parents from the list view until it reaches the enclosing MineCartView, whose
	 * private fields the test reads.
	 */
	private static MineCartView findCartView(MineCartAct cart) {
		View v = cart.findViewById(R.id.mine_cart_view_list);
		while (!(v instanceof MineCartView)) {
			v = (View) v.getParent();
		}
		return (MineCartView) v;
	}

	/**
	 * Returns the first stored row with that goods id, or null when none has it.
	 */
	private static JSONObject cartRow(int goodsId) {
		synchronized (Backend.store()) {
			for (int i = 0; i < Backend.store().carts.size(); i++) {
				if (Backend.store().carts.getJSONObject(i).getIntValue("GOODS_ID") == goodsId) {
					return Backend.store().carts.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/**
	 * Delete acts on the checked goods once the dialog's positive button is pressed, and the list
	 * then gives way to the empty layout; a volume key leaves the screen open, while back finishes
	 * it.
	 */
	@Test
	public void theCheckedGoodsAreRemoved() {
		loginAsTestUser();
		located();
		inCart("1002", 101, 1, 0);
		MineCartAct cart = openCart();
		cart.findViewById(R.id.mine_cart_actionbar_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the removal", () -> number(101) == 0);
		waitFor("the empty cart", () -> cart.findViewById(R.id.mine_cart_view_empty_layout).isShown());

		cart.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(cart.isFinishing());
		cart.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(cart.isFinishing());
	}

	/**
	 * Without a location set, opening the cart shows only the toast asking to turn location on.
	 */
	@Test
	public void withoutALocationTheCartSaysSo() {
		loginAsTestUser();
		start(MineCartAct.class, null);
		assertEquals("当前地理位置未开启，请开启！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With a location but no login, the login view shows, and its button starts an activity whose
	 * class name ends in LoginAct.
	 */
	@Test
	public void loggedOutTheCartAsksToLogIn() {
		located();
		MineCartAct cart = start(MineCartAct.class, null);
		waitFor("the cart", () -> cart.findViewById(R.id.mine_cart_view_login).isShown());
		cart.findViewById(R.id.mine_cart_view_login_btn).performClick();
		assertTrue(nextStarted(cart).getComponent().getClassName().endsWith("LoginAct"));
	}
}
