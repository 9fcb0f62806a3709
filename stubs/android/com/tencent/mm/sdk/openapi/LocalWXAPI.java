/*
 * Stand-in for the WeChat SDK, which no registry serves. WeChat is not installed here: nothing is
 * sent (sendReq returns false), so nothing is shared and no payment is ever made (unpaid). It keeps
 * what it was asked in static fields that a run can read.
 * handleIntent reads a reply or request from the intent's extras, so that a run can show
 * WXEntryActivity or WXPayEntryActivity what WeChat would answer:
 * - EXTRA_RESP_TYPE (int, a BaseReq type) with EXTRA_RESP_ERRCODE (int), EXTRA_RESP_ERRSTR and
 *   EXTRA_RESP_TRANSACTION: a BaseResp given to onResp;
 * - else EXTRA_REQ_TYPE (int; 4 gives a ShowMessageFromWX.Req): a BaseReq given to onReq.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;

public class LocalWXAPI implements IWXAPI {
	public static final String EXTRA_RESP_TYPE = "wx_resp_type";
	public static final String EXTRA_RESP_ERRCODE = "wx_resp_errcode";
	public static final String EXTRA_RESP_ERRSTR = "wx_resp_errstr";
	public static final String EXTRA_RESP_TRANSACTION = "wx_resp_transaction";
	public static final String EXTRA_REQ_TYPE = "wx_req_type";

	/** The app id of the last registerApp, null before. */
	public static String registeredAppId;
	/** The last request given to sendReq, null before. */
	public static BaseReq lastReq;
	/** How many requests were given to sendReq. */
	public static int sendCount;

	private final String appId;

	LocalWXAPI(String appId) {
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		registeredAppId = appId;
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		lastReq = req;
		sendCount++;
		return false;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || handler == null) {
			return false;
		}
		if (intent.hasExtra(EXTRA_RESP_TYPE)) {
			BaseResp resp = new IntentResp(intent.getIntExtra(EXTRA_RESP_TYPE, 0));
			resp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, 0);
			resp.errStr = intent.getStringExtra(EXTRA_RESP_ERRSTR);
			resp.transaction = intent.getStringExtra(EXTRA_RESP_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
		if (intent.hasExtra(EXTRA_REQ_TYPE)) {
			int type = intent.getIntExtra(EXTRA_REQ_TYPE, 0);
			handler.onReq(type == 4 ? new ShowMessageFromWX.Req() : new IntentReq(type));
			return true;
		}
		return false;
	}

	private static class IntentResp extends BaseResp {
		private final int type;

		IntentResp(int type) {
			this.type = type;
		}

		@Override
		public int getType() {
			return type;
		}
	}

	private static class IntentReq extends BaseReq {
		private final int type;

		IntentReq(int type) {
			this.type = type;
		}

		@Override
		public int getType() {
			return type;
		}
	}
}
