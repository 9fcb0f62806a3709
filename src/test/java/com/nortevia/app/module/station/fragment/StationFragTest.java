/*
 * Starts the app the way the launcher does, through IndexAct to HomeAct, with a fixed location
 * stored in MainApp, then opens the third bottom tab and waits for StationListView's first page.
 * names joins the LABEL_CN of the loaded rows, so the order of a whole list can be compared as one
 * string. The tests switch the type radio group, pick a city from the popup window, refresh, and
 * open the map or a row, checking the extras of each activity started. One test first adds
 * stations far to the north to the backend store, so that a second page exists.
 */
package com.nortevia.app.module.station.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.app.module.common.activity.GisAct;
import com.nortevia.app.module.station.activity.StationCleanDetailAct;
import com.nortevia.app.module.station.activity.StationDetailAct;
import com.nortevia.app.module.station.view.StationListView;
import com.nortevia.backend.Backend;

/** The 服务店 tab of HomeAct: the stations of a type near the user, city, paging, the map and a row's detail. */
public class StationFragTest extends AppTestCase {

	/**
	 * Set by openTab; list is assigned inside its waitFor condition, so once the wait returns it
	 * holds the tab's list view.
	 */
	private HomeAct home;
	private StationListView list;

	/** HomeAct as the launcher leaves it, located, with its third tab open and its first page loaded. */
	private void openTab() {
		// Marks the app as visited before IndexAct starts.
		MainApp.setVisited();
		// where the last run located the user (as HomeActionBarView stores it)
		LocationInfo here = new LocationInfo();
		here.setLatitude(30.274085);
		here.setLongitude(120.155070);
		here.setCityName("杭州");
		MainApp.setLocationInfo(here);
		// The intent that IndexAct starts is replayed into a HomeAct built through setup.
		Intent next = nextStarted(start(IndexAct.class, null));
		home = Robolectric.buildActivity(HomeAct.class, next).setup().get();
		((LinearLayout) home.findViewById(R.id.home_bottombar_nav)).getChildAt(2).performClick();
		waitFor("the station list", () -> (list = (StationListView) home.findViewById(R.id.station_frag_list)) != null
				&& list.getDatas() != null && !list.getDatas().isEmpty());
	}

	/** The names of the loaded rows, in order. */
	private String names() {
		// Each name is followed by a semicolon, so rows A and B give "A;B;" and an empty list
		// gives an empty string.
		StringBuilder out = new StringBuilder();
		for (JSONObject row : list.getDatas()) {
			out.append(row.getString("LABEL_CN")).append(';');
		}
		return out.toString();
	}

