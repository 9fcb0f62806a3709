/*
 * Drives StationCleanDetailAct under Robolectric against the in-process Backend. The car-wash list
 * opens a wash's detail, items and vouchers are ticked in its lists, and the pay button leads
 * either to LoginAct or, through a confirm dialog, to PayAct. The helpers build the Bundle a list
 * row builds, tick a row and let the main looper run, and read the first voucher's check box and
 * the pay button's text. Each test keeps the opened screen in act so the helpers can share it.
 * Placed orders are checked by reading them back from Backend.order with the id that PayAct
 * receives.
 */
package com.nortevia.app.module.station.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.shop.activity.PayAct;
import com.nortevia.backend.Backend;

/** The car washes that HomeThreeView opens, one's items and the user's vouchers for them, and buying one. */
public class StationCleanDetailActTest extends AppTestCase {

	/**
	 * The detail screen under test, set either by open or by building the activity from the list's
	 * intent; pay, tick, voucherTicked and buy all read it.
	 */
	private StationCleanDetailAct act;

	/**
	 * Stores a fixed position in MainApp; it has to be set before StationCleanListAct starts so
	 * the list has a place to measure from.
	 */
	private static void located() {
		LocationInfo here = new LocationInfo();
		here.setLatitude(30.274085);
		here.setLongitude(120.155070);
		MainApp.setLocationInfo(here);
	}

	/** The car wash as the list's row opens it. */
	private void open(String cuid) {
		// The data extra is a JSON string holding the wash's cuid and type 2, the same type
		// StationFragTest sees a car-wash row pass.
		JSONObject data = new JSONObject();
		data.put("cuid", cuid);
		data.put("type", 2);
		Bundle b = new Bundle();
		b.putString("data", data.toJSONString());
		act = start(StationCleanDetailAct.class, b);
		// waitFor polls until the end view is shown, which is taken as the sign that the wash's
		// data has been bound.
		waitFor("the car wash", () -> act.findViewById(R.id.endview).isShown());
	}

	private Button pay() {
		return (Button) act.findViewById(R.id.service_item_cost_pay);
	}

	private void tick(int listId, int row) {
		ListView list = (ListView) act.findViewById(listId);
		// getChildAt counts only the rows laid out on screen, so row must be visible; an index
		// past them gives null.
		list.performItemClick(list.getChildAt(row), row, row);
		// the frames that follow the tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private boolean voucherTicked() {
		ListView vouchers = (ListView) act.findViewById(R.id.bounslist);
		// Looks only at the first voucher row; with no voucher row laid out, getChildAt returns
		// null and this call throws.
		return ((CheckBox) vouchers.getChildAt(0).findViewById(R.id.check_box)).isChecked();
	}

	/** Taps the pay button, then 继续支付 in the dialog that asks to pay at the shop. */
	private Intent buy() {
		pay().performClick();
		// The confirm dialog's view is taken as the newest one added to the activity's window
		// manager, so the last entry of the shadow's list is used.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
		// dialog_right_text is the button the doc comment calls 继续支付; its click starts the
		// activity that nextStarted returns.
		windows.get(windows.size() - 1).findViewById(R.id.dialog_right_text).performClick();
		return nextStarted(act);
	}

