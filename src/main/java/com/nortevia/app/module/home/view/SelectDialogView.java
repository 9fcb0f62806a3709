/*
 * A two-button prompt: it inflates its layout directly into this frame, routes clicks on the left
 * and right labels to callbacks set by the caller, and exposes setters for the title and button
 * labels.
 */
package com.nortevia.app.module.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

public class SelectDialogView extends FrameLayout implements View.OnClickListener {

	private TextView title, leftView, rightView;
	private ICallback leftCallback, rightCallback;

	public SelectDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SelectDialogView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// Attaching to this view lets the findViewById calls below search the inflated children.
		LayoutInflater.from(getContext()).inflate(
				R.layout.select_car_dialog, this, true);
		title = (TextView) findViewById(R.id.dialog_text);
		leftView = (TextView) findViewById(R.id.dialog_left_text);
		leftView.setOnClickListener(this);
		rightView = (TextView) findViewById(R.id.dialog_right_text);
		rightView.setOnClickListener(this);
	}

	/**
	 * Dispatches by view identity; a tap on a button whose callback is unset does nothing, and
	 * callbacks receive null as their argument.
	 */
	@Override
	public void onClick(View view) {
		if (view == leftView) {
			if (leftCallback != null) {
				leftCallback.onCallback(null);
			}
		} else if (view == rightView) {
			if (rightCallback != null) {
				rightCallback.onCallback(null);
			}
		}
	}

	public void setLeftCallBack(ICallback leftCallback) {
		this.leftCallback = leftCallback;
	}

	public void setRightCallBack(ICallback rightCallback) {
		this.rightCallback = rightCallback;
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setLeftText(String left) {
		leftView.setText(left);
	}

	public void setRightText(String right) {
		rightView.setText(right);
	}

}
