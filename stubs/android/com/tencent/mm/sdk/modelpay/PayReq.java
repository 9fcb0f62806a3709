/*
 * Stand-in for the WeChat SDK, which no registry serves: a request that WeChat pay an order
 * (type 5). Here WeChat is not installed, so LocalWXAPI.sendReq never sends it: the order stays
 * unpaid.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	/** Data of the app, given back with the answer (here the order id). */
	public String extData;

	@Override
	public int getType() {
		return 5;
	}
}
