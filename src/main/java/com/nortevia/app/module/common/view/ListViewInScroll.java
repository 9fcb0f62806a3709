package com.nortevia.app.module.common.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lee.android.common.widget.list.NestListView;

/**
 * 放在ScrollView中的列表：不自己滚动，高度展开到全部条目
 * 
 * The same list as the library's NestListView, under the name that the order screens use.
 */
public class ListViewInScroll extends NestListView {

	public ListViewInScroll(Context context) {
		super(context);
	}

	public ListViewInScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
