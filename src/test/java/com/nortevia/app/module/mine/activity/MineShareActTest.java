/*
 * Checks each way MineShareAct hands out the invite text once it has loaded for the logged-in
 * user. The WeChat request recorded by LocalWXAPI, the clipboard, an SMS intent and a system
 * chooser all carry the same text. The action bar's last button then opens the invite history,
 * which is built here from the started intent.
 */
package com.nortevia.app.module.mine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

/** Inviting friends: the invite text with the code, WeChat, the history badge, SMS, system share, copy, the invite history. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps, as on a device
public class MineShareActTest extends AppTestCase {

	@Test
	public void theInviteTextIsSharedAndTheHistoryOpens() {
		loginAsTestUser();
		MineShareAct act = start(MineShareAct.class, null);
		TextView text = (TextView) act.findViewById(R.id.copyTextView);
		waitFor("the invite text", () -> text.getText().toString().contains("NV8000"));
		assertEquals("1", ((TextView) act.findViewById(R.id.numbershow)).getText().toString());

		act.findViewById(R.id.wechatButton).performClick();
		// LocalWXAPI keeps the last request sent, so the test reads the message without WeChat;
		// the thumbnail bytes it checks come from bitmaps drawn natively.
		SendMessageToWX.Req req = (SendMessageToWX.Req) LocalWXAPI.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertTrue(req.message.description.contains("NV8000") && req.message.thumbData.length > 0);

		act.findViewById(R.id.copyButton).performClick();
		assertEquals("内容已复制到剪切板", ShadowToast.getTextOfLatestToast());
		String copied = ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The copied text joins the invite text and a download address on the local host; the SMS
		// body and the shared text must equal it.
		assertTrue(copied, copied.contains("NV8000") && copied.contains(" APP下载地址:http://127.0.0.1:"));

		act.findViewById(R.id.smsButton).performClick();
		Intent sms = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(copied, sms.getStringExtra("sms_body"));
		act.findViewById(R.id.moreButton).performClick();
		Intent more = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, more.getAction());
		assertEquals(copied, ((Intent) more.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		LinearLayout right = (LinearLayout) act.findViewById(R.id.common_baseactionbar_right);
		right.getChildAt(right.getChildCount() - 1).performClick();
		Intent history = nextStarted(act);
		assertEquals(MineWalletHistoryAct.class.getName(), history.getComponent().getClassName());
		MineWalletHistoryAct his = Robolectric.buildActivity(MineWalletHistoryAct.class, history).setup().get();
		ListView list = (ListView) his.findViewById(R.id.wallet_history);
		waitFor("the invited users", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Non-digits are stripped, so only the number in the count label is compared.
		assertEquals("5", ((TextView) his.findViewById(R.id.wallet_count)).getText().toString().replaceAll("\\D", ""));
	}
}
