package com.lee.android.common.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 缓存清理：empties the app's cache folders, keeping the folders themselves.
 */
public class DataCleanManager {

	/**
	 * 清除内部缓存 (/data/data/<package>/cache)
	 */
	public static void trimCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	/**
	 * 清除外部缓存 (<sdcard>/Android/data/<package>/cache), when the card is there.
	 */
	public static void trimExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteContents(context.getExternalCacheDir());
		}
	}

	/**
	 * Deletes everything inside dir, sub-folders included. Files that cannot be deleted are left.
	 */
	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteContents(child);
			}
			child.delete();
		}
	}

}
