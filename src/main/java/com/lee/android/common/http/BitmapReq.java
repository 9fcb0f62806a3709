/*
 * Carries an HttpReq's URL and optional string parameters together with a list of BitmapEntity
 * images for one upload request.
 */
package com.lee.android.common.http;

import java.util.List;
import java.util.Map;

/**
 * 可以通过该类封装 http/https 数据请求中包含文件上传的请求数据
 * 
 */
public class BitmapReq extends HttpReq {

	/**
	 * Holds the caller's list by reference from either constructor or the setter, and stays null
	 * only if null is passed in.
	 */
	private List<BitmapEntity> bitmapList = null;
	
	public BitmapReq(String url, List<BitmapEntity> bitmapList) {
		super(url);
		this.bitmapList = bitmapList;
	}

	public BitmapReq(String url, Map<String, String> params, List<BitmapEntity> bitmapList) {
		super(url, params);
		this.bitmapList = bitmapList;
	}

	public List<BitmapEntity> getBitmapList() {
		return bitmapList;
	}

	public void setBitmapList(List<BitmapEntity> bitmapList) {
		this.bitmapList = bitmapList;
	}

	
}
