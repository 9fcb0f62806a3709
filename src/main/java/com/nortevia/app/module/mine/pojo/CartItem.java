/*
 * Groups cart entries under one car and one service station, with a selection flag for the group
 * and one for its station. Entries go in through addCart, which creates the list on first use, so
 * getCartList returns null until an entry is added or a list is set.
 */
package com.nortevia.app.module.mine.pojo;

import com.nortevia.app.common.CarInfo;
import com.nortevia.app.module.station.pojo.StationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车单项
 * 
 * 
 */
public class CartItem {
	
	private List<CartInfo> cartList; // 购物车项列表
	private CarInfo car;
	private StationInfo station;
	private boolean isCheckedStation = false;//是否选中门店，未设置门店时视为未选中
	
	
	
	private boolean isChecked = false;//是否选中
	/**
	 * 添加购物车项
	 * @param cart
	 */
	public void addCart(CartInfo cart) {
		if (cartList == null) {
			cartList = new ArrayList<CartInfo>();
		}
		cartList.add(cart);
	}

	// getter & setter 

	public CarInfo getCar() {
		return car;
	}

	public void setCar(CarInfo car) {
		this.car = car;
	}

	public List<CartInfo> getCartList() {
		return cartList;
	}

	public void setCartList(List<CartInfo> cartList) {
		this.cartList = cartList;
	}

	public StationInfo getStation() {
		return station;
	}

	public void setStation(StationInfo station) {
		this.station = station;
	}

	public boolean isCheckedStation() {
		// The stored flag is reported only while a station is set; with no station this returns
		// false even after setCheckedStation(true).
		return getStation()==null?false:isCheckedStation;
	}

	public void setCheckedStation(boolean isCheckedStation) {
		this.isCheckedStation = isCheckedStation;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

}