	@Test
	public void aWashNearbyIsBoughtWithTheUsersVoucherAfterLoggingIn() {
		located();
		StationCleanListAct washes = start(StationCleanListAct.class, null);
		waitFor("the washes", () -> texts(washes.getWindow().getDecorView()).contains("洁亮洗车（文三路店）"));
		assertTrue(texts(washes.getWindow().getDecorView()).contains("使用洗车券，到店洗车只需1元！"));
		// the list header (the voucher hint) is row 0
		findList(washes.getWindow().getDecorView()).performItemClick(null, 1, 0);
		// Position 1 is the first wash after the header, and its cuid is expected to be 11 below.
		Intent next = nextStarted(washes);
		assertEquals(StationCleanDetailAct.class.getName(), next.getComponent().getClassName());
		assertEquals("11", JSONObject.parseObject(next.getStringExtra("data")).getString("cuid"));
		// The started intent is replayed into a fresh activity, so the detail gets exactly the
		// extras the list put.
		act = Robolectric.buildActivity(StationCleanDetailAct.class, next).setup().get();
		waitFor("the car wash", () -> act.findViewById(R.id.endview).isShown());
		// With no item ticked, the button shows the no-item text instead of a price.
		assertEquals("未选择任何服务项", pay().getText().toString());

		// logged out: no vouchers, and paying asks for the login first
		assertTrue(!act.findViewById(R.id.bouns_view).isShown());
		// Ticking the first service item puts its full price of 30.00 on the button, because no
		// vouchers are loaded while logged out.
		tick(R.id.service_list, 0);
		assertEquals("支付30.00元", pay().getText().toString());
		// While logged out, the pay button starts LoginAct instead of the confirm dialog.
		pay().performClick();
		Intent login = nextStarted(act);
		assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
		loginAsTestUser();
		// Delivering RESULT_OK for the login intent makes the screen load the now logged-in user's
		// vouchers; the result Intent itself carries no extras.
		shadowOf(act).receiveResult(login, Activity.RESULT_OK, new Intent());
		waitFor("the vouchers", () -> act.findViewById(R.id.bouns_view).isShown());
		assertTrue(texts(act.findViewById(R.id.bounslist)).contains("1元洗车券"));
		// The first voucher comes ticked without a tap, which drops the price from 30.00 to 1.00.
		assertTrue(voucherTicked());
		assertEquals("支付1.00元", pay().getText().toString());

		Intent payAct = buy();
		assertEquals(PayAct.class.getName(), payAct.getComponent().getClassName());
		assertEquals("orderForm", payAct.getStringExtra("from"));
		// orderId arrives as a string and is parsed to read the stored order; an amount of 1.0,
		// service 11 and voucher id 4 show that the ticked voucher reached the order.
		JSONObject order = Backend.order(Integer.parseInt(payAct.getStringExtra("orderId")));
		assertEquals(1.0, order.getDoubleValue("ORDER_AMOUNT"), 0.001);
		assertEquals(11, order.getIntValue("SERVICE_ID"));
		assertEquals(4, order.getJSONArray("BONUS_USED").getJSONObject(0).getIntValue("BONUS_ID"));
	}

	/**
	 * Depth-first search of the view tree in child order; it returns the first ListView found, or
	 * null when there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	@Test
	public void anUntickedVoucherStaysUntickedAndTheFullPriceIsPaid() {
		loginAsTestUser();
		open("11");
		// its place on the map, with the car-wash marker
		act.findViewById(R.id.station_detail_map_view).performClick();
		Intent map = nextStarted(act);
		// params is a JSON array whose first entry's geo is the wash's latitude and longitude to
		// three decimals; type 2 matches the type open passed.
		assertEquals("30.277,120.145", com.alibaba.fastjson.JSONArray.parseArray(map.getStringExtra("params")).getJSONObject(0).getString("geo"));
		assertEquals(2, map.getIntExtra("type", 0));
		tick(R.id.service_list, 0);
		assertTrue(voucherTicked());
		// Tapping the ticked voucher row unticks it.
		tick(R.id.bounslist, 0);
		// the screen laid out anew (another window size): the item rows are bound again
		act.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// After the new measure pass rebinds the rows, the voucher must still be unticked and the
		// price back at the full 30.00.
		assertTrue(!voucherTicked());
		assertEquals("支付30.00元", pay().getText().toString());
		Intent payAct = buy();
		JSONObject order = Backend.order(Integer.parseInt(payAct.getStringExtra("orderId")));
		assertEquals(30.0, order.getDoubleValue("ORDER_AMOUNT"), 0.001);
		// With the voucher dropped, BONUS_USED is an empty array and the amount charged is the
		// full 30.0.
		assertTrue(order.getJSONArray("BONUS_USED").isEmpty());
	}

	@Test
	public void withoutAStationTheScreenSaysSoAndEnds() {
		// An empty Bundle carries no data extra, so the screen shows a toast and finishes at once.
		StationCleanDetailAct none = start(StationCleanDetailAct.class, new Bundle());
		assertEquals("缺少参数！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}
}
