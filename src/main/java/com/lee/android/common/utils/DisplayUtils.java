package com.lee.android.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具
 */
public class DisplayUtils {

	/**
	 * The screen size in pixels: {width, height}.
	 */
	public static int[] getSizePx(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * The screen size in dip: {width, height}, e.g. 720x1280 px at density 2 gives {360, 640}.
	 */
	public static int[] getSizeDip(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { (int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density) };
	}

	/**
	 * dip to pixels, rounded, e.g. 6 dip at density 1.5 gives 9 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * density + 0.5f);
	}

}
