/*
 * Stand-in for the WeChat SDK, which no registry serves: WeChat's answer to a request, with the
 * request's type (see BaseReq) and an error code.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	/** The transaction of the request answered. */
	public String transaction;

	public abstract int getType();
}
