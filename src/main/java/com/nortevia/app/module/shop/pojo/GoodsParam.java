package com.nortevia.app.module.shop.pojo;

/**
 * 商品参数
 * 
 * One name/value line of a goods item's parameters.
 */
public class GoodsParam {

	private String name;	//参数名
	private String value;	//参数值

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
