/*
 * Lists selected services with their name and price, and can total their cost. setDatas replaces
 * the rows and redraws the list. Both getTotalCost and each row treat a missing or zero "num" as
 * 1, so each row costs price times num.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;

import java.text.DecimalFormat;
import java.util.List;

public class ServiceItemListView extends ListView {

	public ServiceItemListView(Context context) {
		super(context);
		initView();
	}

	public ServiceItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private MyAdapter myAdapter;

	private void initView() {
		myAdapter = new MyAdapter();
		setAdapter(myAdapter);
	}

	public void setDatas(List<JSONObject> datas) {
		myAdapter.datas = datas;
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Sums num × price over all rows. For example, a row with num 0 and price 12.5 adds 12.5, and
	 * a row with num 3 and price 10 adds 30, giving 42.5.
	 */
	public float getTotalCost() {
		float cost = 0;
		int count = myAdapter.getCount();
		for (int i = 0; i < count; i++) {
			JSONObject data = (JSONObject) myAdapter.getItem(i);
			int num = data.getIntValue("num");
			num = num == 0 ? 1 : num;
			float price = data.getFloatValue("price");
			cost += num * price;
		}
		return cost;
	}

	private class MyAdapter extends BaseAdapter {

		private List<JSONObject> datas;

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
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater
						.from(getContext())
						.inflate(R.layout.shop_selfhelp_view_sellist_item, null);
				convertView.setTag(holder);

				holder.nameView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_view_sellist_item_name);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_view_sellist_item_price);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			JSONObject data = (JSONObject) getItem(position);
			holder.nameView.setText(data.getString("name"));

			// With num above 1 the row shows the unit price, the count and the product, e.g.
			// "￥10.00×3=￥30.00"; otherwise it shows the price alone. If any conversion throws, the
			// price text falls back to an error message.
			DecimalFormat df = new DecimalFormat("￥0.00");

			try {
				int num = data.getIntValue("num");
				num = num == 0 ? 1 : num;
				float price = data.getFloatValue("price");
				float cost = num * price;

				if (num > 1) {
					holder.priceView.setText(df.format(data.getFloat("price"))
							+ "×" + num + "=" + df.format(cost));
				} else {
					holder.priceView.setText(df.format(price));
				}
			} catch (Exception e) {
				holder.priceView.setText("获取失败！");
			}

			return convertView;
		}
	}

	private class ItemHolder {
		private TextView nameView;
		private TextView priceView;
	}
}
