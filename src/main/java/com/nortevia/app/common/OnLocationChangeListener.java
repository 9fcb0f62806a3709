package com.nortevia.app.common;

public interface OnLocationChangeListener{
	/**
	 * 当改变地理位置信息
	 * @param info 信息
	 */
	public void locationChanged(LocationInfo info);
}
