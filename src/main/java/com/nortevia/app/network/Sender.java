/*
 * Plain holder for a request's address and method, plus a public flag saying whether the request
 * uploads a file.
 */
package com.nortevia.app.network;

/**
 * 请求发送信息
 *
 */
public class Sender {

	private String url;	//请求地址
	private String method;	//请求方式：GET、POST
	public boolean isUploadFile;	//是否上传文件

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
}
