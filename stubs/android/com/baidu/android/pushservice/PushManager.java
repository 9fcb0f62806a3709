/*
 * Stand-in for the Baidu push SDK, which no registry serves. There is no push service here:
 * startWork binds at once and answers the app's own receiver (a FrontiaPushMessageReceiver) with
 * an ACTION_RECEIVE broadcast of method METHOD_BIND, errorCode 0 and app, user, channel and request
 * ids made up once for this process. A run can then send the receiver ACTION_MESSAGE or
 * ACTION_NOTIFICATION_CLICK broadcasts as a push would.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PushManager {
	/** Builders by id, as set with setNotificationBuilder. */
	public static final Map<Integer, CustomPushNotificationBuilder> builders = new HashMap<Integer, CustomPushNotificationBuilder>();
	/** The api key of the last startWork, null before. */
	public static String apiKey;
	public static boolean lbsEnabled;

	private static String appId, userId, channelId;

	/** loginValue is the api key when loginType is 0. */
	public static void startWork(Context context, int loginType, String loginValue) {
		apiKey = loginValue;
		if (userId == null) {
			Random random = new Random();
			appId = digits(random, 7);
			userId = digits(random, 18);
			channelId = digits(random, 19);
		}
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_METHOD, FrontiaPushMessageReceiver.METHOD_BIND);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_APP_ID, appId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_USER_ID, userId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_REQUEST_ID, digits(new Random(), 10));
		context.sendBroadcast(intent);
	}

	public static void enableLbs(Context context) {
		lbsEnabled = true;
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
		builders.put(id, builder);
	}

	private static String digits(Random random, int n) {
		StringBuilder sb = new StringBuilder();
		sb.append(1 + random.nextInt(9));
		while (sb.length() < n) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
