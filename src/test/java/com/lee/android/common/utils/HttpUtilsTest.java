/*
 * Drives HttpUtils.post and HttpUtils.get against the backend replacement, then checks what the
 * backend recorded and what reaches the caller. Each test sends an HttpReq with a Handler on the
 * main looper. The handler copies every Message into replies, and reply() idles that looper
 * through waitFor until one arrives, checks its what code and parses the "response" string of its
 * data as JSON. device() runs after AppTestCase.freshState, which clears MainApp's device info, so
 * it must install a DeviceInfo again before every test.
 */
package com.lee.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lee.android.common.http.HttpReq;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.common.DeviceInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.backend.Backend;

/** The request pipeline as MainApp sets it up, through the backend replacement. */
public class HttpUtilsTest extends AppTestCase {

	private Activity screen;
	private final List<Message> replies = new ArrayList<Message>();
	/**
	 * Bound to the main looper, so its messages are delivered only while waitFor idles that
	 * looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message once handleMessage returns, so a copy is kept rather
			// than msg itself.
			replies.add(Message.obtain(msg));
		}
	};

	@Before
	public void device() {
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInfo d = new DeviceInfo();
		d.setImei(IMEI);
		d.setModel("Pixel");
		d.setRelease("15");
		d.setManufacturer("Google");
		// These two sizes come back from the backend as the "sr" value 320x470 in the post test.
		d.setWidthPixles(320);
		d.setHeigthPixles(470);
		MainApp.setDeviceInfo(d);
	}

	private JSONObject reply(int what) {
		waitFor("the reply", () -> !replies.isEmpty());
		assertEquals(what, replies.get(0).what);
		return JSON.parseObject(replies.get(0).getData().getString("response"));
	}

	@Test
	public void postSendsTheDeviceAndClientParamsAndHandsTheReplyToTheHandler() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("module", "首页");
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/SysAction/log.do", params);
		req.setWhat(7);
		HttpUtils.post(screen, req, handler);

		JSONObject reply = reply(7);
		assertTrue(reply.getBooleanValue("success"));
		JSONObject logged = Backend.logs().getJSONObject(0);
		assertEquals("首页", logged.getString("module"));
		assertEquals(IMEI, logged.getString("imei"));
		assertEquals("320x470", logged.getString("sr"));
		// lgt is 0 here because this test does not log in; the get test logs in first and expects
		// lgt=1.
		assertEquals("0", logged.getString("lgt"));
		assertEquals("nortevia", logged.getString("appId"));
		assertEquals(MainApp.getClientId(), logged.getString("clientId"));
		assertEquals(MainApp.getTicketId(), logged.getString("ticketId"));
		// the reply echoes what was sent, as a JSON text under "params"
		assertEquals("首页", JSON.parseObject(reply.getString("params")).getString("module"));
	}

	@Test
	public void getPutsTheParamsAndTheLoginTokenInTheUrl() {
		loginAsTestUser();
		Map<String, String> params = new HashMap<String, String>();
		params.put("versionCode", "1");
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/SysAction/checkVersionNew.do?client=nortevia", params);
		HttpUtils.get(screen, req, handler);

		// get rewrites the request's URL in place, adding the params and the login values after
		// the existing query; the trailing & shows that another value follows versionCode.
		assertTrue(req.getUrl().contains("versionCode=1&"));
		assertTrue(req.getUrl().contains("lgt=1"));
		assertTrue(req.getUrl().contains("token=" + MainApp.getSecretInfo().getToken()));
		// setWhat is not called, so the reply is expected with what 0.
		JSONObject reply = reply(0);
		assertTrue(reply.getBooleanValue("success"));
		assertFalse(reply.getJSONObject("result").getBooleanValue("isUpdate"));
	}

	@Test
	public void aDeadServerGivesTheNetworkErrorReply() throws Exception {
		// Port 0 lets the system choose a free port, and closing the socket at once leaves nothing
		// listening there, so the request cannot connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		HttpReq req = new HttpReq("http://127.0.0.1:" + closed.getLocalPort() + "/CarServer/SysAction/log.do", new HashMap<String, String>());
		req.setWhat(3);
		HttpUtils.post(screen, req, handler);

		JSONObject reply = reply(3);
		assertFalse(reply.getBooleanValue("success"));
		// No server answered, so this code and message come from HttpUtils's own failure reply.
		assertEquals(502, reply.getIntValue("code"));
		assertEquals("网络不给力，请检查网络是否正常！", reply.getString("msg"));
	}

	@Test
	public void aNologinReplyStartsLogin() {
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/UserAction/auth/getUserOrderInfo.do", new HashMap<String, String>());
		// The backend answers this auth path with errorcode nologin when nobody is logged in; the
		// login screen's start is then looked for among the starts the application recorded.
		HttpUtils.post(screen, req, handler);

		JSONObject reply = reply(0);
		assertEquals("nologin", reply.getString("errorcode"));
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
	}
}
