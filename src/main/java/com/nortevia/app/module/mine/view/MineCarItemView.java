/*
 * Inflates mine_car_item straight into this frame when constructed, so the layout's views become
 * its children.
 */
package com.nortevia.app.module.mine.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.nortevia.app.R;

/**
 * 我的车型列表的一行：车型信息（item_contexnt），点击展开的面板（stretchPanel）中有删除、设为默认
 */
public class MineCarItemView extends FrameLayout {

	public MineCarItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.mine_car_item, this, true);
	}
}
