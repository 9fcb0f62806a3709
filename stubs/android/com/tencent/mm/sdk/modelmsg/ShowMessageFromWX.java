/*
 * Stand-in for the WeChat SDK, which no registry serves: WeChat's request that the app show a
 * message (type 4).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class ShowMessageFromWX {

	public static class Req extends BaseReq {
		@Override
		public int getType() {
			return 4;
		}
	}
}
