/*
 * Holds one cart row as plain data: the record id, a count, the goods, and a checked flag that
 * starts false.
 */
package com.nortevia.app.module.mine.pojo;

import com.nortevia.app.module.home.pojo.GoodsInfo;

/**
 * 购物车项（一件商品及其数量）
 * 
 * 
 */
public class CartInfo {

	private String cuid; // 购物车记录ID（REC_ID）
	/**
	 * Plain int with no range check here; setNum stores whatever it is given.
	 */
	private int num; // 商品数量
	private GoodsInfo goods; // 商品
	
	/**
	 * Every new row starts unchecked; only setChecked changes it.
	 */
	private boolean isChecked = false;//是否选中

	// getter & setter 

	public String getCuid() {
		return cuid;
	}

	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public GoodsInfo getGoods() {
		return goods;
	}

	public void setGoods(GoodsInfo goods) {
		this.goods = goods;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

}
