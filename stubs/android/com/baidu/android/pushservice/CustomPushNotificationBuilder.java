/*
 * Stand-in for the Baidu push SDK, which no registry serves: how the push service would lay out
 * the notifications it shows. The stand-in shows none; it keeps what it is given.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class CustomPushNotificationBuilder {
	private final int layoutId;
	private final int iconId;
	private final int titleId;
	private final int textId;
	private int notificationFlags;
	private int notificationDefaults;
	private int statusbarIcon;
	private int layoutDrawable;

	/** The notification layout, and the ids of its icon, title and text views. */
	public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId, int textId) {
		this.layoutId = layoutId;
		this.iconId = iconId;
		this.titleId = titleId;
		this.textId = textId;
	}

	public void setNotificationFlags(int flags) {
		notificationFlags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		notificationDefaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		statusbarIcon = icon;
	}

	public void setLayoutDrawable(int drawable) {
		layoutDrawable = drawable;
	}
}
