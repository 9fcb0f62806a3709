/*
 * Exercises WebviewAct against a backend advert page: the title and URL it loads, the "android"
 * JavaScript bridge and the menu's refresh. It also covers the dialog shown when the page title
 * reports 404, whose buttons either reload the page or open the system browser. Each missing-page
 * action is confirmed through a logNew.do entry that logOf finds in the backend's log.
 */
package com.nortevia.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.backend.Backend;

/** The in-app browser: a page of the backend, the page's bridge, the menu's refresh and the dialog of a missing page. */
public class WebviewActTest extends AppTestCase {

	/**
	 * Depth-first search of the view tree for the first WebView; returns null when the tree holds
	 * none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void aBackendPageWithItsBridgeMenuAndNotFoundDialog() throws Exception {
		// IndexAct is started and its next screen awaited first, so its start-up has run before
		// the browser screen opens.
		nextStarted(start(IndexAct.class, null));
		String url = MainApp.getAppCtx() + "/SysAction/advertPage.do?id=3";
		Bundle extras = new Bundle();
		extras.putString("url", url);
		extras.putString("title", "新用户专享");
		WebviewAct page = start(WebviewAct.class, extras);
		assertEquals("新用户专享", page.getMineTitle());
		WebView web = webView(page.getWindow().getDecorView());
		ShadowWebView shadow = shadowOf(web);
		assertEquals(url, shadow.getLastLoadedUrl());
		// The shadow WebView does not fetch pages, so the page text is read straight from the
		// backend to check its content.
		assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("注册即送10元红包"));

		// the page's bridge
		JavaScriptinterface bridge = (JavaScriptinterface) shadow.getJavascriptInterface("android");
		bridge.showToast("领取成功");
		assertEquals("领取成功", ShadowToast.getTextOfLatestToast());

		// the menu key opens the menu, whose refresh loads the page again
		web.loadUrl("about:blank");
		page.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
		assertNotNull(menu);
		menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.refresh));
		assertEquals(url, shadow.getLastLoadedUrl());

		// a missing page: the dialog, whose refresh reloads and is logged
		web.loadUrl("about:blank");
		// Feeding the chrome client a 404 title is how the test makes the page count as missing.
		shadow.getWebChromeClient().onReceivedTitle(web, "404 Not Found");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("网页访问失败", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work so the reload has happened before the URL is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(url, shadow.getLastLoadedUrl());
		// The log reaches the backend over the network, so the test waits for it.
		waitFor("the log", () -> logOf("00003") != null);

		// the page closes its screen
		bridge.finish();
		assertTrue(page.isFinishing());
	}

	@Test
	public void theNotFoundDialogOffersTheSystemBrowser() {
		nextStarted(start(IndexAct.class, null));
		Bundle extras = new Bundle();
		extras.putString("url", MainApp.getAppCtx() + "/SysAction/advertPage.do?id=99");
		WebviewAct page = start(WebviewAct.class, extras);
		WebView web = webView(page.getWindow().getDecorView());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "404 Not Found");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The negative button hands the page's URL to an ACTION_VIEW intent meant for another app.
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(MainApp.getAppCtx() + "/SysAction/advertPage.do?id=99", browser.getDataString());
		waitFor("the log", () -> logOf("00004") != null);
	}

	/** The logNew.do entry whose model path ends so (webrefsh 00+003, webchange 00+004). */
	private static JSONObject logOf(String modelPathEnd) {
		JSONArray logs = Backend.logs();
		for (int i = 0; i < logs.size(); i++) {
			JSONObject log = logs.getJSONObject(i);
			if (log.getString("PATH").endsWith("/SysAction/logNew.do") && String.valueOf(log.getString("emm")).endsWith(modelPathEnd)) {
				return log;
			}
		}
		return null;
	}
}
