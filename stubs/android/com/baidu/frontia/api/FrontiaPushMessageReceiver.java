/*
 * Stand-in for the Baidu Frontia push SDK, which no registry serves: the receiver that an app
 * extends to hear from the push service. It takes the broadcasts below (the app's manifest
 * registers it for these actions) and hands their extras to the matching method:
 * - ACTION_MESSAGE: onMessage(message, custom_content);
 * - ACTION_NOTIFICATION_CLICK: onNotificationClicked(title, description, custom_content);
 * - ACTION_RECEIVE: the answer to a call of the app, by its "method" extra: METHOD_BIND
 *   (error_code, app_id, user_id, channel_id, request_id), METHOD_UNBIND (error_code, request_id),
 *   METHOD_SET_TAGS and METHOD_DEL_TAGS (error_code, success_tags, fail_tags, request_id),
 *   METHOD_LIST_TAGS (error_code, tags, request_id); the tag lists are string array lists.
 * PushManager.startWork answers with a METHOD_BIND broadcast.
 */
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	public static final String EXTRA_METHOD = "method";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_SUCCESS_TAGS = "success_tags";
	public static final String EXTRA_FAIL_TAGS = "fail_tags";
	public static final String EXTRA_TAGS = "tags";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";

	public static final String METHOD_BIND = "bind";
	public static final String METHOD_UNBIND = "unbind";
	public static final String METHOD_SET_TAGS = "set_tags";
	public static final String METHOD_DEL_TAGS = "del_tags";
	public static final String METHOD_LIST_TAGS = "list_tags";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra(EXTRA_METHOD);
			int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
			if (METHOD_BIND.equals(method)) {
				onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID),
						intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
			} else if (METHOD_UNBIND.equals(method)) {
				onUnbind(context, errorCode, requestId);
			} else if (METHOD_SET_TAGS.equals(method)) {
				onSetTags(context, errorCode, tags(intent, EXTRA_SUCCESS_TAGS), tags(intent, EXTRA_FAIL_TAGS), requestId);
			} else if (METHOD_DEL_TAGS.equals(method)) {
				onDelTags(context, errorCode, tags(intent, EXTRA_SUCCESS_TAGS), tags(intent, EXTRA_FAIL_TAGS), requestId);
			} else if (METHOD_LIST_TAGS.equals(method)) {
				onListTags(context, errorCode, tags(intent, EXTRA_TAGS), requestId);
			}
		}
	}

	private static List<String> tags(Intent intent, String key) {
		List<String> tags = intent.getStringArrayListExtra(key);
		return tags != null ? tags : new ArrayList<String>();
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);
}
