/*
 * Stand-in for the WeChat SDK, which no registry serves: a message to share, around its media
 * object (e.g. a WXWebpageObject).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** What a message carries. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	/** The thumbnail, as picture file bytes. */
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
