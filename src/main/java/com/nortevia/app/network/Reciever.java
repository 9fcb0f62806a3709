/*
 * Base for parsed replies. fromJson reads the common success and msg keys from the reply text, and
 * setters fill the other fields.
 */
package com.nortevia.app.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求接收信息，具体的接收者继承此类并解析各自的数据
 *
 */
public class Reciever {

	public boolean isSucc;	//是否成功
	private String exception;	//异常信息
	private String message;	//提示信息
	private int statusCode;	//http状态码

	/**
	 * 解析返回的json：{"success":..,"msg":..}
	 */
	public void fromJson(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);
		// optBoolean and optString fall back to the current value, so a key missing from the reply
		// keeps the earlier value. Invalid JSON throws JSONException before any field changes.
		isSucc = jo.optBoolean("success", isSucc);
		message = jo.optString("msg", message);
	}

	public boolean isSucc() {
		return isSucc;
	}
	public void setSucc(boolean isSucc) {
		this.isSucc = isSucc;
	}
	public String getException() {
		return exception;
	}
	public void setException(String exception) {
		this.exception = exception;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
