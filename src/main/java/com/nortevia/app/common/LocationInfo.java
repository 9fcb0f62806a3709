package com.nortevia.app.common;

/**
 * 坐标信息
 *
 */
public class LocationInfo {

	private Double latitude;	//纬度
	private Double longitude;	//经度
	private float direct;	//方向
	private String poi;	//周边信息
	private String cityName;	//城市名称
	private String cityCode;	//城市编码
	private String address;	//详细地址
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public float getDirect() {
		return direct;
	}
	public void setDirect(float direct) {
		this.direct = direct;
	}
	public String getPoi() {
		return poi;
	}
	public void setPoi(String poi) {
		this.poi = poi;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
}
