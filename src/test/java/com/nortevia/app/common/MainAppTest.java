/*
 * Destroys IndexAct and checks the /SysAction/log.do entry the backend recorded for it, including
 * the device, client and location values from AppTestCase's set-up.
 */
package com.nortevia.app.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.backend.Backend;

/** The usage log of a screen's close with the client and its place (MainApp.logClientInfo); OperationLogMgr's is in WebviewActTest. */
public class MainAppTest extends AppTestCase {

	@Test
	public void closingTheStartScreenIsLoggedWithTheClientAndItsPlace() {
		ActivityController<IndexAct> index = Robolectric.buildActivity(IndexAct.class).setup();
		// Waiting for IndexAct's next screen lets its start-up finish before it is torn down.
		nextStarted(index.get());
		index.pause().stop().destroy();
		// The close reaches the backend asynchronously, so the test waits until the entry appears.
		waitFor("the log", () -> log("/SysAction/log.do") != null);
		JSONObject log = log("/SysAction/log.do");
		assertEquals("启动页", log.getString("module"));
		assertEquals("destroy", log.getString("type"));
		assertEquals(IMEI, log.getString("imei"));
		assertEquals(MainApp.getClientId(), log.getString("clientId"));
		assertEquals("nortevia", log.getString("appId"));
		// The simulated location's city extra is 杭州市; the logged city lacks its last character.
		assertEquals("杭州", log.getString("city"));
		assertEquals(30.274085, Double.parseDouble(log.getString("latitude")), 1e-6);
	}

	/**
	 * Returns the first backend log entry whose PATH ends with path, or null.
	 */
	private static JSONObject log(String path) {
		JSONArray logs = Backend.logs();
		for (int i = 0; i < logs.size(); i++) {
			if (logs.getJSONObject(i).getString("PATH").endsWith(path)) {
				return logs.getJSONObject(i);
			}
		}
		return null;
	}
}
