/*
 * Checks the two activities WeChat calls back, one after a share and one after a payment. The
 * helper builds the intent WeChat sends to the class name under the package's wxapi path, checks
 * that the manifest aliases it to the module's activity, and adds the answer's type and error code
 * as extras. A share answer toasts a message chosen by its error code and finishes, while a
 * payment answer shows a result dialog and keeps the screen open.
 */
package com.nortevia.app.module.common.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.nortevia.app.AppTestCase;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

/** WeChat's answers: it calls <package>.wxapi.WXEntryActivity after a share and <package>.wxapi.WXPayEntryActivity after a payment. */
public class WXEntryActivityTest extends AppTestCase {

	/** The intent that WeChat sends to the class that it names, resolved by the manifest to the app's activity. */
	private static Intent fromWeChat(String name, int type, int errCode) throws Exception {
		// The component WeChat names is resolved through the package manager, so the manifest
		// alias must set its targetActivity to the module's class.
		ComponentName called = new ComponentName("com.nortevia.app", "com.nortevia.app.wxapi." + name);
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(called, 0);
		assertEquals("com.nortevia.app.module.common.wxapi." + name, info.targetActivity);
		return new Intent().setComponent(called).putExtra(LocalWXAPI.EXTRA_RESP_TYPE, type).putExtra(LocalWXAPI.EXTRA_RESP_ERRCODE, errCode);
	}

	@Test
	public void aShareAnswerIsToastedAndTheScreenCloses() throws Exception {
		// Three share answers, with error codes 0, -2 and -4, each give their own toast: success,
		// cancelled and refused.
		String[] shown = new String[3];
		int[] codes = { 0, -2, -4 };
		for (int i = 0; i < codes.length; i++) {
			// Each answer builds a new screen, which must finish after its toast.
			Activity act = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat("WXEntryActivity", 2, codes[i])).setup().get();
			shown[i] = ShadowToast.getTextOfLatestToast();
			assertTrue(act.isFinishing());
		}
		assertEquals("分享成功,分享取消,分享被拒绝", String.join(",", shown));
	}

	@Test
	public void aPaymentAnswerShowsItsResult() throws Exception {
		// A payment answer with error code -2 shows as cancelled in the dialog, and the screen
		// stays open.
		Activity act = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat("WXPayEntryActivity", 5, -2)).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("支付结果", shadowOf(dialog).getTitle().toString());
		assertEquals("支付已取消", shadowOf(dialog).getMessage().toString());
		assertTrue(!act.isFinishing());
	}
}
