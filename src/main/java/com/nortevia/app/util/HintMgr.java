/*
 * Keeps two shared-preference flags that record whether the home and mine help hints have been
 * shown, and answers whether each hint should still appear.
 */
package com.nortevia.app.util;

import android.content.Context;

import com.lee.android.common.utils.SpUtils;

public class HintMgr {
	public static final String SHARESTORE_HOMEHELPHINT = "sharestore_homeHelpHint";
	public static final String SHARESTORE_MINEHELPHINT = "sharestore_mineHelpHint";
	private Context context;

	public HintMgr(Context context) {
		this.context = context;
	}

	public boolean isShowHomeHelpHint() {
		// The stored flag is inverted: the hint is shown while the flag reads false, and calling
		// the setter with false makes it appear again.
		return !SpUtils.getBoolean(context, SHARESTORE_HOMEHELPHINT);
	}

	public void setHomeHelpHintShown(boolean shown) {
		SpUtils.putBoolean(context, SHARESTORE_HOMEHELPHINT, shown);
	}

	public boolean isShowMineHelpHint() {
		return !SpUtils.getBoolean(context, SHARESTORE_MINEHELPHINT);
	}

	public void setMineHelpHintShown(boolean shown) {
		SpUtils.putBoolean(context, SHARESTORE_MINEHELPHINT, shown);
	}
}
