/*
 * A FrameLayout whose two constructors only pass context and attributes to the superclass, adding
 * no behaviour.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaintainPkgNavView extends FrameLayout {

	public MaintainPkgNavView(Context context) {
		super(context);
	}
	
	public MaintainPkgNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
