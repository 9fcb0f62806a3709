/*
 * Walks through the self-service maintenance flow. The self-help screen offers maintenance
 * packages, item groups and a mileage entry, and each leads to ShopSelfHelpGoodsAct with the goods
 * for that choice. On that screen a goods item can be swapped, a service station picked and the
 * order created, ending on ShopOrderFormAct. Helpers set the car and location the screens read
 * from MainApp, open screens and wait for their data, follow an intent into the activity it names,
 * and read the stored order behind the order form. Results are passed between screens by hand
 * through receiveResult, innermost screen first.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lee.android.common.widget.list.MyPullToRefreshListView;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.view.SelfHelpGoodsListView;
import com.nortevia.app.module.shop.view.SelfHelpItemView;
import com.nortevia.backend.Backend;

/** Self-service maintenance: by package, items or mileage to the goods, a station, a changed goods, and the order. */
public class ShopSelfHelpActTest extends AppTestCase {

	/** The car of the seeded user and the device's position, as the app has them once started. */
	static void car() {
		// Requests a location update with an empty callback and waits until MainApp holds a
		// location, so screens that read the last location find one.
		MainApp.updateLocationInfo(info -> { });
		waitFor("the location", () -> MainApp.getLastLocationInfo() != null);
		CarInfo car = new CarInfo();
		car.setCuid("1002");
		// Four cylinders: the goods screen sets the spark plug count from this, as the second test
		// shows.
		car.setCylinderCount(4);
		MainApp.setCarInfo(car);
	}

	static ShopSelfHelpAct openSelfHelp() {
		ShopSelfHelpAct act = start(ShopSelfHelpAct.class, null);
		ListView nav = (ListView) act.findViewById(R.id.shop_selfhelp_view_list);
		// Row 0 opens the mileage entry, row 1 the packages, and row 3 an item group; more than
		// two rows means the item groups have loaded.
		waitFor("the maintenance items", () -> nav.getAdapter().getCount() > 2);
		return act;
	}

	static View content(Activity act) {
		// The chosen nav entry is shown as the frame's first child, and callers cast it to the
		// view they expect.
		return ((FrameLayout) act.findViewById(R.id.shop_selfhelp_view_content)).getChildAt(0);
	}

