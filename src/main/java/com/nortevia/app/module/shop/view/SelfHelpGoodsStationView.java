/*
 * A LinearLayout subclass that adds no behavior of its own, giving only the two constructors used
 * for XML inflation and for creation in code.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 自助商超，选择工位、商品的组合控件
 */
public class SelfHelpGoodsStationView extends LinearLayout {

	public SelfHelpGoodsStationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelfHelpGoodsStationView(Context context) {
		super(context);
	}

}
