/*
 * Opens HomeAct through IndexAct and switches to the 我的 tab, whose MineHomeView keeps its popups
 * in private fields that popup() reads by reflection. One test covers the one-time help hint, the
 * figures, the nickname edit and the to-pay shortcut. The other feeds a picture through the
 * gallery and crop screens, handing each started intent's result back to HomeAct by hand. It then
 * waits for the upload to reach the backend and the stored user.
 */
package com.nortevia.app.module.mine.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.app.module.mine.activity.MineHeadPicClipAct;
import com.nortevia.app.module.mine.activity.MineOrderAct;
import com.nortevia.app.module.mine.view.MineHomeView;
import com.nortevia.backend.Backend;

/** The 我的 tab of HomeAct: the user's figures, the nickname and the avatar. */
public class MineHomeFragTest extends AppTestCase {

	/**
	 * With the visited flag set, IndexAct's next started intent builds HomeAct; child 4 of the
	 * bottom bar is the 我的 tab, ready once the points view exists.
	 */
	private HomeAct openMineTab() {
		MainApp.setVisited();
		Intent next = nextStarted(start(IndexAct.class, null));
		HomeAct home = Robolectric.buildActivity(HomeAct.class, next).setup().get();
		((LinearLayout) home.findViewById(R.id.home_bottombar_nav)).getChildAt(4).performClick();
		waitFor("the tab", () -> home.findViewById(R.id.mine_home_user_points) != null);
		return home;
	}

	/**
	 * Climbs from the avatar view to its MineHomeView and returns the PopupWindow in the named
	 * private field, such as hintPw or popp.
	 */
	private static PopupWindow popup(HomeAct home, String name) throws Exception {
		View v = home.findViewById(R.id.mine_home_user_icon);
		while (!(v instanceof MineHomeView)) {
			v = (View) v.getParent();
		}
		Field f = MineHomeView.class.getDeclaredField(name);
		f.setAccessible(true);
		return (PopupWindow) f.get(v);
	}

	/**
	 * The help button closes the hint and clears the hint manager's flag. The bonus figure arrives
	 * after loading, so the test waits for any text before checking that it is 4.
	 */
	@Test
	public void theTabShowsTheFiguresAndChangesTheNickname() throws Exception {
		loginAsTestUser();
		HomeAct home = openMineTab();
		PopupWindow hint = popup(home, "hintPw"); // the help hint, once
		assertTrue(hint.isShowing());
		hint.getContentView().findViewById(R.id.home_help_btn).performClick();
		assertTrue(!hint.isShowing() && !MainApp.getHintMgr().isShowMineHelpHint());
		TextView bonus = (TextView) home.findViewById(R.id.mine_home_user_bonus);
		waitFor("the figures", () -> bonus.getText().length() > 0);
		assertEquals("4", bonus.getText().toString());
		// the nickname of the user that the start-up brought
		assertEquals("测试车主", ((TextView) home.findViewById(R.id.mine_home_user_name)).getText().toString());

		// An empty name is refused at once with a toast. A new one, once the reply returns, shows
		// in the label and is saved as the backend's NICKNAME and in MainApp's user.
		home.findViewById(R.id.mine_username_edit).performClick();
		EditText edit = (EditText) home.findViewById(R.id.mine_user_name_edit);
		edit.setText("");
		home.findViewById(R.id.mine_home_user_name_save).performClick();
		assertEquals("您未输入名字", ShadowToast.getTextOfLatestToast());
		edit.setText("老司机");
		home.findViewById(R.id.mine_home_user_name_save).performClick();
		waitFor("the nickname", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("老司机", ((TextView) home.findViewById(R.id.mine_home_user_name)).getText().toString());
		assertEquals("老司机", Backend.store().user(USER).getString("NICKNAME"));
		assertEquals("老司机", MainApp.getUserInfo().getNickname());

		// The to-pay shortcut opens the order list filtered with type "to_pay".
		home.findViewById(R.id.mine_home_topay).performClick();
		Intent orders = nextStarted(home);
		assertEquals(MineOrderAct.class.getName(), orders.getComponent().getClassName());
		assertEquals("to_pay", orders.getStringExtra("type"));
	}

	@Test
	public void aPictureFromTheGalleryIsCroppedAndUploaded() throws Exception {
		// Mounted external storage is set first, so the photo flow runs with an SD card present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
		loginAsTestUser();
		HomeAct home = openMineTab();
		home.findViewById(R.id.mine_home_user_icon).performClick();
		popup(home, "popp").getContentView().findViewById(R.id.mine_user_photos_select).performClick();
		Intent gallery = nextStarted(home);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

		// The gallery's answer is a real 800 × 600 PNG in the cache directory, passed back as a
		// file Uri with RESULT_OK, which leads HomeAct to start the crop screen.
		File pic = new File(home.getCacheDir(), "pic.png");
		Bitmap bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(pic)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Intent clip = nextStarted(home);
		assertEquals(MineHeadPicClipAct.class.getName(), clip.getComponent().getClassName());

		MineHeadPicClipAct clipAct = Robolectric.buildActivity(MineHeadPicClipAct.class, clip).setup().get();
		LinearLayout right = (LinearLayout) clipAct.findViewById(R.id.common_baseactionbar_right);
		// The last action-bar button confirms the crop and finishes the screen; its result intent
		// is then handed to HomeAct as the crop answer.
		right.getChildAt(right.getChildCount() - 1).performClick();
		assertTrue(clipAct.isFinishing());
		shadowOf(home).receiveResult(clip, Activity.RESULT_OK, shadowOf(clipAct).getResultIntent());
		waitFor("the upload", () -> Backend.store().user(USER).getString("HEAD_PIC").startsWith("/head/"));
		// String.valueOf turns a missing head picture into "null" instead of throwing, so the wait
		// keeps polling until the stored path starts with /head/.
		waitFor("the stored user", () -> String.valueOf(MainApp.getUserInfo().getHeadPic()).startsWith("/head/"));
	}
}
