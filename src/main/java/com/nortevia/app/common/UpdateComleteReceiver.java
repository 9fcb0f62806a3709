/*
 * Starts installing a finished app update. When the system reports a completed download whose id
 * matches the one UpdateManager stored under "updateDownloadId", it opens the downloaded file as
 * an APK through an ACTION_VIEW intent.
 */
package com.nortevia.app.common;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lee.android.common.utils.SpUtils;

public class UpdateComleteReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		long downloadId = SpUtils.getLong(context, "updateDownloadId");
		if(completeDownloadId==downloadId) {
			DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			
			Intent install = new Intent(Intent.ACTION_VIEW);
			Uri downloadFileUri = dManager.getUriForDownloadedFile(downloadId);
			install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
			// This flag is required because the activity is started from a receiver context, not
			// from an activity.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(install);
		}
	}
}
