/*
 * Receives callbacks from the Frontia push service. On a successful bind it posts the push
 * identifiers, together with the app's client id, IMEI and business app id, to the backend's
 * baiduBind.do endpoint and marks the app as bound through MainApp.setBind. A successful unbind
 * clears that mark. A pass-through message is parsed as JSON and shown as a system notification
 * that opens HomeAct, and a tapped push notification opens HomeAct directly. The tag callbacks
 * only log. Every callback first logs a summary string under TAG, and all of them except onMessage
 * then pass it to updateContent.
 */
package com.nortevia.app.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.HomeAct;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	/** TAG to Log */
	public static final String TAG = "boco";

	/**
	 * 调用 PushManager.startWork() 后的回调函数。
	 * 
	 * @param context 上下文
	 * @param errorCode 错误码。0表示从百度推送服务绑定成功，非0表示绑定失败。您需要进行重新绑定
	 * @param appid 应用id。errorCode非0时为null
	 * @param userId 应用user id。errorCode非0时为null
	 * @param channelId 应用channel id。errorCode非0时为null
	 * @param requestId 向服务端发起的请求id。在追查问题时有用；
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		// The summary is built before errorCode is checked, so a failed bind is still logged with
		// its code.
		String responseString = "onBind errorCode=" + errorCode + " appid=" + appid + " userId=" + userId
				+ " channelId=" + channelId + " requestId=" + requestId;
		Log.d(TAG, responseString);
		// A non-zero code means the bind failed and, per the callback contract above, the ids are
		// null, so neither the report nor the bound flag is touched and a later bind can retry.
		if (errorCode == 0) {
			String clientId = MainApp.getClientId();
			String imei = MainApp.getDeviceInfo().getImei();
			String busiAppId = MainApp.appId;

			// The endpoint path is appended to the base address returned by MainApp.getAppCtx().
			HttpReq req = new HttpReq(MainApp.getAppCtx() + "/SysAction/baiduBind.do");
			Map<String, String> params = new HashMap<>();
			params.put("baiduAppid", appid);
			params.put("baiduUserId", userId);
			params.put("baiduChannelId", channelId);
			params.put("baiduRequestId", requestId);
			params.put("clientId", clientId);
			params.put("imei", imei);
			params.put("appId", busiAppId);
			params.put("client", "nortevia");
			req.setParams(params);
			// The third argument is null and no result is read here, so the bound flag on the next
			// step is set straight after the post call, whatever the server answers.
			HttpUtils.post(context, req, null);

			MainApp.setBind(context, true);
		}
		updateContent(context, responseString);
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context 上下文
	 * @param message 推送的消息
	 * @param customContentString 自定义内容,为空或者json字符串
	 */
	@SuppressLint("NewApi")
	@Override
	public void onMessage(Context context, String message, String customContentString) {
		String messageString = "透传消息 message=\"" + message + "\" customContentString=" + customContentString;
		Log.d(TAG, messageString);

		// A message that is null or not a JSON object makes parsing throw or return null, so the
		// code ends in this catch and no notification appears.
		try {
			JSONObject obj = JSON.parseObject(message);
			// Only the keys "title" and "description" are read; a missing key yields null, and the
			// notification is still built with empty text.
			String title = obj.getString("title");
			String content = obj.getString("description");

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The description is handed to HomeAct under the extra key "notify".
			bundle.putString("notify", content);
			intent.putExtras(bundle);
			intent.setClass(context.getApplicationContext(), HomeAct.class);
			// NEW_TASK is required because the receiver starts the activity from a non-activity
			// context; SINGLE_TOP reuses a HomeAct already at the top instead of stacking another
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, every message reuses one PendingIntent
			// and overwrites its extras with the newest description.
			PendingIntent notify_Intent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher).setTicker(title).setContentTitle(title).setContentText(content).setContentInfo(content)
					.setContentIntent(notify_Intent).setAutoCancel(true).setDefaults(-1);
			Notification notification = builder.build();
			// The fixed id 1 means each new message replaces the previous notification instead of
			// adding another one.
			nm.notify(1, notification);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context 上下文
	 * @param title 推送的通知的标题
	 * @param description 推送的通知的描述
	 * @param customContentString 自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\"" + description + "\" customContent="
				+ customContentString;
		Log.d(TAG, notifyString);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Unlike onMessage, this passes the whole log string, not just the description, under
		// "notify".
		bundle.putString("notify", notifyString);
		intent.putExtras(bundle);
		intent.setClass(context.getApplicationContext(), HomeAct.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The activity is launched from the application context, which works only because of the
		// NEW_TASK flag set above.
		context.getApplicationContext().startActivity(intent);

		if (!TextUtils.isEmpty(customContentString)) {
		}

		updateContent(context, notifyString);
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context 上下文
	 * @param errorCode 错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags 设置成功的tag
	 * @param failTags 设置失败的tag
	 * @param requestId 分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
			String requestId) {
		// Tag results change no state; this callback and the next two only log and forward their
		// summary.
		String responseString = "onSetTags errorCode=" + errorCode + " sucessTags=" + sucessTags + " failTags="
				+ failTags + " requestId=" + requestId;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context 上下文
	 * @param errorCode 错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags 成功删除的tag
	 * @param failTags 删除失败的tag
	 * @param requestId 分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
			String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode + " sucessTags=" + sucessTags + " failTags="
				+ failTags + " requestId=" + requestId;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context 上下文
	 * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
	 * @param tags 当前应用设置的所有tag。
	 * @param requestId 分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags=" + tags;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context 上下文
	 * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId 分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
		Log.d(TAG, responseString);

		// Only a successful unbind clears the bound flag, so after a failed unbind the app still
		// counts as bound.
		if (errorCode == 0) {
			MainApp.setBind(context, false);
		}
		updateContent(context, responseString);
	}

	private void updateContent(Context context, String content) {
	}

}
