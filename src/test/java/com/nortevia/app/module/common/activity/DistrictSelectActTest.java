/*
 * Drives the two-stage district picker under Robolectric: the address form's district item starts
 * it, a city row is clicked, then a district row, and the chosen district is checked in the result
 * intent and on the form once that result is handed back. Rows are picked by their visible label
 * after waiting for them, since each list fills only when its request answers. The second test
 * checks that Back steps from districts to cities, that one district list is refilled for another
 * city, and that a further Back closes the screen.
 */
package com.nortevia.app.module.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lee.android.common.widget.list.PinySimpleData;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.common.view.FormEditItemView;
import com.nortevia.app.module.mine.activity.MineAddressFormAct;

/** DistrictSelectAct: a city, then its districts (/LocationAction/getDistrcits.do); the district goes back to the address form. */
public class DistrictSelectActTest extends AppTestCase {

	/**
	 * Waits until the row is in the adapter, because the list fills only after its request
	 * answers, then clicks the row's own view, passing its position as the id too.
	 */
	private static void pick(ListView list, String label) {
		waitFor(label, () -> position(list, label) >= 0);
		int pos = position(list, label);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * Scans the adapter from the top and returns the first row whose label matches, or -1; city
	 * rows are PinySimpleData read through getText, district rows are JSON objects read by
	 * LABEL_CN.
	 */
	private static int position(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String text = item instanceof PinySimpleData ? ((PinySimpleData) item).getText() : ((JSONObject) item).getString("LABEL_CN");
			if (label.equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Looks only at the direct children of the form container and returns the first form item
	 * named DISTRICT, or null when there is none.
	 */
	private static FormEditItemView districtItem(MineAddressFormAct form) {
		ViewGroup items = (ViewGroup) form.findViewById(R.id.form);
		for (int i = 0; i < items.getChildCount(); i++) {
			View v = items.getChildAt(i);
			if (v instanceof FormEditItemView && "DISTRICT".equals(((FormEditItemView) v).getName())) {
				return (FormEditItemView) v;
			}
		}
		return null;
	}

	@Test
	public void theAddressFormGetsTheCityAndDistrictPicked() {
		loginAsTestUser();
		MineAddressFormAct form = Robolectric.buildActivity(MineAddressFormAct.class).setup().get();
		districtItem(form).performClick();
		// The intent the form started is reused to build the picker, so the picker sees whatever
		// extras the form put in it.
		Intent intent = nextStarted(form);
		DistrictSelectAct act = Robolectric.buildActivity(DistrictSelectAct.class, intent).setup().get();
		assertEquals("城市选择", act.getMineTitle().toString());

		pick((ListView) act.findViewById(R.id.home_location_list), "杭州市");
		waitFor("the districts", () -> act.findViewById(R.id.common_list) != null);
		assertEquals("区县选择", act.getMineTitle().toString());
		pick((ListView) act.findViewById(R.id.common_list), "西湖区");
		assertTrue(act.isFinishing());
		// The picker answers with result code 1 and the district as a JSON string under
		// "district"; for this district its CUID is 330106.
		assertEquals(1, shadowOf(act).getResultCode());
		JSONObject district = JSONObject.parseObject(shadowOf(act).getResultIntent().getStringExtra("district"));
		assertEquals("330106", district.getString("CUID"));

		// Hands the picker's answer back to the form; its item then shows the province, city and
		// district names joined and keeps the city's code, 330100, in its data.
		shadowOf(form).receiveResult(intent, 1, shadowOf(act).getResultIntent());
		assertEquals("浙江省杭州市西湖区", districtItem(form).getValue());
		assertEquals("330100", ((JSONObject) districtItem(form).getData()).getString("CITY"));
	}

	@Test
	public void backGoesToTheCitiesAndAnotherCityReloadsItsDistricts() {
		DistrictSelectAct act = Robolectric.buildActivity(DistrictSelectAct.class,
				new Intent(RuntimeEnvironment.getApplication(), DistrictSelectAct.class)).setup().get();
		pick((ListView) act.findViewById(R.id.home_location_list), "宁波市");
		waitFor("the districts", () -> act.findViewById(R.id.common_list) != null);
		ListView districts = (ListView) act.findViewById(R.id.common_list);
		waitFor("宁波", () -> position(districts, "鄞州区") >= 0);

		// Back while the districts show returns to the city stage instead of closing the screen.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("the cities", () -> !districts.isShown());
		assertEquals("城市选择", act.getMineTitle().toString());
		pick((ListView) act.findViewById(R.id.home_location_list), "杭州市");
		waitFor("杭州", () -> position(districts, "西湖区") >= 0);
		// The same list object is refilled for the second city: none of the first city's districts
		// remain and it holds exactly the 8 rows of the second.
		assertEquals(-1, position(districts, "鄞州区"));
		assertEquals(8, districts.getAdapter().getCount());

		// The first Back leaves the districts; the second, from the cities, finishes the screen.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
	}
}
