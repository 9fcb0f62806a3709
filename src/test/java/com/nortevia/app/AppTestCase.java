package com.nortevia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.RequestQueue;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.SecretInfo;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.location.BdLocUtils;
import com.nortevia.backend.Backend;

/**
 * The tests' common ground: the backend replacement in the same JVM, a fresh app state for each test, a device with an
 * IMEI and a position in the data's city, and waiting for the answers that Volley hands to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	public static final String IMEI = "860000000000001";
	public static final String USER = "13800138000";
	public static final String PASSWORD = "123456";

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
	}

	@Before
	public void freshState() throws Exception {
		Backend.reset();
		// a run on another port (-Dbackend.port) points the app's settings there
		Field env = MainApp.class.getDeclaredField("ENV_PROPS");
		env.setAccessible(true);
		Properties props = (Properties) env.get(null);
		for (String key : props.stringPropertyNames()) {
			props.setProperty(key, props.getProperty(key).replace(":18765/", ":" + Backend.get().port() + "/"));
		}
		for (String name : new String[] { "userInfo", "carInfo", "locationInfo", "deviceInfo" }) {
			setStatic(MainApp.class, name, null);
		}
		setStatic(BdLocUtils.class, "instance", null);
		// a new request queue for each test: a reply that an earlier test left undelivered would hold back
		// the cacheable requests to its URL
		stopQueue(HttpUtils.class);
		stopQueue(ImageUtils.class);
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(30.274085);
		here.setLongitude(120.155070);
		Bundle extras = new Bundle();
		extras.putString("city", "杭州市");
		extras.putString("cityCode", "179");
		extras.putString("address", "浙江省杭州市西湖区");
		here.setExtras(extras);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	private static void stopQueue(Class<?> cls) throws Exception {
		Field f = cls.getDeclaredField("instance");
		f.setAccessible(true);
		Object old = f.get(null);
		if (old != null) {
			Field queue = cls.getDeclaredField("queue");
			queue.setAccessible(true);
			((RequestQueue) queue.get(old)).stop();
			f.set(null, null);
		}
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds: answers come on Volley's threads, then on the main looper. */
	public static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.holds()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Starts a screen the way the app does: an intent with the extras its callers put. */
	public static <T extends Activity> T start(Class<T> cls, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen that the app asks to start next, waiting for it (null once the wait is over without one). */
	public static Intent nextStarted(Activity from) {
		final Intent[] next = new Intent[1];
		waitFor("a screen to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** HomeAct as the launcher reaches it on a later visit, showing the tab (0..4) as a tap on its button does. */
	public static com.nortevia.app.module.home.activity.HomeAct home(int tab) {
		MainApp.setVisited();
		Intent next = nextStarted(start(com.nortevia.app.module.home.activity.IndexAct.class, null));
		com.nortevia.app.module.home.activity.HomeAct home = Robolectric
				.buildActivity(com.nortevia.app.module.home.activity.HomeAct.class, next).setup().get();
		((ViewGroup) home.findViewById(R.id.home_bottombar_nav)).getChildAt(tab).performClick();
		waitFor("tab " + tab, () -> true);
		return home;
	}

	/** The texts that a screen shows. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Logs the seeded user in as LoginAct does after /json/login.do: the token and the user stored. */
	public static UserInfo loginAsTestUser() {
		JSONObject reply = JSONObject.parseObject(post("/json/login.do", "username=" + USER + "&password=" + PASSWORD));
		assertTrue(reply.toJSONString(), reply.getBooleanValue("success"));
		SecretInfo secret = new SecretInfo();
		secret.setToken(reply.getString("token"));
		MainApp.setSecretInfo(secret);
		UserInfo user = new UserInfo();
		user.setUserId(reply.getJSONObject("result").getString("USER_NAME"));
		user.setUserName(user.getUserId());
		MainApp.setUserInfo(user);
		return user;
	}

	/** A plain form POST to the app server (for a test's own set-up), answering the reply text. */
	public static String post(String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(MainApp.getAppCtx() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			c.getOutputStream().write(form.getBytes("UTF-8"));
			Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
			return in.hasNext() ? in.next() : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
