package com.nortevia.app.module.home.listener;

import com.nortevia.app.common.LocationInfo;

/**
 * 位置选择监听
 */
public interface OnLocationSelectedListener {

	/**
	 * 选择一个城市
	 * 
	 * @param locationInfo
	 *            选中的城市
	 * @return 是否选择成功
	 */
	public boolean select(LocationInfo locationInfo);

}
