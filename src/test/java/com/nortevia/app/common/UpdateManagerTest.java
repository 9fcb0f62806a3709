/*
 * Drives the update check from MineUserSettingAct's update button against the backend's version
 * record. The first test checks the up-to-date toast, then raises the stored version so the next
 * check shows a dialog. It accepts that dialog and follows the DownloadManager request and the
 * completion broadcast to the installer intent. The second test marks the version as forced before
 * IndexAct starts and checks that the settings' dialog has no decline button.
 */
package com.nortevia.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.app.module.mine.activity.MineUserSettingAct;
import com.lee.android.common.utils.SpUtils;
import com.nortevia.backend.Backend;

/** The update check of the settings: "latest", or the dialog, the download and the installer once it is done. */
public class UpdateManagerTest extends AppTestCase {

	@Test
	public void theSettingsSayLatestOrOfferTheNewVersionDownloadItAndOpenTheInstaller() {
		Context ctx = RuntimeEnvironment.getApplication();
		// IndexAct runs first, so its start-up work is in place before the settings screen opens.
		nextStarted(start(IndexAct.class, null));
		MineUserSettingAct settings = start(MineUserSettingAct.class, null);
		settings.findViewById(R.id.update).performClick();
		waitFor("the answer", () -> "当前版本为最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// The backend serves requests from other threads, so the store is changed while holding
		// its lock; after this the next check finds an update.
		synchronized (Backend.store()) {
			Backend.store().version.put("versionCode", 2);
			Backend.store().version.put("name", "车来网 2.0");
		}
		settings.findViewById(R.id.update).performClick();
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's message begins with the version name, then a line break, then the notes.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("车来网 2.0\n1.新增洗车券"));
		// A plain update shows a decline button; the forced case below does not.
		assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The download id is read from the app's preferences and used to find its request in the
		// shadow DownloadManager.
		long id = SpUtils.getLong(ctx, "updateDownloadId");
		ShadowDownloadManager downloads = shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
		assertEquals(MainApp.getAppCtx() + "/download/NorteVia.apk?appId=nortevia", request.getUri().toString());
		assertTrue(request.getDestination().toString(), request.getDestination().toString().endsWith("/NorteVia.apk"));

		// another download's end opens nothing; this one's opens the installer
		ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aForcedUpdateCannotBeDeclined() {
		// Set before anything starts, so both the start's check and the settings' check see the
		// forced version.
		synchronized (Backend.store()) {
			Backend.store().version.put("versionCode", 2);
			Backend.store().version.put("force", true);
		}
		// the start fills the device info (and offers the update itself)
		start(IndexAct.class, null);
		waitFor("the start's dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Kept so the next wait can tell the settings' own dialog from the one the start opened.
		final Dialog atStart = ShadowDialog.getLatestDialog();
		MineUserSettingAct settings = start(MineUserSettingAct.class, null);
		settings.findViewById(R.id.update).performClick();
		waitFor("the settings' dialog", () -> ShadowDialog.getLatestDialog() != atStart && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
	}
}
