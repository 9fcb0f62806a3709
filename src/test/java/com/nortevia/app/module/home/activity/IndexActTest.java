/*
 * Drives the launch with Robolectric: each test starts IndexAct, takes the intent it starts next,
 * and builds WelComeAct or HomeAct from that intent. Which of the two comes next depends on
 * MainApp's first-visit flag; the welcome button clears it, and the later-visit test sets it
 * before launching. The version test first writes a newer version into the shared backend store,
 * under the store's lock, so that IndexAct shows an update dialog before moving on.
 */
package com.nortevia.app.module.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.fragment.HomeFrag;
import com.nortevia.app.module.mine.fragment.MineCartFrag;
import com.nortevia.app.module.mine.fragment.MineHomeFrag;
import com.nortevia.app.module.shop.fragment.ShopFrag;
import com.nortevia.app.module.station.fragment.StationFrag;
import com.nortevia.backend.Backend;

/** The start from the launcher: IndexAct, then the welcome pages on a first visit, then HomeAct and its five tabs. */
public class IndexActTest extends AppTestCase {

	/**
	 * Starts IndexAct without extras, requires its window to show the launch title text, and
	 * returns the intent it started next, so each caller decides what that target must be.
	 */
	private Intent launch() {
		IndexAct index = start(IndexAct.class, null);
		assertTrue(texts(index.getWindow().getDecorView()).contains("车来网1.0 开发调试版"));
		return nextStarted(index);
	}

	@Test
	public void aFirstVisitShowsTheWelcomePagesThenHome() {
		Intent next = launch();
		assertEquals(WelComeAct.class.getName(), next.getComponent().getClassName());

		WelComeAct welcome = Robolectric.buildActivity(WelComeAct.class, next).setup().get();
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) welcome.findViewById(R.id.home_welcome_viewpager);
		assertEquals(4, pages.getAdapter().getCount());
		// The button is clicked with the pager on the last of its four pages, index 3.
		pages.setCurrentItem(3);
		welcome.findViewById(R.id.home_welcome_btn).performClick();
		assertEquals(HomeAct.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertTrue(!MainApp.isFirstVisit());
	}

	@Test
	public void aLaterVisitGoesHomeAndEachTabOpensItsFragment() {
		MainApp.setVisited();
		Intent next = launch();
		assertEquals(HomeAct.class.getName(), next.getComponent().getClassName());

		HomeAct home = Robolectric.buildActivity(HomeAct.class, next).setup().get();
		LinearLayout nav = (LinearLayout) home.findViewById(R.id.home_bottombar_nav);
		assertEquals(5, nav.getChildCount());
		Class<?>[] tabs = { HomeFrag.class, ShopFrag.class, StationFrag.class, MineCartFrag.class, MineHomeFrag.class };
		// Going from the last tab down to the first makes every click select a different tab from
		// the one clicked before it.
		for (int i = tabs.length - 1; i >= 0; i--) {
			nav.getChildAt(i).performClick();
			waitFor("tab " + i, () -> true);
			Fragment shown = null;
			// If more than one fragment is visible, the last visible one in the manager's list is
			// the one compared.
			for (Fragment f : home.getSupportFragmentManager().getFragments()) {
				if (f != null && f.isVisible()) {
					shown = f;
				}
			}
			assertEquals(tabs[i], shown.getClass());
		}
	}

	@Test
	public void aNewerVersionOnTheBackendIsOffered() {
		synchronized (Backend.store()) {
			Backend.store().version.put("versionCode", 2);
			Backend.store().version.put("name", "车来网 2.0");
		}
		// The visited flag is not set here, so once the dialog is cancelled the start goes on as a
		// first visit, to the welcome pages.
		IndexAct index = start(IndexAct.class, null);
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("车来网 2.0\n"));
		// not forced: cancelling goes on with the start
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(WelComeAct.class.getName(), nextStarted(index).getComponent().getClassName());
	}
}
