/*
 * Opens HomeAct as IndexAct hands over to it, with the visited flag and a location already set,
 * then switches to the cart tab and checks a seeded cart row. The station picker's result is
 * delivered to HomeAct, which passes it to the tab. The test then waits for the backend row to
 * take the picked station.
 */
package com.nortevia.app.module.mine.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpStationAct;
import com.nortevia.backend.Backend;

/** The 购物车 tab of HomeAct: the cart and the station picked for it, whose answer HomeAct hands to the tab. */
public class MineCartFragTest extends AppTestCase {

	@Test
	public void theTabShowsTheCartAndTakesThePickedStation() {
		loginAsTestUser();
		// Two of goods 101 with SERVICE_ID 0, so the row has no station yet; the tab's total is
		// 796.00, that is 2 × 398.
		synchronized (Backend.store()) {
			JSONObject row = new JSONObject(true);
			row.put("REC_ID", Backend.store().nextId("REC_ID"));
			row.put("OWNER", "u:" + USER);
			row.put("CAR_ID", "1002");
			row.put("GOODS_ID", 101);
			row.put("SERVICE_ID", 0);
			row.put("GOODS_NUMBER", 2);
			Backend.store().carts.add(row);
		}
		MainApp.setVisited();
		LocationInfo here = new LocationInfo(); // located on an earlier start
		here.setCityName("杭州市");
		MainApp.setLocationInfo(here);
		// The intent IndexAct starts is used to build HomeAct, since started activities are only
		// recorded.
		HomeAct home = Robolectric.buildActivity(HomeAct.class, nextStarted(start(IndexAct.class, null))).setup().get();
		((LinearLayout) home.findViewById(R.id.home_bottombar_nav)).getChildAt(3).performClick();
		// Child 3 of the bottom bar opens the cart; the wait needs both the station selector and
		// the shown list.
		waitFor("the cart", () -> home.findViewById(R.id.mine_cart_list_child_item_station) != null
				&& home.findViewById(R.id.mine_cart_view_list_layout).isShown());
		assertEquals("796.00", ((TextView) home.findViewById(R.id.mine_cart_view_totalprice_value)).getText().toString());

		View selector = home.findViewById(R.id.mine_cart_list_child_item_station);
		((com.nortevia.app.module.station.view.StationSelectorView) selector).selectStation();
		Intent pick = nextStarted(home);
		assertEquals(ShopSelfHelpStationAct.class.getName(), pick.getComponent().getClassName());
		JSONObject station;
		synchronized (Backend.store()) {
			station = Backend.store().stations.getJSONObject(0);
		}
		// The result goes to HomeAct rather than to the tab's view, which is the hand-off under
		// test; the first seeded station is the pick.
		shadowOf(home).receiveResult(pick, 12, new Intent().putExtra("station", station.toJSONString()));
		waitFor("the station on the backend", () -> {
			synchronized (Backend.store()) {
				return Backend.store().carts.getJSONObject(0).getIntValue("SERVICE_ID") == station.getIntValue("SERVICE_ID");
			}
		});
	}
}
