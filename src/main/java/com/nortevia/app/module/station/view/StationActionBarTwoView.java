/*
 * Action bar that only sets a fixed title text on MyActionBarView.
 */
package com.nortevia.app.module.station.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nortevia.app.view.MyActionBarView;

public class StationActionBarTwoView extends MyActionBarView {
	public StationActionBarTwoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StationActionBarTwoView(Context context) {
		super(context);
	}

	/**
	 * Adds nothing to the base initialisation.
	 */
	@Override
	protected void init() {
		super.init();
	}

	@Override
	protected void onCustTitleCreate(TextView myTitleView) {
		myTitleView.setText("服务店");
	}

}
