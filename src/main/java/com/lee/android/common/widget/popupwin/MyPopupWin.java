package com.lee.android.common.widget.popupwin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lee.android.common.R;

/**
 * 弹出窗口：a PopupWindow with the ways the app shows its pop-ups: over the whole window, over the
 * part of the window above an anchor, and sliding up from the bottom.
 * <p>
 * It is focusable and closes on Back and on a touch outside, unless setFocusable(false) is called
 * (then the window below keeps its touches and keys, see setFocusable).
 */
public class MyPopupWin extends PopupWindow {

	/**
	 * The content is given later with setContentView; subclasses replace it before.
	 */
	public MyPopupWin(Context context) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// A background is needed for Back and outside touches to reach the window.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * A focusable window also closes on a touch outside. One that is not leaves the touches
	 * outside to the window below and stays open until dismiss is called.
	 */
	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		setOutsideTouchable(focusable);
	}

	/**
	 * Over the whole window of parent, with no animation.
	 */
	public void showFull(View parent) {
		setAnimationStyle(0);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		showAtLocation(parent, Gravity.LEFT | Gravity.TOP, 0, 0);
	}

	/**
	 * The full width of the window, with its bottom on the top of anchor, so anchor stays
	 * visible below.
	 * 
	 * @param height the height in pixels; -1 (MATCH_PARENT) fills all the space from the top of
	 *            the window to anchor
	 */
	public void showFullUpAnchor(View anchor, int height) {
		setAnimationStyle(0);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect frame = new Rect();
		anchor.getWindowVisibleDisplayFrame(frame);
		int space = Math.max(0, location[1] - frame.top);
		int h = height < 0 ? space : Math.min(height, space);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(h);
		showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, location[1] - h);
	}

	/**
	 * Below anchor, at the width of the window and the height of the content, sliding up into
	 * place.
	 */
	public void showWithSlideInUp(View anchor) {
		setAnimationStyle(R.style.common_widget_PopupWin_SlideInUp);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		showAsDropDown(anchor);
	}

	/**
	 * Over the whole window of parent, sliding up from the bottom.
	 */
	public void showFullWithSlideInUp(View parent) {
		setAnimationStyle(R.style.common_widget_PopupWin_SlideInUp);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		showAtLocation(parent, Gravity.LEFT | Gravity.TOP, 0, 0);
	}

}
