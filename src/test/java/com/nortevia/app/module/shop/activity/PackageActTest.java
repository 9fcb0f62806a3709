/*
 * Tests the package screens under Robolectric from end to end. This covers the list filtered by
 * the picked car, a package's detail and its stations, and the login and stock checks on buying.
 * It also covers the order form with its confirmation on the backend, and the sorting of stations.
 * Helpers pick a car by cuid alone, wait for lists to load, and search the view tree for the
 * station view and for a ListView. The sort popup is then reached through a private field.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.shop.view.ShopPackageView;
import com.lee.android.common.widget.list.MyPullToRefreshListView;
import com.nortevia.backend.Backend;

/** Packages: the list for the car, a package's detail and stations, buying one and confirming its order. */
public class PackageActTest extends AppTestCase {

	/**
	 * Sent as the categoryId extra next to goodsId when a detail or station screen is opened
	 * directly rather than from the list.
	 */
	static final String CATEGORY = "5f947e38-8a85-11e4-a45d-bbd7048cb3de";

	static void car(String cuid) {
		CarInfo car = new CarInfo();
		car.setCuid(cuid);
		MainApp.setCarInfo(car);
	}

	/**
	 * Waits for either rows or the empty view, so it serves both the filled and the empty case,
	 * then hands back the inner ListView.
	 */
	static ListView packages(PackageAct act) {
		ShopPackageView view = (ShopPackageView) act.findViewById(R.id.shop_package_act_view);
		waitFor("the packages", () -> view.getCount() > 0 || act.findViewById(R.id.package_empty_view).getVisibility() == View.VISIBLE);
		return ((MyPullToRefreshListView) view.findViewById(R.id.package_list)).getRefreshableView();
	}

	static PackageDetailAct openDetail(Intent intent) {
		PackageDetailAct act = Robolectric.buildActivity(PackageDetailAct.class, intent).setup().get();
		// A non-empty package name marks the detail as loaded.
		waitFor("the package", () -> ((TextView) act.findViewById(R.id.package_name)).getText().length() > 0);
		return act;
	}

	@Test
	public void aPackageForTheCarIsBoughtAndItsOrderConfirmed() {
		loginAsTestUser();
		car("1002");
		PackageAct list = start(PackageAct.class, null);
		ListView rows = packages(list);
		// the 日系车 package does not fit a 朗逸
		assertEquals(3, rows.getAdapter().getCount());
		// Package 46038 comes first and is the one bought below.
		assertEquals(46038, ((JSONObject) rows.getAdapter().getItem(0)).getIntValue("GOODS_ID"));
		rows.performItemClick(null, 0, 0);
		Intent next = nextStarted(list);
		assertEquals(PackageDetailAct.class.getName(), next.getComponent().getClassName());
		assertEquals("46038", next.getStringExtra("goodsId"));

		PackageDetailAct detail = openDetail(next);
		assertTrue(texts(detail.getWindow().getDecorView()).contains("小保养特惠套餐（全合成机油+机滤+工时）"));
		// the stations where it can be used
		detail.findViewById(R.id.shop_package_detail_station).performClick();
		Intent stations = nextStarted(detail);
		assertEquals(PackageStationAct.class.getName(), stations.getComponent().getClassName());
		PackageStationAct stationAct = Robolectric.buildActivity(PackageStationAct.class, stations).setup().get();
		ListView stationRows = ((MyPullToRefreshListView) stationAct.findViewById(R.id.station_two_list)).getRefreshableView();
		// The adapter may still be null before the first load, hence the null check.
		waitFor("the stations", () -> stationRows.getAdapter() != null && stationRows.getAdapter().getCount() > 0);

		detail.findViewById(R.id.tobuy).performClick();
		Intent form = nextStarted(detail);
		assertEquals(PackageOrderFormAct.class.getName(), form.getComponent().getClassName());
		// The order already exists when the form opens: buying creates it and passes its id inside
		// the "data" JSON extra.
		int orderId = JSONObject.parseObject(form.getStringExtra("data")).getIntValue("orderId");
		PackageOrderFormAct formAct = Robolectric.buildActivity(PackageOrderFormAct.class, form).setup().get();
		waitFor("the order form", () -> formAct.findViewById(R.id.package_order_form_view).getVisibility() == View.VISIBLE);
		assertTrue(texts(formAct.getWindow().getDecorView()).contains("张三"));
		formAct.findViewById(R.id.package_order_form_submit).performClick();
		Intent pay = nextStarted(formAct);
		assertEquals(PayAct.class.getName(), pay.getComponent().getClassName());
		// Submitting opens payment with the same order id, as a string extra.
		assertEquals(String.valueOf(orderId), pay.getStringExtra("orderId"));

		JSONObject o = Backend.order(orderId);
		assertEquals(0, o.getIntValue("USER_ORDER_STATUS"));
		// After submit the order is confirmed but still unpaid, with status 0, and the package's
		// stock reads 299.
		assertTrue(o.getBooleanValue("CONFIRMED"));
		assertEquals(46038, o.getJSONArray("GOODSLIST").getJSONObject(0).getIntValue("GOODS_ID"));
		synchronized (Backend.store()) {
			assertEquals(299, Backend.store().pkg(46038).getIntValue("STOCK_NUMBER"));
		}
	}

