package com.lee.android.common.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is as tall as all its cells, for a grid inside a list row or a ScrollView: it
 * does not scroll itself.
 */
public class NestGridView extends GridView {

	public NestGridView(Context context) {
		super(context);
	}

	public NestGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size a spec can hold, so the grid measures every cell.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
