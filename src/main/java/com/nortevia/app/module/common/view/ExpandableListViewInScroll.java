package com.nortevia.app.module.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 放在ScrollView中的分组列表：不自己滚动，高度展开到全部条目
 */
public class ExpandableListViewInScroll extends ExpandableListView {

	public ExpandableListViewInScroll(Context context) {
		super(context);
	}

	public ExpandableListViewInScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest AT_MOST height lets the list measure every row, so the enclosing ScrollView
		// does the scrolling.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
