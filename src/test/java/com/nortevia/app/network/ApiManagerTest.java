/*
 * Calls ApiManager.myFuncation with a TopicsReciever and a listener that keeps the reciever it is
 * handed, polling until one arrives. When logged in with one feedback posted, the reciever reports
 * success and counts one entry in result. When logged out, it carries the backend's message, and
 * the same message is shown in an alert dialog.
 */
package com.nortevia.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.base.BaseActivity;
import com.nortevia.app.common.MainApp;

/** The older AsyncTask client: a call through the backend replacement reaching the listener. */
public class ApiManagerTest extends AppTestCase {

	/** Reads the number of topics besides success and msg. */
	static class TopicsReciever extends Reciever {
		/**
		 * Stays -1 when the reply has no result array; otherwise it holds that array's length.
		 */
		int count = -1;

		@Override
		public void fromJson(String json) throws JSONException {
			super.fromJson(json);
			// The JSON is parsed twice, once to test for the array and once to read its length.
			count = new JSONObject(json).optJSONArray("result") == null ? -1 : new JSONObject(json).optJSONArray("result").length();
		}
	}

	private static Reciever call() {
		// A one-element array lets the lambda hand back the reciever, since a local variable
		// captured by a lambda must be effectively final.
		final Reciever[] got = new Reciever[1];
		new ApiManager(start(BaseActivity.class, null)).myFuncation(new TopicsReciever(), r -> got[0] = r);
		waitFor("the listener", () -> got[0] != null);
		return got[0];
	}

	@Test
	public void theUsersTopicsReachTheListener() {
		loginAsTestUser();
		// Posting one feedback as the test user is what makes the expected count 1.
		post("/UserAction/feedbackPost.do", "token=" + MainApp.getSecretInfo().getToken() + "&feedbackContent=刹车有异响");
		Reciever r = call();
		assertTrue(r.isSucc());
		assertEquals(1, ((TopicsReciever) r).count);
	}

	@Test
	public void withoutALoginTheListenerGetsTheBackendsMessageAndTheUserSeesIt() {
		Reciever r = call();
		assertFalse(r.isSucc());
		assertEquals("您还未登录，请先登录！", r.getMessage());
		assertEquals("您还未登录，请先登录！", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
