/*
 * Bundles the NetworkImageView to fill with its image URL, plus resource ids for the placeholder
 * and error images and an auto-height flag, for whatever code loads the image.
 */
package com.lee.android.common.http;

import com.android.volley.toolbox.NetworkImageView;

public class ImageReq extends HttpReq {

	/**
	 * Both ids stay 0 until set, since int fields default to zero.
	 */
	private int noImgResId;
	private int errorImgResId;
	
	private boolean autoHeight = false;
	
	private NetworkImageView view;
	
	
	public ImageReq(NetworkImageView view, String url) {
		super(url);
		this.view = view;
	}
	
	public NetworkImageView getView() {
		return view;
	}

	public int getNoImgResId() {
		return noImgResId;
	}

	public void setNoImgResId(int noImgResId) {
		this.noImgResId = noImgResId;
	}

	public int getErrorImgResId() {
		return errorImgResId;
	}

	public void setErrorImgResId(int errorImgResId) {
		this.errorImgResId = errorImgResId;
	}

	public boolean isAutoHeight() {
		return autoHeight;
	}

	public void setAutoHeight(boolean autoHeight) {
		this.autoHeight = autoHeight;
	}

}
