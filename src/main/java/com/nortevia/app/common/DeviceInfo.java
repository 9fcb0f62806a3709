package com.nortevia.app.common;

/**
 * 设备信息
 *
 */
public class DeviceInfo {

	private String imei;	//手机唯一识别码
	private String imsi;	//sim唯一码
	private int heigthPixles;	//屏幕高（像素）
	private int widthPixles;	//屏幕宽（像素）
	private String model;	//手机型号
	private String release;	//系统版本
	private String sdk;	//SDK版本
	private String manufacturer;	//生产厂商
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getImsi() {
		return imsi;
	}
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	public int getHeigthPixles() {
		return heigthPixles;
	}
	public void setHeigthPixles(int heigthPixles) {
		this.heigthPixles = heigthPixles;
	}
	public int getWidthPixles() {
		return widthPixles;
	}
	public void setWidthPixles(int widthPixles) {
		this.widthPixles = widthPixles;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getRelease() {
		return release;
	}
	public void setRelease(String release) {
		this.release = release;
	}
	public String getSdk() {
		return sdk;
	}
	public void setSdk(String sdk) {
		this.sdk = sdk;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
}
