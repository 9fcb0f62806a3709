/*
 * Stand-in for the WeChat SDK, which no registry serves: a web page link to share.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
