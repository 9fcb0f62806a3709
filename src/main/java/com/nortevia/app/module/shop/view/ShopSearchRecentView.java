/*
 * Shows recently stored search terms as a plain list. refreshData reads a JSON array stored
 * through SpUtils under a fixed key and hands it to the inner adapter, which builds each row in
 * code as a gray TextView inside a LinearLayout. Construction loads the list once; callers run
 * refreshData again after the stored array changes.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.nortevia.app.R;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.SpUtils;

public class ShopSearchRecentView extends ListView {

	private MyAdapter myAdapter;

	public ShopSearchRecentView(Context context) {
		super(context);

		initView();
	}

	public ShopSearchRecentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	private void initView() {
		myAdapter = new MyAdapter();
		this.setAdapter(myAdapter);

		refreshData();
	}

	public void refreshData() {
		// The stored value is cast to JSONArray, so it must have been saved as an array; getView
		// later reads each element as a String.
		JSONArray list = (JSONArray) SpUtils.getJson(getContext(), "sharestore_search_recent");
		this.myAdapter.setDatas(list);
	}

	private class MyAdapter extends BaseAdapter {

		private JSONArray datas;

		@Override
		public int getCount() {
			// A null array, such as when nothing has been stored yet, shows as an empty list
			// rather than failing.
			int i = datas == null ? 0 : datas.size();
			return i;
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
			ItemHolder holder;
			// Rows are built once and then reused: the holder kept in the view's tag lets a
			// recycled row skip building and only take new text.
			if (convertView == null) {
				LinearLayout itemWrap = new LinearLayout(getContext());
				convertView = itemWrap;
				holder = new ItemHolder();
				convertView.setTag(holder);

				holder.textView = new TextView(getContext());
				holder.textView.setTextColor(getResources().getColor(R.color.theme_font_gray));
				holder.textView.setTextSize(14f);
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				// 8dp converted to pixels, then used as the margin on all four sides of the text.
				int padding = DisplayUtils.dip2px(getContext(), 8f);
				layout.setMargins(padding, padding, padding, padding);
				itemWrap.addView(holder.textView, layout);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			String itemData = (String) getItem(position);
			holder.textView.setText(itemData);

			return convertView;
		}

		public void setDatas(JSONArray datas) {
			this.datas = datas;
			// Notifying makes the ListView call getCount and getView again against the new array.
			this.notifyDataSetChanged();
		}

	}

	private class ItemHolder {
		private TextView textView;
	}
}
