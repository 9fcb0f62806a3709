package com.lee.android.common.http;

import android.content.Context;

import java.util.Map;

/**
 * 可以通过该类封装 http/https 数据请求的请求数据
 * 
 * The url, params and options of one request, read by HttpUtils when it queues the request. The
 * params map is kept as given, so the hooks of HttpUtils can add to it.
 */
public class HttpReq {

	private String url;

	private Map<String, String> params;

	/**
	 * Message code given back to the caller's Handler with the result.
	 */
	private int what;

	/**
	 * Off unless setShowMask(true) is called, so a request sent from a context that cannot hold a
	 * dialog (application, receiver) shows none.
	 */
	private boolean showMask = false;

	/**
	 * Volley's own default: responses may be cached.
	 */
	private boolean shouldCache = true;

	/**
	 * Set by HttpUtils to the context the request was sent from; the mask is shown on it.
	 */
	private Context maskContext;

	private String maskText;

	/**
	 * 0 means the default timeout of HttpUtils.
	 */
	private int timeout;

	/**
	 * -1 means the default retry count of HttpUtils.
	 */
	private int retries = -1;

	/**
	 * 0 means the default backoff multiplier of HttpUtils.
	 */
	private float backoff;

	/**
	 * null means HttpUtils tags the request with a random id.
	 */
	private String tag;

	/**
	 * null means the url is sent as it is.
	 */
	private String host;

	public HttpReq(String url) {
		this.url = url;
	}

	public HttpReq(String url, Map<String, String> params) {
		this.url = url;
		this.params = params;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public int getWhat() {
		return what;
	}

	public void setWhat(int what) {
		this.what = what;
	}

	public boolean isShowMask() {
		return showMask;
	}

	public void setShowMask(boolean showMask) {
		this.showMask = showMask;
	}

	public boolean isShouldCache() {
		return shouldCache;
	}

	public void setShouldCache(boolean shouldCache) {
		this.shouldCache = shouldCache;
	}

	public Context getMaskContext() {
		return maskContext;
	}

	public void setMaskContext(Context maskContext) {
		this.maskContext = maskContext;
	}

	public void setMaskText(String maskText) {
		this.maskText = maskText;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getRetries() {
		return retries;
	}

	public float getBackoff() {
		return backoff;
	}

	public String getTag() {
		return tag;
	}

	public String getHost() {
		return host;
	}

}
