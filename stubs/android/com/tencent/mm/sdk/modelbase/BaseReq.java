/*
 * Stand-in for the WeChat SDK, which no registry serves: a request between the app and WeChat.
 * getType() tells its kind: 2 send a message, 3 get a message from WeChat, 4 show a message from
 * WeChat, 5 pay, 0 unknown.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** A tag of the request, given back in its answer. */
	public String transaction;

	public abstract int getType();
}
