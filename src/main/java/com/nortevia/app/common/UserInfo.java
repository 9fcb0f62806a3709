package com.nortevia.app.common;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 用户信息
 *
 */
public class UserInfo {

	private String userId;	//用户id
	private String userName;	//用户名
	private String loginName;	//登录名
	@JSONField(serialize = false)	//密码不写入本地存储
	private String password;	//密码
	private String cityId;	//所在城市id
	private String cityName;	//所在城市
	private String orgId;	//所属机构id
	private String orgName;	//所属机构
	private String email;	//邮箱
	private String mobilephone;	//手机号码
	private String headPic;	//头像
	private String nickname;	//昵称
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getCityId() {
		return cityId;
	}
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getMobilephone() {
		return mobilephone;
	}
	public void setMobilephone(String mobilephone) {
		this.mobilephone = mobilephone;
	}
	public String getHeadPic() {
		return headPic;
	}
	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * 同一用户（userId相同）视为相等，用户历史中每个用户只保留一条
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserInfo)) {
			return false;
		}
		String otherId = ((UserInfo) o).userId;
		return userId == null ? otherId == null : userId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return userId == null ? 0 : userId.hashCode();
	}
}
