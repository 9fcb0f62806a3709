/*
 * Starts IndexAct and waits until the backend store records a push binding, then checks the
 * binding's fields and that MainApp remembers it, so a second start adds no binding. It then sends
 * a message broadcast and a notification-click broadcast, each limited to the app's package. The
 * main looper is idled after each one so the receiver runs before the resulting notification and
 * HomeAct intents are checked.
 */
package com.nortevia.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.backend.Backend;

/** The push binding made at the start, and a pushed message shown as a notification that opens HomeAct. */
public class MyPushMessageReceiverTest extends AppTestCase {

	@Test
	public void theStartBindsThePushAndAMessageBecomesANotificationThatOpensHome() {
		Context ctx = RuntimeEnvironment.getApplication();
		nextStarted(start(IndexAct.class, null));
		// binds is read under the store's lock, the same lock held when the test clears it.
		waitFor("the binding", () -> {
			synchronized (Backend.store()) {
				return !Backend.store().binds.isEmpty();
			}
		});
		JSONObject bind = Backend.store().binds.getJSONObject(0);
		assertEquals(IMEI, bind.getString("imei"));
		assertNotNull(bind.getString("clientId"));
		assertEquals("nortevia", bind.getString("appId"));
		assertEquals("nortevia", bind.getString("client"));
		assertNotNull(bind.getString("baiduChannelId"));
		assertTrue(MainApp.hasBind(ctx));
		// remembered: the next start binds no more
		synchronized (Backend.store()) {
			// The list is emptied so that any binding made by the second start would show up.
			Backend.store().binds.clear();
		}
		nextStarted(start(IndexAct.class, null));
		// Idling runs the work the second start posted before the store is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(Backend.store().binds.isEmpty());

		Intent push = new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE).setPackage(ctx.getPackageName());
		// The message is a JSON object whose title and description become the notification's title
		// and text.
		push.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE, "{\"title\":\"保养提醒\",\"description\":\"您的爱车该做保养了\"}");
		ctx.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		// The notification is looked up by id 1 in the shadow NotificationManager.
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("保养提醒", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("您的爱车该做保养了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The saved intent behind the notification's pending intent names HomeAct.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeAct.class.getName(), open.getComponent().getClassName());

		// a click on the push service's own notification opens HomeAct too
		ctx.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_NOTIFICATION_CLICK).setPackage(ctx.getPackageName())
				.putExtra(FrontiaPushMessageReceiver.EXTRA_TITLE, "保养提醒"));
		ShadowLooper.idleMainLooper();
		// The click broadcast leads to HomeAct, read as the next activity started from the
		// application.
		assertEquals(HomeAct.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
