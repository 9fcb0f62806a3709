/*
 * Holds one goods entry as a plain bean: its identity, names, current and market prices, sales
 * figure and picture, plus the linked service item and a purchase-limit code. Each field has a
 * getter and setter with no checks, so unset fields read as null, 0 or false.
 */
package com.nortevia.app.module.home.pojo;

/**
 * 商品信息
 *
 */
public class GoodsInfo {

	private String goodsId;	//商品id
	private String name;	//商品名称
	/**
	 * The prices are doubles while the service cost is a float, so moving a value between them
	 * keeps only float precision.
	 */
	private double price;	//价格
	private double origPrice;	//市场价
	/**
	 * The sales figure is kept as text, not a number, so it is stored exactly as received.
	 */
	private String saleNum;	//销量（购买数量）
	private String image;	//商品图片
	private String itemName;	//项目名称
	/**
	 * An int, unlike goodsId, which is a String.
	 */
	private int serviceItemId;	//服务项目id
	private String serviceItemName;	//服务项目名称
	private float serviceItemCost;	//服务项目费用
	private String maxNumCode;	//限购编码
	/**
	 * Being a boolean, it is read through isUnitPrice rather than getUnitPrice, which follows the
	 * JavaBeans naming for booleans.
	 */
	private boolean unitPrice;	//是否单价
	public String getGoodsId() {
		return goodsId;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public double getOrigPrice() {
		return origPrice;
	}
	public void setOrigPrice(double origPrice) {
		this.origPrice = origPrice;
	}
	public String getSaleNum() {
		return saleNum;
	}
	public void setSaleNum(String saleNum) {
		this.saleNum = saleNum;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public int getServiceItemId() {
		return serviceItemId;
	}
	public void setServiceItemId(int serviceItemId) {
		this.serviceItemId = serviceItemId;
	}
	public String getServiceItemName() {
		return serviceItemName;
	}
	public void setServiceItemName(String serviceItemName) {
		this.serviceItemName = serviceItemName;
	}
	public float getServiceItemCost() {
		return serviceItemCost;
	}
	public void setServiceItemCost(float serviceItemCost) {
		this.serviceItemCost = serviceItemCost;
	}
	public String getMaxNumCode() {
		return maxNumCode;
	}
	public void setMaxNumCode(String maxNumCode) {
		this.maxNumCode = maxNumCode;
	}
	public boolean isUnitPrice() {
		return unitPrice;
	}
	public void setUnitPrice(boolean unitPrice) {
		this.unitPrice = unitPrice;
	}
}
