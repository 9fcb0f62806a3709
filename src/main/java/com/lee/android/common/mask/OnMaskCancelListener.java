/*
 * Callback that MaskHelper's dialog runs with its Context when the Back key dismisses it.
 */
package com.lee.android.common.mask;

import android.content.Context;

public interface OnMaskCancelListener {
	
	public void cancel(Context context);
}
