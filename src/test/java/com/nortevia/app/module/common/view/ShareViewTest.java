/*
 * Checks the mine tab's share popup: its moments item sends one webpage message through the WeChat
 * API class, and its other item starts the system chooser around a send intent. The API class
 * counts sends in static fields, so the test zeroes them first. Each choice closes the popup.
 */
package com.nortevia.app.module.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.PopupWindow;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.home.activity.HomeAct;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

/** ShareView in the 我的 tab's share popup: WeChat chat or moments through the WeChat stand-in, or the system share. */
public class ShareViewTest extends AppTestCase {

	@Test
	public void theSharePopupSendsOneWebpageToWeChatOrTheSystemShare() {
		// The static counters keep their values across tests, so they are reset here.
		LocalWXAPI.sendCount = 0;
		LocalWXAPI.lastReq = null;
		HomeAct home = home(4);
		home.findViewById(R.id.mine_home_share).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing() && popup.getContentView() instanceof ShareView);

		// The wx2 item shares to moments: one send, the timeline scene, the app's title, the
		// download page as the webpage URL and a non-empty thumbnail.
		popup.getContentView().findViewById(R.id.wx2).performClick();
		assertEquals(1, LocalWXAPI.sendCount);
		SendMessageToWX.Req req = (SendMessageToWX.Req) LocalWXAPI.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("你的车健康吗？", req.message.title);
		assertEquals("http://m.app-portal.example/CarServer/SysAction/getApp.do", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertTrue(req.message.thumbData.length > 0);
		assertTrue(!popup.isShowing());

		// The popup object kept from the first tap is used again, so the test relies on the share
		// button showing that same popup.
		home.findViewById(R.id.mine_home_share).performClick();
		popup.getContentView().findViewById(R.id.other).performClick();
		// The other item starts a chooser whose wrapped send intent carries text ending with the
		// download line and its URL.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载路安达客户端:http://m.app-portal.example/CarServer/SysAction/getApp.do"));
		assertTrue(!popup.isShowing());
	}
}
