/*
 * Checks the map screen as the station tab opens it: once the car-wash type is chosen and the map
 * button tapped, the map holds two overlays, the user's position and one marker per listed
 * station. What the map classes hold is read by field name through reflection. A tap on a place is
 * simulated by calling the map's listener directly with a made-up place, and the place's name is
 * expected as a toast.
 */
package com.nortevia.app.module.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.station.view.StationListView;

/** GisAct over the map stand-in: the stations of the station tab as markers of their type, the user's position, a place's name on tap. */
public class GisActTest extends AppTestCase {

	/** What the map stand-in keeps (it has no getters for it). */
	private static Object field(Object o, String name) throws Exception {
		// Starts at the object's own class and climbs to superclasses until one declares the
		// field, so fields inherited from a parent class are found too.
		Class<?> c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/**
	 * Depth-first search from the given view for the first TextView whose text equals the given
	 * string; null when none does.
	 */
	private static TextView withText(android.view.View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = withText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test
	public void theCarWashesOfTheStationTabShowAsMarkersBesideTheUser() throws Exception {
		// A fixed position set before the home screen starts, so the user's overlay can be
		// compared with known coordinates.
		LocationInfo here = new LocationInfo();
		here.setLatitude(30.274085);
		here.setLongitude(120.155070);
		here.setCityName("杭州");
		MainApp.setLocationInfo(here);
		HomeAct home = home(2);
		StationListView list = (StationListView) home.findViewById(R.id.station_frag_list);
		waitFor("the service stations", () -> list.getDatas() != null && !list.getDatas().isEmpty());
		((ViewGroup) home.findViewById(R.id.station_group)).getChildAt(1).performClick();
		waitFor("the car washes", () -> list.getDatas() != null && !list.getDatas().isEmpty()
				&& list.getDatas().get(0).getString("LABEL_CN").contains("洗车"));
		List<JSONObject> rows = list.getDatas();
		withText(home.getWindow().getDecorView(), "地图").performClick();

		GisAct gis = Robolectric.buildActivity(GisAct.class, nextStarted(home)).setup().get();
		MapView map = (MapView) gis.findViewById(R.id.common_gis_map);
		List<?> overlays = map.getOverlays();
		// The user's position overlay comes first and the marker overlay second.
		assertEquals(2, overlays.size());
		LocationData me = (LocationData) field(overlays.get(0), "data");
		assertEquals(30.274085, me.latitude, 1e-6);
		assertEquals(120.155070, me.longitude, 1e-6);

		ItemizedOverlay markers = (ItemizedOverlay) overlays.get(1);
		assertEquals(rows.size(), markers.size());
		assertEquals(rows.get(0).getString("LABEL_CN"), markers.getItem(0).getTitle());
		String[] geo = rows.get(0).getString("GEO").split(",");
		// GEO holds latitude then longitude, comma separated; the latitude times one million, cut
		// to an int, must equal the marker's E6 latitude, so 30.25 gives 30250000.
		assertEquals((int) (Double.parseDouble(geo[0]) * 1E6), markers.getItem(0).getPoint().getLatitudeE6());
		// Markers of this type are drawn with the service_icon2 drawable.
		assertEquals(R.drawable.service_icon2, shadowOf((Drawable) field(markers, "defaultMarker")).getCreatedFromResId());

		MapPoi poi = new MapPoi();
		poi.strText = "西湖";
		poi.geoPt = new GeoPoint(30250000, 120140000);
		((MKMapViewListener) field(map, "listener")).onClickMapPoi(poi);
		assertEquals("西湖", ShadowToast.getTextOfLatestToast());
	}
}
