/*
 * Adds a back control to the custom action bar. When the base class calls the left-area hook, this
 * class inflates a return layout into that container and sends its clicks to onReturnClick, which
 * finishes the activity unless a subclass overrides it.
 */
package com.nortevia.app.activity;

import android.view.View;
import android.widget.LinearLayout;

import com.nortevia.app.R;

/**
 * 返回键的BaseAction Bar
 */
public class BaseActionBarReturnAct extends BaseActionBarAct {
	private View actionBarLeftView;

	@Override
	protected void onCustLeftViewCreate(LinearLayout parentLayout) {
		super.onCustLeftViewCreate(parentLayout);
		// The guard keeps the return view from being added twice if the hook runs again.
		if (this.actionBarLeftView == null) {
			this.actionBarLeftView = this.myInflater.inflate(
					R.layout.com_actionbar_return, null);
			this.actionBarLeftView.setClickable(true);
			this.actionBarLeftView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseActionBarReturnAct.this.onReturnClick(v);
				}
			});
			// The width wraps the content and the height matches the parent, so the control is as
			// tall as the bar.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			parentLayout.addView(this.actionBarLeftView, layout);
		}
	}

	/**
	 * 返回键的click事件方法
	 * 
	 * @param v
	 */
	public void onReturnClick(View v) {
		this.finish();
	}

}