	@Test
	public void theTabListsServiceStationsNearestFirstAndPagesOn() {
		synchronized (Backend.store()) {
			for (int i = 0; i < 8; i++) {
				JSONObject st = (JSONObject) Backend.store().stations.getJSONObject(0).clone();
				st.put("SERVICE_ID", 100 + i);
				st.put("SERVICE_NAME", "远郊店" + i);
				// Latitudes of 30.60 to 30.67 lie well north of the user's 30.27, so nearest-first
				// ordering puts these stations after the closer ones.
				st.put("LATITUDE", 30.6 + i / 100.0);
				Backend.store().stations.add(st);
			}
		}
		openTab();
		// The first page holds 10 rows, with the flagship station first.
		assertEquals(10, list.getDatas().size());
		assertTrue(names(), names().startsWith("车来网西湖旗舰店;"));
		List<String> shown = texts(list);
		// The distance is shown in kilometres with two decimals and a KM suffix.
		assertTrue(shown.toString(), shown.contains("车来网西湖旗舰店") && shown.contains("2.19KM"));

		list.pullUp();
		// Pulling up loads the remaining rows, 14 in all, and the stored station farthest away
		// comes last.
		waitFor("the second page", () -> list.getDatas().size() == 14);
		assertTrue(names(), names().endsWith("远郊店7;车来网宁波鄞州店;"));

		// the car washes, with the voucher hint above them; a row opens the car-wash screen
		RadioGroup group = (RadioGroup) home.findViewById(R.id.station_group);
		group.getChildAt(1).performClick();
		waitFor("the car washes", () -> names().equals("洁亮洗车（文三路店）;蓝鲸洗车（钱江新城店）;车爽洗车美容（余杭店）;洁亮洗车（宁波海曙店）;"));
		assertTrue(texts(list).contains("使用洗车券，到店洗车只需1元！"));
		ListView rows = list.getRefreshableView();
		// With the hint header at position 0, position 2 is the second wash, whose cuid is 12.
		rows.performItemClick(null, 2, 0);
		Intent next = nextStarted(home);
		assertEquals(StationCleanDetailAct.class.getName(), next.getComponent().getClassName());
		JSONObject data = JSONObject.parseObject(next.getStringExtra("data"));
		assertEquals("12", data.getString("cuid"));
		assertEquals(2, data.getIntValue("type"));

		// back to the service stations: the hint goes, a row opens the station's detail
		group.getChildAt(0).performClick();
		waitFor("the service stations", () -> names().startsWith("车来网西湖旗舰店;"));
		assertTrue(!texts(list).contains("使用洗车券，到店洗车只需1元！"));
		// Position 1 opens the first service station, whose cuid is 1.
		rows.performItemClick(null, 1, 0);
		next = nextStarted(home);
		assertEquals(StationDetailAct.class.getName(), next.getComponent().getClassName());
		assertEquals("1", JSONObject.parseObject(next.getStringExtra("data")).getString("cuid"));
	}

	@Test
	public void aPickedCityStaysThroughTypeSwitchesAndTheMapShowsItsStations() {
		openTab();
		TextView city = (TextView) home.findViewById(R.id.station_actionbar_left_city);
		ViewGroup bar = (ViewGroup) home.findViewById(R.id.station_barview);
		// The colour of the bar's first child's background is taken as the bar's colour.
		int barColour = ((ColorDrawable) bar.getChildAt(0).getBackground()).getColor();
		TextView mapButton = (TextView) ((LinearLayout) bar.findViewById(R.id.common_baseactionbar_right)).getChildAt(0);
		// the city picker and the map button can be told from their bar
		assertTrue(city.getCurrentTextColor() != barColour && mapButton.getCurrentTextColor() != barColour);
		((View) city.getParent()).performClick();
		// The city popup is taken as the newest view added to the window manager.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
		ListView cities = (ListView) windows.get(windows.size() - 1).findViewById(R.id.common_titlepopup_list);
		// The popup offers two cities, and position 1 is picked.
		waitFor("the cities", () -> cities.getAdapter().getCount() == 2);
		cities.performItemClick(null, 1, 1);
		assertEquals("宁波市", city.getText().toString());
		// Picking the city narrows the list to that city's single station.
		waitFor("宁波's stations", () -> names().equals("车来网宁波鄞州店;"));
		((RadioGroup) home.findViewById(R.id.station_group)).getChildAt(1).performClick();
		waitFor("宁波's car washes", () -> names().equals("洁亮洗车（宁波海曙店）;"));
		// A pull-down refresh keeps both the picked city and the car-wash type.
		list.pullDown();
		waitFor("the refresh", () -> !list.isRefreshing());
		assertEquals("洁亮洗车（宁波海曙店）;", names());

		// the map of the listed stations, with the car-wash marker
		mapButton.performClick();
		Intent map = nextStarted(home);
		assertEquals(GisAct.class.getName(), map.getComponent().getClassName());
		// type 2 selects the car-wash marker, and params holds the one listed wash.
		assertEquals(2, map.getIntExtra("type", 0));
		JSONObject spot = JSONArray.parseArray(map.getStringExtra("params")).getJSONObject(0);
		assertEquals("洁亮洗车（宁波海曙店）", spot.getString("labelCn"));
		assertEquals("29.872,121.541", spot.getString("geo"));
		// Building GisAct from the intent shows that it sets up with these extras without
		// throwing.
		Robolectric.buildActivity(GisAct.class, map).setup();
	}
}
