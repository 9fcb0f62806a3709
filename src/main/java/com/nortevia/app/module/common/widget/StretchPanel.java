package com.nortevia.app.module.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** 类描述：可展开、收起的面板
 * 
 * The first child is always shown. The children after it are the stretch view: hidden while the
 * panel is closed, shown once it is opened. A panel starts closed.
 */
public class StretchPanel extends LinearLayout {

	private boolean opened = false;

	public StretchPanel(Context context) {
		super(context);
	}

	public StretchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setStretchVisibility(View.GONE);
	}

	/**
	 * 面板是否已展开
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * 展开面板
	 */
	public void openStretchView() {
		opened = true;
		setStretchVisibility(View.VISIBLE);
	}

	/**
	 * 收起面板
	 */
	public void closeStretchView() {
		opened = false;
		setStretchVisibility(View.GONE);
	}

	private void setStretchVisibility(int visibility) {
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(visibility);
		}
	}
}