	static <T extends Activity> T follow(Intent intent, Class<T> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static ShopSelfHelpGoodsAct openGoods(Intent intent) {
		ShopSelfHelpGoodsAct act = follow(intent, ShopSelfHelpGoodsAct.class);
		waitFor("the goods", () -> act.findViewById(R.id.shop_selfhelp_goods_bbar).getVisibility() == View.VISIBLE);
		return act;
	}

	static String total(Activity act) {
		return ((TextView) act.findViewById(R.id.shop_selfhelp_goods_totalprice_value)).getText().toString();
	}

	/** Buy without a station: the popup offers to buy at once. */
	static PopupWindow buy(ShopSelfHelpGoodsAct act) {
		act.findViewById(R.id.shop_selfhelp_goods_bbar_buy).performClick();
		try {
			// The popup is held only in a private field, so it is read by reflection; the field
			// name must match the activity's.
			java.lang.reflect.Field f = ShopSelfHelpGoodsAct.class.getDeclaredField("popp");
			f.setAccessible(true);
			PopupWindow pop = (PopupWindow) f.get(act);
			assertTrue(pop.isShowing());
			return pop;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static JSONObject orderOf(Intent form) {
		assertEquals(ShopOrderFormAct.class.getName(), form.getComponent().getClassName());
		// The order form's data extra is a JSON object holding the order id, which is used to load
		// the stored order.
		return Backend.order(JSONObject.parseObject(form.getStringExtra("data")).getIntValue("orderId"));
	}

	static int goodsId(JSONObject order, int line) {
		return order.getJSONArray("GOODSLIST").getJSONObject(line).getIntValue("GOODS_ID");
	}

	@Test
	public void aMaintenancePackagesGoodsAreBoughtWithoutAStation() {
		loginAsTestUser();
		car();
		ShopSelfHelpAct act = openSelfHelp();
		ListView nav = (ListView) act.findViewById(R.id.shop_selfhelp_view_list);
		nav.performItemClick(null, 1, 1);
		ListView pkgs = (ListView) content(act);
		waitFor("the packages", () -> pkgs.getAdapter() != null && pkgs.getAdapter().getCount() == 3);
		pkgs.performItemClick(null, 0, 0);
		Intent next = nextStarted(act);
		// The first package sends pkg 1 to the goods screen.
		assertEquals(1, next.getIntExtra("pkg", -1));

		ShopSelfHelpGoodsAct goods = openGoods(next);
		assertTrue(texts(goods.getWindow().getDecorView()).contains("壳牌 超凡喜力 全合成机油 5W-40 4L"));
		// 358.00 for the oil plus 38.00 for filter 111 gives 396.00.
		assertEquals("396.00", total(goods));
		buy(goods).getContentView().findViewById(R.id.tobuy_btn).performClick();
		JSONObject order = orderOf(nextStarted(goods));
		assertEquals(102, goodsId(order, 0));
		assertEquals(111, goodsId(order, 1));
		// Without a picked station, the order's SERVICE_ID is 0.
		assertEquals(0, order.getIntValue("SERVICE_ID"));
		assertEquals(396.0, order.getDoubleValue("GOODS_AMOUNT"), 0.001);
	}

	@Test
	public void checkedItemsAndAMileageLeadToTheirGoods() {
		// This test does not log in; the items and goods load without a user.
		car();
		ShopSelfHelpAct act = openSelfHelp();
		ListView nav = (ListView) act.findViewById(R.id.shop_selfhelp_view_list);
		// 机油 and 机油滤清器 come checked (one labour of 50); 点火与电器: 火花塞 (15) is added
		nav.performItemClick(null, 3, 3);
		SelfHelpItemView items = (SelfHelpItemView) content(act);
		// Clicks group 1, child 0 of the item view directly, which checks the spark plug item.
		items.onChildClick(items, null, 1, 0, 0);
		assertEquals(View.VISIBLE, act.findViewById(R.id.shop_selfhelp_view_bbar).getVisibility());
		// 50 in labour plus 15 for the spark plug item gives 65.00.
		assertEquals("65.00", ((TextView) act.findViewById(R.id.shop_selfhelp_view_bbar_label_price)).getText().toString());
		act.findViewById(R.id.shop_selfhelp_view_bbar_btn).performClick();
		Intent next = nextStarted(act);
		// The goods screen receives the ids of all three checked items.
		assertEquals(Arrays.asList(101, 102, 201), next.getIntegerArrayListExtra("itemIdList"));
		ShopSelfHelpGoodsAct goods = openGoods(next);
		SelfHelpGoodsListView list = (SelfHelpGoodsListView) goods.findViewById(R.id.shop_selfhelp_goods_list);
		JSONObject plug = (JSONObject) list.getExpandableListAdapter().getChild(1, 0);
		assertEquals("NGK 铱金火花塞 BKR6EIX（单支）", plug.getString("goodsName"));
		assertEquals(4, plug.getIntValue("goodsNum"));
		// a plug for each of the 4 cylinders: 358 + 38 + 4 × 68
		assertEquals("668.00", total(goods));

		nav.performItemClick(null, 0, 0);
		EditText km = (EditText) act.findViewById(R.id.shop_selfhelp_nav_mileage);
		// An empty mileage is refused with a toast; a positive number is passed on as an int
		// extra.
		km.setText("");
		act.findViewById(R.id.shop_selfhelp_nav_mileage_btn).performClick();
		assertEquals("里程必须为正整数！", ShadowToast.getTextOfLatestToast());
		km.setText("20000");
		act.findViewById(R.id.shop_selfhelp_nav_mileage_btn).performClick();
		assertEquals(20000, nextStarted(act).getIntExtra("mileage", -1));
	}

	@Test
	public void aPickedStationAddsItsLabourAndAChangedGoodsItsPrice() {
		loginAsTestUser();
		car();
		android.os.Bundle b = new android.os.Bundle();
		b.putInt("pkg", 1);
		// Starts the goods screen directly with pkg 1, the same package as the first test.
		ShopSelfHelpGoodsAct goods = openGoods(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShopSelfHelpGoodsAct.class).putExtras(b));

		// another oil: the goods list of its category, the goods shown, then picked
		SelfHelpGoodsListView list = (SelfHelpGoodsListView) goods.findViewById(R.id.shop_selfhelp_goods_list);
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		// The change control sits inside the row view, which is built from the adapter instead of
		// being taken from the list.
		row.findViewById(R.id.shop_selfhelp_goods_list_child_oprbar_change_layout).performClick();
		Intent changeIntent = nextStarted(goods);
		ShopSelfHelpChangeGoodsAct change = follow(changeIntent, ShopSelfHelpChangeGoodsAct.class);
		ListView oils = ((MyPullToRefreshListView) change.findViewById(R.id.shop_list)).getRefreshableView();
		waitFor("the oils", () -> oils.getAdapter() != null && oils.getAdapter().getCount() == 5);
		int pos = 0;
		// Finds the row of the oil with CUID 105, the goods the order later has to contain.
		while (((JSONObject) oils.getAdapter().getItem(pos)).getIntValue("CUID") != 105) {
			pos++;
		}
		oils.performItemClick(null, pos, pos);
		Intent selectIntent = nextStarted(change);
		ShopGoodsDetailSelectorAct selector = follow(selectIntent, ShopGoodsDetailSelectorAct.class);
		View select = selector.findViewById(R.id.shop_goods_detail_selector_btn_select);
		waitFor("the goods detail", () -> select.getVisibility() == View.VISIBLE);
		select.performClick();
		assertEquals(11, shadowOf(selector).getResultCode());
		// The selector's result goes to the change screen, which finishes; the change screen's own
		// result then goes to the goods screen.
		shadowOf(change).receiveResult(selectIntent, 11, shadowOf(selector).getResultIntent());
		assertTrue(change.isFinishing());
		shadowOf(goods).receiveResult(changeIntent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		// The new oil replaces the 358.00 one and is priced 108.00: 108 + 38 = 146.00.
		assertEquals("146.00", total(goods));

		// a station: the list, its detail, picked; its labour is added
		buy(goods).getContentView().findViewById(R.id.select_station_btn).performClick();
		Intent stationsIntent = nextStarted(goods);
		ShopSelfHelpStationAct stations = follow(stationsIntent, ShopSelfHelpStationAct.class);
		ListView rows = ((MyPullToRefreshListView) stations.findViewById(R.id.station_two_list)).getRefreshableView();
		waitFor("the stations", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		JSONObject first = (JSONObject) rows.getAdapter().getItem(0);
		// The first station is kept so the order's SERVICE_ID can be checked against it later.
		rows.performItemClick(null, 0, 0);
		Intent detailIntent = nextStarted(stations);
		ShopSelfHelpStationDetailAct detail = follow(detailIntent, ShopSelfHelpStationDetailAct.class);
		waitFor("the station", () -> detail.findViewById(R.id.shop_selfhelp_station_bbar).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.shop_selfhelp_station_select).performClick();
		// The detail's result is delivered to the station list, then the list's result to the
		// goods screen.
		shadowOf(stations).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		shadowOf(goods).receiveResult(stationsIntent, shadowOf(stations).getResultCode(), shadowOf(stations).getResultIntent());
		// The station's labour of 50.00 is added: 146 + 50 = 196.00.
		assertEquals("196.00", total(goods));

		// With a station picked, buy leads straight to the order form without the popup.
		goods.findViewById(R.id.shop_selfhelp_goods_bbar_buy).performClick();
		JSONObject order = orderOf(nextStarted(goods));
		assertEquals(105, goodsId(order, 0));
		assertEquals(first.getIntValue("CUID"), order.getIntValue("SERVICE_ID"));
		JSONArray labour = order.getJSONArray("SERVICE_LIST");
		// The order's labour list holds the oil and filter change service of the picked station.
		assertEquals("更换机油机滤", labour.getJSONObject(0).getString("SERVICE_ITEM_NAME"));
	}
}
