package com.nortevia.app.common;

/**
 * 安全信息（登录令牌）
 *
 */
public class SecretInfo {

	private String token;	//登录令牌
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
