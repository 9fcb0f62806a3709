/*
 * Tests MineCarAct, the user's car list, against the backend store and MainApp's current car.
 * twoCars() gives the logged-in user a second car and makes the first one current. open(type)
 * starts the screen with a type extra and waits for both rows. The type changes what setting a
 * default does: with 1 the screen stays open, with 0 it closes, and with 0 and no current car the
 * first car is made current.
 */
package com.nortevia.app.module.mine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.backend.Backend;

/** My cars: the list, the default car, deleting, adding through the car picker. */
public class MineCarActTest extends AppTestCase {

	/**
	 * Returns a copy of the user's CARS list taken under the store's lock, so the checks read a
	 * fixed size and order.
	 */
	private static JSONArray cars() {
		synchronized (Backend.store()) {
			return (JSONArray) Backend.store().user(USER).getJSONArray("CARS").clone();
		}
	}

	/** The seeded user with a second car, its first car the default (as LoginAct stores it). */
	private static void twoCars() {
		loginAsTestUser();
		synchronized (Backend.store()) {
			JSONObject second = new JSONObject();
			second.put("CUID", 2);
			second.put("CAR_ID", "2001");
			second.put("IS_DEFAULT", 0);
			Backend.store().user(USER).getJSONArray("CARS").add(second);
		}
		// The current car is matched by CAR_ID through CarInfo's cuid, as the new-default check
		// shows by comparing it with 2001.
		CarInfo car = new CarInfo();
		car.setCuid("1002");
		MainApp.setCarInfo(car);
	}

	private static MineCarAct open(int type) {
		Bundle b = new Bundle();
		b.putInt("type", type);
		MineCarAct act = start(MineCarAct.class, b);
		ListView list = (ListView) act.findViewById(R.id.mine_car_list);
		// Waits for two rows, so this helper suits only screens opened after twoCars().
		waitFor("the cars", () -> list.getChildCount() == 2);
		return act;
	}

	@Test
	public void fromTheMineTabTheDefaultIsChangedAndACarDeleted() {
		twoCars();
		MineCarAct act = open(1);
		ListView list = (ListView) act.findViewById(R.id.mine_car_list);
		assertTrue(list.getChildAt(0).findViewById(R.id.is_default).isShown());
		assertFalse(list.getChildAt(1).findViewById(R.id.is_default).isShown());

		// Setting the second car as default must make 2001 the current car and mark it IS_DEFAULT
		// 1 in the store.
		list.getChildAt(1).findViewById(R.id.item_default).performClick();
		waitFor("the new default", () -> "2001".equals(MainApp.getCarInfo().getCuid()));
		assertEquals(1, cars().getJSONObject(1).getIntValue("IS_DEFAULT"));
		assertFalse(act.isFinishing());

		// Deleting the first row leaves car 2001 alone in the store, and the list must reload to
		// one row.
		list.getChildAt(0).findViewById(R.id.item_delete).performClick();
		waitFor("the delete", () -> cars().size() == 1);
		assertEquals("2001", cars().getJSONObject(0).getString("CAR_ID"));
		waitFor("the list", () -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void fromHomeTheScreenClosesOnceADefaultIsSet() {
		twoCars();
		MineCarAct act = open(0);
		ListView list = (ListView) act.findViewById(R.id.mine_car_list);
		list.getChildAt(1).findViewById(R.id.item_default).performClick();
		waitFor("the close", act::isFinishing);
		assertEquals("2001", MainApp.getCarInfo().getCuid());
	}

	@Test
	public void fromHomeWithoutADefaultTheFirstCarBecomesItAndTheScreenStays() {
		twoCars();
		MainApp.setCarInfo(null);
		MineCarAct act = open(0);
		waitFor("the first car as the default", () -> MainApp.getCarInfo() != null);
		assertEquals(cars().getJSONObject(0).getString("CAR_ID"), MainApp.getCarInfo().getCuid());
		assertFalse(act.isFinishing());
	}

	@Test
	public void aCarIsAddedThroughTheCarPicker() {
		loginAsTestUser();
		MineCarAct act = start(MineCarAct.class, null);
		LinearLayout right = (LinearLayout) act.findViewById(R.id.common_baseactionbar_right);
		// The add button is the last view in the action bar's right-hand group.
		right.getChildAt(right.getChildCount() - 1).performClick();
		Intent pick = nextStarted(act);
		assertEquals(CarSelectAct.class.getName(), pick.getComponent().getClassName());
		// what CarSelectAct does once a car is picked
		post("/UserAction/saveUserCar.do", "token=" + MainApp.getSecretInfo().getToken() + "&userCar={\"CAR_ID\":\"2001\"}");
		shadowOf(act).receiveResult(pick, 1, null);
		ListView list = (ListView) act.findViewById(R.id.mine_car_list);
		waitFor("the new car", () -> list.getAdapter().getCount() == 2);
	}
}
