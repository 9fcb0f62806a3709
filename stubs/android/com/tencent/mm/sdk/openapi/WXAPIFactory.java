/*
 * Stand-in for the WeChat SDK, which no registry serves: makes the app's IWXAPI, a LocalWXAPI.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new LocalWXAPI(appId);
	}
}
