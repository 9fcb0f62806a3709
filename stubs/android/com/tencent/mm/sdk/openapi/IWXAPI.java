/*
 * Stand-in for the WeChat SDK, which no registry serves: the app's link to WeChat (see
 * LocalWXAPI, the only one here).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** Hands a request or answer carried by the intent to the handler; false if it carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	/** Sends a request to WeChat; false when it could not be sent. */
	boolean sendReq(BaseReq req);
}