	@Test
	public void buyingNeedsALoginAndStock() {
		car("2001");
		Bundle b = new Bundle();
		b.putString("goodsId", "46040");
		b.putString("categoryId", CATEGORY);
		PackageDetailAct detail = openDetail(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PackageDetailAct.class).putExtras(b));
		detail.findViewById(R.id.tobuy).performClick();
		// Without a login, buying asks first; the dialog's positive button leads to LoginAct.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您当前尚未登录，是否登录购买？", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginAct.class.getName(), nextStarted(detail).getComponent().getClassName());

		loginAsTestUser();
		detail.findViewById(R.id.tobuy).performClick();
		// Once logged in, buying package 46040 is refused as sold out and nothing is started.
		waitFor("the refusal", () -> "套餐已售罄".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void withNoPackageForTheCarTheEmptyViewLeadsToTheShop() {
		// Every package is limited to car 1001, so car 5001 fits none and the empty view shows.
		synchronized (Backend.store()) {
			for (Object p : Backend.store().packages) {
				((JSONObject) p).put("CARS", JSONArray.parseArray("[1001]"));
			}
		}
		car("5001");
		PackageAct list = start(PackageAct.class, null);
		packages(list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.package_empty_view).getVisibility());
		list.findViewById(R.id.toshop).performClick();
		Intent home = nextStarted(list);
		assertEquals(HomeAct.class.getName(), home.getComponent().getClassName());
		// The empty view's button opens HomeAct with index 1.
		assertEquals(1, home.getIntExtra("index", -1));
	}

	@Test
	public void thePackagesStationsKeepTheirDistanceWhenSorted() throws Exception {
		// A location update is requested with an empty callback and awaited, so the stations can
		// be given a distance from here.
		MainApp.updateLocationInfo(info -> { });
		waitFor("the location", () -> MainApp.getLastLocationInfo() != null);
		Bundle b = new Bundle();
		b.putString("goodsId", "46038");
		b.putString("categoryId", CATEGORY);
		PackageStationAct act = start(PackageStationAct.class, b);
		MyPullToRefreshListView list = (MyPullToRefreshListView) act.findViewById(R.id.station_two_list);
		ListView rows = list.getRefreshableView();
		waitFor("the stations", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);

		// The sort popup is a private field of PackageStation, read by reflection from the
		// instance found in the view tree.
		java.lang.reflect.Field f = com.nortevia.app.module.shop.view.PackageStation.class.getDeclaredField("sortPopup");
		f.setAccessible(true);
		android.widget.PopupWindow sorts = (android.widget.PopupWindow) f.get(findStation(act.getWindow().getDecorView()));
		ListView sortRows = findList(sorts.getContentView());
		waitFor("the sorts", () -> sortRows.getAdapter() != null && sortRows.getAdapter().getCount() > 0);
		// the best rated first, still with each station's distance from here
		sortRows.performItemClick(null, 1, 1);
		assertEquals("评分最高", ((TextView) act.findViewById(R.id.sorttext)).getText().toString());
		// Under this sort, the station with CUID 2 is expected at row 1.
		waitFor("the best rated first", () -> ((JSONObject) rows.getAdapter().getItem(1)).getIntValue("CUID") == 2);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			assertTrue(((JSONObject) rows.getAdapter().getItem(i)).containsKey("DIST"));
		}
		// a pull down reloads in the same order
		list.pullDown();
		// Waiting for the refresh to end makes sure the reloaded rows are the ones checked, not
		// the old ones.
		waitFor("the refresh", () -> !list.isRefreshing());
		assertEquals(2, ((JSONObject) rows.getAdapter().getItem(1)).getIntValue("CUID"));
	}

	/**
	 * Depth-first search that returns the first PackageStation in child order, or null when there
	 * is none.
	 */
	static View findStation(View v) {
		if (v instanceof com.nortevia.app.module.shop.view.PackageStation) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = findStation(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The same depth-first search, for the first ListView; the sort popup's content is expected to
	 * hold one.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
