/*
 * Walks CarSelectAct's three steps: a brand list in the activity, then types and models in
 * CarTypeFrag and CarFrag, each loaded from the backend. Helpers find a fragment's list, wait for
 * a labelled row to load and tap it, or press back. The tests check the title at each step and
 * where the choice is saved: the client's car without a login, the user's default car with one.
 * They also check the result code the caller gets, and that back walks up the steps before leaving
 * with 0.
 */
package com.nortevia.app.module.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lee.android.common.widget.list.PinySimpleData;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.fragment.CarFrag;
import com.nortevia.app.module.common.fragment.CarTypeFrag;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpAct;
import com.nortevia.backend.Backend;

/** CarSelectAct: brand, type, model; the choice is saved and returned with the code its caller waits for. */
public class CarSelectActTest extends AppTestCase {

	private static CarSelectAct open(Intent intent) {
		return Robolectric.buildActivity(CarSelectAct.class, intent).setup().get();
	}

	/** Taps the row whose text (a brand) or LABEL_CN (a type or a model) is the label, once the list has it. */
	private static void pick(ListView list, String label) {
		// Rows load asynchronously, so the label is waited for; a row view made by the adapter
		// serves as the clicked view.
		waitFor(label, () -> position(list, label) >= 0);
		int pos = position(list, label);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * Brand rows are PinySimpleData matched by their text, while type and model rows are
	 * JSONObjects matched by LABEL_CN; returns -1 when no row matches.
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
	 * Returns null until a fragment of that class has been added, which lets waitFor use it as a
	 * condition.
	 */
	private static ListView list(CarSelectAct act, Class<?> frag) {
		for (Fragment f : act.getSupportFragmentManager().getFragments()) {
			if (frag.isInstance(f)) {
				return (ListView) f.getView().findViewById(R.id.common_cartype_list);
			}
		}
		return null;
	}

	private static void back(CarSelectAct act) {
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// An always-true condition idles the main looper once, so the step change is applied.
		waitFor("the step", () -> true);
	}

	@Test
	public void theSelfHelpTileWithoutACarPicksBrandTypeAndModelThenGoesOn() {
		HomeAct home = home(0);
		// Tapping the self-help tile without a car opens a popup; its right button leads to
		// CarSelectAct.
		home.findViewById(R.id.selfview).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.dialog_right_text).performClick();
		Intent intent = nextStarted(home);
		CarSelectAct act = open(intent);
		assertEquals("品牌选择", act.getMineTitle().toString());

		pick((ListView) act.findViewById(R.id.common_carbrand_list), "大众");
		waitFor("the types", () -> list(act, CarTypeFrag.class) != null);
		assertEquals("车型选择", act.getMineTitle().toString());
		pick(list(act, CarTypeFrag.class), "朗逸");
		waitFor("the models", () -> list(act, CarFrag.class) != null);
		assertEquals("款式选择", act.getMineTitle().toString());
		pick(list(act, CarFrag.class), "2015款 1.4TSI 自动豪华版");
		waitFor("the save", act::isFinishing);

		// 1111 is the code the home screen waits for; feeding it back below makes home start
		// ShopSelfHelpAct.
		assertEquals(1111, shadowOf(act).getResultCode());
		assertEquals("1003", MainApp.getCarInfo().getCuid());
		assertEquals("大众", MainApp.getCarInfo().getBrandName());
		// Without a login, the choice is stored against the client id.
		synchronized (Backend.store()) {
			assertEquals("1003", Backend.store().clientCars.get(MainApp.getClientId()));
		}
		shadowOf(home).receiveResult(intent, 1111, null);
		assertEquals(ShopSelfHelpAct.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void aSearchHitIsSavedForTheLoggedInUserWithResultOne() {
		loginAsTestUser();
		CarSelectAct act = open(new Intent(RuntimeEnvironment.getApplication(), CarSelectAct.class));
		((EditText) act.findViewById(R.id.common_carbrand_search)).setText("凯美瑞");
		ListView hits = (ListView) act.findViewById(R.id.common_carbrand_search_list);
		waitFor("the hits", () -> hits.getAdapter().getCount() > 0);
		JSONObject hit = (JSONObject) hits.getAdapter().getItem(0);
		assertEquals("凯美瑞", hit.getString("type"));
		hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
		waitFor("the save", act::isFinishing);

		// A search hit ends with result 1, unlike the 1111 from the full brand, type and model
		// walk.
		assertEquals(1, shadowOf(act).getResultCode());
		assertEquals(hit.getString("cuid"), MainApp.getCarInfo().getCuid());
		synchronized (Backend.store()) {
			// With a login, the choice becomes the user's default car in the backend.
			JSONObject def = Backend.store().defaultCar(Backend.store().userByLogin(USER));
			assertEquals(hit.getString("cuid"), def.getString("CAR_ID"));
		}
	}

	@Test
	public void backGoesUpOneStepAndLeavesFromTheBrandsWithResultZero() {
		CarSelectAct act = open(new Intent(RuntimeEnvironment.getApplication(), CarSelectAct.class));
		pick((ListView) act.findViewById(R.id.common_carbrand_list), "丰田");
		waitFor("the types", () -> list(act, CarTypeFrag.class) != null);
		pick(list(act, CarTypeFrag.class), "卡罗拉");
		// Waiting until both models are listed makes sure the last step is fully shown before
		// going back.
		waitFor("the models", () -> list(act, CarFrag.class) != null && list(act, CarFrag.class).getAdapter().getCount() == 2);

		back(act);
		assertEquals("车型选择", act.getMineTitle().toString());
		assertTrue(list(act, CarTypeFrag.class).isShown());
		back(act);
		assertEquals("品牌选择", act.getMineTitle().toString());
		assertTrue(!act.isFinishing());
		back(act);
		// Back from the brand step leaves with result 0 and no car saved.
		assertTrue(act.isFinishing());
		assertEquals(0, shadowOf(act).getResultCode());
		assertEquals(null, MainApp.getCarInfo());
	}
}
