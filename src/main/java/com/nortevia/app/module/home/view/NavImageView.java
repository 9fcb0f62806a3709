/*
 * Builds one bottom-bar navigation item: an icon, a title, a message badge and a progress view are
 * inflated from a layout and added as the single child filling this frame. The attribute
 * constructor reads text, icon, colour, background and icon-size values into fields before
 * initView applies them. setActiveStyle later swaps between the normal and active values. A value
 * of -1 in any of these fields means it was not given, and the code skips that setting.
 */
package com.nortevia.app.module.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.lee.android.common.utils.DisplayUtils;

import org.apache.commons.lang3.StringUtils;

public class NavImageView extends FrameLayout {

	protected ImageView iconView;
	protected View progress;
	protected TextView textView, messageView;
	protected RelativeLayout myContentView;

	/**
	 * Resource ids where -1 means absent; the plain constructor leaves every one at -1, so that
	 * item starts with no title and a hidden icon.
	 */
	private int iconId = -1, iconActId = -1, textColor = -1, textActColor = -1,
			bgColor = -1, bgActColor = -1;
	private String text;
	private float imgWidth = -1, imgHeight = -1;

	public ImageView getIconView() {
		return iconView;
	}

	public NavImageView(Context context) {
		super(context);
		initView();
	}

	public NavImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read by index within the styleable, so the indices below must match its
		// declared order.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.home_bottombar_nav);
		text = ta.getString(0);
		iconId = ta.getResourceId(6, -1);
		iconActId = ta.getResourceId(7, -1);
		textColor = ta.getResourceId(1, -1);
		textActColor = ta.getResourceId(2, -1);
		bgColor = ta.getResourceId(3, -1);
		bgActColor = ta.getResourceId(4, -1);
		// Dimensions come back in pixels; the int casts in initView drop the fraction, e.g. 47.6
		// becomes 47.
		imgHeight = ta.getDimension(9, -1);
		imgWidth = ta.getDimension(10, -1);
		ta.recycle();

		initView();
	}

	private void initView() {
		myContentView = (RelativeLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.home_bottombar_nav_item, null);
		iconView = (ImageView) myContentView.findViewById(android.R.id.icon);
		textView = (TextView) myContentView.findViewById(android.R.id.title);
		textView.setPadding(0, 0, 0,
				DisplayUtils.dip2px(getContext(), 2));
		messageView = (TextView) myContentView
				.findViewById(android.R.id.message);
		progress = myContentView.findViewById(android.R.id.progress);

		setText(text);
		if (textColor != -1)
			textView.setTextColor(getResources().getColor(textColor));
		if (bgColor != -1)
			setBackgroundColor(getResources().getColor(bgColor));
		if (imgHeight != -1) {
			iconView.getLayoutParams().height = (int) imgHeight;
		}
		if (imgWidth != -1) {
			iconView.getLayoutParams().width = (int) imgWidth;
		}
		setIcon(iconId);

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(myContentView, layout);
	}

	/**
	 * Changes only the properties that have an active variant; e.g. with textActColor set but
	 * textColor -1, deactivating leaves the current text colour in place.
	 */
	public void setActiveStyle(boolean isActive) {
		if (iconActId != -1) {
			setIcon(isActive ? iconActId : iconId);
		}
		if (textActColor != -1) {
			int i = isActive ? textActColor : textColor;
			if (i != -1)
				textView.setTextColor(getResources().getColor(i));
		}
		if (bgActColor != -1) {
			int i = isActive ? bgActColor : bgColor;
			if (i != -1)
				setBackgroundColor(getResources().getColor(i));
		}
	}

	public void setText(String text) {
		textView.setText(text);
	}

	/**
	 * -1 hides the icon; any other id is shown as the view's background rather than as its image
	 * source.
	 */
	public void setIcon(int resid) {
		if (resid == -1) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setVisibility(View.VISIBLE);
			iconView.setBackgroundResource(resid);
		}
	}

	public TextView getMessageView() {
		return messageView;
	}

	/**
	 * A blank string or "0" hides and clears the badge, so a count of "0" disappears while "3" is
	 * shown.
	 */
	public void setMessage(String text) {
		if (StringUtils.isNotBlank(text) && !text.equals("0")) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(text);
		} else {
			messageView.setVisibility(View.GONE);
			messageView.setText(null);
		}
	}
}
