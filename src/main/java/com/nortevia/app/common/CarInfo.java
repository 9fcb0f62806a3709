/*
 * Plain data holder for one car model's identity, display labels, images and maintenance
 * intervals, read and written through getters and setters. MainApp stores it as JSON under its car
 * preference key and parses it back from there.
 */
package com.nortevia.app.common;

/**
 * 汽车信息
 * 
 *
 */
public class CarInfo {
	
	private String cuid;	//汽车的唯一标识
	private String labelCn;	//车系
	private String brandName;	//品牌名称
	private String img; //车辆小图
	private String brandImg;	//品牌小图
	private String typeName;	//车型
	private int cylinderCount;	//缸数
	/**
	 * These kilometre and month counts are primitive ints, so a car parsed without them reads as 0
	 * rather than null.
	 */
	private int firstMaintenanceKm;	//首次保养公里
	private int periodMaintenanceKm;	//周期保养公里
	private int periodMaintenanceMonth;	//周期保养月数
	public String getCuid() {
		return cuid;
	}
	public void setCuid(String cuid) {
		this.cuid = cuid;
	}
	public String getLabelCn() {
		return labelCn;
	}
	public void setLabelCn(String labelCn) {
		this.labelCn = labelCn;
	}
	public String getBrandName() {
		return brandName;
	}
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
	public String getBrandImg() {
		return brandImg;
	}
	public void setBrandImg(String brandImg) {
		this.brandImg = brandImg;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public int getCylinderCount() {
		return cylinderCount;
	}
	public void setCylinderCount(int cylinderCount) {
		this.cylinderCount = cylinderCount;
	}
	public int getFirstMaintenanceKm() {
		return firstMaintenanceKm;
	}
	public void setFirstMaintenanceKm(int firstMaintenanceKm) {
		this.firstMaintenanceKm = firstMaintenanceKm;
	}
	public int getPeriodMaintenanceKm() {
		return periodMaintenanceKm;
	}
	public void setPeriodMaintenanceKm(int periodMaintenanceKm) {
		this.periodMaintenanceKm = periodMaintenanceKm;
	}
	public int getPeriodMaintenanceMonth() {
		return periodMaintenanceMonth;
	}
	public void setPeriodMaintenanceMonth(int periodMaintenanceMonth) {
		this.periodMaintenanceMonth = periodMaintenanceMonth;
	}
	/**
	 * Joins brand, type and series with single spaces, so brand A, type B, series C gives "A B C".
	 * A null cuid or the id "0" returns the fixed label 其它 instead and ignores the other fields.
	 */
	public String getCarName(){
		if(cuid == null || cuid.equals("0")){
			return "其它";
		}
		return brandName+" "+typeName+" "+labelCn;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	
}
