/*
 * Drives the coupon screens with Robolectric against the backend store. MineBonusAct holds two
 * lists, the usable coupons and the past ones; the tests find each by class in the window and
 * count its rows past any header or footer views. MineBonusActiveAct activates a number that is
 * typed or scanned in. Each attempt needs a confirmation dialog, and a success ends with result
 * code 1. Used coupons are added to the user's data in the store so that the past list spans two
 * pages.
 */
package com.nortevia.app.module.mine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.mine.view.MineBonusHisListView;
import com.nortevia.app.module.mine.view.MineBonusListView;
import com.nortevia.backend.Backend;
import com.zxing.CaptureActivity;

/** The coupons: usable and past (paged), and activating one by its number. */
public class MineBonusActTest extends AppTestCase {

	/**
	 * Searches depth-first in child order, checking the view itself first, and returns the first
	 * view of the given class, or null when there is none.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Counts only data rows. A ListView with header or footer views wraps its adapter in a
	 * HeaderViewListAdapter, and that count includes them: with one header and four coupons it is
	 * 5, and this returns 4. A list with no adapter yet counts as 0.
	 */
	private static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		return a == null ? 0 : a.getCount();
	}

	@Test
	public void theUsableAndPastCouponsAreListedAndPaged() {
		loginAsTestUser();
		MineBonusAct act = start(MineBonusAct.class, null);
		View root = act.getWindow().getDecorView();
		waitFor("the usable coupons", () -> find(root, MineBonusListView.class) != null
				&& rows(find(root, MineBonusListView.class).getRefreshableView()) == 4);
		assertTrue(texts(root).contains("满200减20优惠券"));
		ListView usable = find(root, MineBonusListView.class).getRefreshableView();
		// Child indexes include the header rows, so the first coupon row sits right after them.
		usable.getChildAt(usable.getHeaderViewsCount()).performClick(); // a coupon's link (PATH) opens its screen
		assertEquals("com.nortevia.app.module.shop.activity.ShopCategoryAct", nextStarted(act).getComponent().getClassName());

		// the past coupons' page loads once behind the first (the seeded used one), and again when its tab is shown
		waitFor("the past page behind", () -> find(root, MineBonusHisListView.class) != null
				&& rows(find(root, MineBonusHisListView.class).getRefreshableView()) == 1);
		synchronized (Backend.store()) {
			// Together with the one seeded used coupon this makes 15. The tab then shows 10, and
			// pulling up loads the remaining 5. Each added coupon gets its own BONUS_ID, from 100
			// to 113, and a GET_TIME one greater than the one before.
			for (int i = 0; i < 14; i++) { // 15 used coupons in all
				JSONObject used = new JSONObject();
				used.put("BONUS_ID", 100 + i);
				used.put("TYPE_ID", 2);
				used.put("STATUS", 2);
				used.put("GET_TIME", 1420934400 + i);
				Backend.store().user(USER).getJSONArray("BONUSES").add(used);
			}
		}
		act.findViewById(R.id.mine_bonus_tab_history).performClick();
		waitFor("the past coupons", () -> find(root, MineBonusHisListView.class) != null
				&& rows(find(root, MineBonusHisListView.class).getRefreshableView()) == 10);
		MineBonusHisListView his = find(root, MineBonusHisListView.class);
		// pullUp must report true before the second page is waited for.
		assertTrue(his.pullUp());
		waitFor("the next page", () -> rows(his.getRefreshableView()) == 15);
	}

	@Test
	public void aCouponIsActivatedByItsNumber() {
		loginAsTestUser();
		MineBonusActiveAct act = start(MineBonusActiveAct.class, null);
		TextView msg = (TextView) act.findViewById(R.id.mine_bonus_active_msg);
		act.findViewById(R.id.mine_bonus_active_btn).performClick();
		assertEquals("请先输入激活码！", msg.getText().toString());

		act.findViewById(R.id.scan_QRCode).performClick(); // the scanner reads the number
		Intent scan = nextStarted(act);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner's answer comes back in the result extra and fills the number field with a
		// number that is not among the backend's codes. The refusal then appears in the message
		// view.
		shadowOf(act).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "NV2015X999"));
		act.findViewById(R.id.mine_bonus_active_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the refusal", () -> msg.isShown());
		assertEquals("优惠券号码不存在", msg.getText().toString());

		int before = Backend.store().user(USER).getJSONArray("BONUSES").size();
		EditText sn = (EditText) act.findViewById(R.id.mine_bonus_active_sn);
		sn.setText(""); // the user types a seeded number on the field's number keyboard
		String seeded = Backend.store().bonusCodes.getJSONObject(0).getString("SN");
		// The number is typed as key events from the virtual keyboard map rather than set
		// directly, so the field's own input handling applies; the assertion below shows every
		// character got through.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(seeded.toCharArray())) {
			sn.dispatchKeyEvent(key);
		}
		assertEquals(seeded, sn.getText().toString());
		act.findViewById(R.id.mine_bonus_active_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the success", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("激活成功"));
		// The user has one more coupon in the store, which confirms the activation.
		assertEquals(before + 1, Backend.store().user(USER).getJSONArray("BONUSES").size());
		// 关闭 goes back to the coupon list that opened this screen, which reloads on result 1
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the close", act::isFinishing);
		assertEquals(1, shadowOf(act).getResultCode());
	}
}
