/*
 * Backs a list of second-level categories, each row showing only the name through a recycled
 * holder. setDatas builds a new list that starts with a synthetic entry and then notifies the
 * list. Row positions are therefore one more than positions in the caller's list.
 */
package com.nortevia.app.module.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.module.shop.pojo.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for second-level categories. Position 0 is a "全部" entry with catId -999, which stands for
 * all the categories after it.
 */
public class CategoryLv2Adapter extends BaseAdapter {
	public static final int CAT_ID_ALL = -999;

	private Context myContext;
	private List<Category> datas;

	public CategoryLv2Adapter(Context context) {
		this.myContext = context;
	}

	public int getCount() {
		// datas is null until setDatas is first called, so the count is 0 and no row is asked for.
		return datas == null ? 0 : datas.size();
	}

	public Object getItem(int position) {
		// No bounds check; the list only asks for positions below getCount.
		return datas.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so it does not follow a category across setDatas calls.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = LayoutInflater.from(myContext).inflate(R.layout.shop_category_lv2_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.shop_category_lv2_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		Category data = (Category) getItem(position);
		holder.nameView.setText(data.getCatName());

		return convertView;
	}

	/**
	 * A null or empty list leaves the adapter empty, without the "全部" entry.
	 */
	public void setDatas(List<Category> datas) {
		// A new list on each call leaves the caller's list unchanged. For example, three
		// categories give four rows, and row 0 is CAT_ID_ALL.
		List<Category> list = new ArrayList<Category>();
		if (datas != null && !datas.isEmpty()) {
			Category all = new Category();
			all.setCatId(CAT_ID_ALL);
			all.setCatName("全部");
			list.add(all);
			list.addAll(datas);
		}
		this.datas = list;
		// Without this call the list would keep drawing the old rows.
		notifyDataSetChanged();
	}

	private class ItemHolder {
		private TextView nameView;
	}
}
