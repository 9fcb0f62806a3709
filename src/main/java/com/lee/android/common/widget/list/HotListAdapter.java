/*
 * Supplies one centred, single-line TextView per SimpleData item, showing its getText(). setDatas
 * swaps in a new list and refreshes the view, and getCount treats a null list as empty. Each
 * TextView is styled once, when first created, and is then reused through convertView with only
 * its text changed.
 */
package com.lee.android.common.widget.list;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lee.android.common.utils.DisplayUtils;

import java.util.List;

/**
 * 热门项适配器：the children of a pinyin list row as the cells of its grid, one text each.
 */
public class HotListAdapter extends BaseAdapter {

	private Context myContext;

	private List<SimpleData> datas;

	public HotListAdapter(Context context) {
		myContext = context;
	}

	/**
	 * The list is kept by reference, so later changes to it show only after another
	 * notifyDataSetChanged.
	 */
	public void setDatas(List<SimpleData> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this adapter only ever hands out TextViews for reuse.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(myContext);
			int padding = DisplayUtils.dip2px(myContext, 8);
			textView.setPadding(padding, padding, padding, padding);
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setBackgroundColor(0xFFF2F2F2);
			textView.setTextColor(0xFF333333);
			textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
		textView.setText(datas.get(position).getText());
		return textView;
	}

}
