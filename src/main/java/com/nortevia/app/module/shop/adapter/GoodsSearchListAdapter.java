/*
 * Renders goods rows for search results with lower-case keys and is fed a whole search response
 * instead of a bare array. setDatas reads response.start: a zero start clears the list so the
 * first page replaces earlier results, and any other start appends that page's docs. Whether the
 * item fits the current car is worked out here from car_name against the selected car's cuid, not
 * taken from a precomputed flag. Like GoodsListAdapter, it inflates a fresh row on each call and
 * reads viewType each time, so triggleViewType redraws every row in the other layout.
 */
package com.nortevia.app.module.shop.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class GoodsSearchListAdapter extends BaseAdapter {
	public final static int TYPE_NORMAL = 1;
	public final static int TYPE_BIGPIC = 2;

	private Context myContext;
	private List<JSONObject> datas;
	private int viewType = TYPE_NORMAL;

	/**
	 * Offset of the page most recently loaded, as reported by the response. setDatas uses it to
	 * decide between replacing and appending.
	 */
	private int start;

	public GoodsSearchListAdapter(Context context) {
		myContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater myInflater = LayoutInflater.from(myContext);

		View view = null;
		if (viewType == TYPE_BIGPIC) {
			view = myInflater.inflate(R.layout.shop_goods_item_bigpic, null);
		} else {
			view = myInflater.inflate(R.layout.shop_goods_item_normal, null);
		}

		ItemHolder holder = new ItemHolder();

		holder.name = (TextView) view.findViewById(R.id.shop_goods_item_name);
		holder.price = (TextView) view.findViewById(R.id.shop_goods_item_price);
		holder.marketPrice = (TextView) view.findViewById(R.id.shop_goods_item_marketprice);
		holder.salesnum = (TextView) view.findViewById(R.id.shop_goods_item_salenum);

		holder.img = (NetworkImageView) view.findViewById(R.id.shop_goods_item_img);
		holder.isBestView = (ImageView) view.findViewById(R.id.shop_goods_item_mark_isbest);
		holder.isAbleView = view.findViewById(R.id.shop_goods_item_mark_isable);

		JSONObject obj = (JSONObject) getItem(position);

		// 判断是否不符合本车
		String carName = obj.getString("car_name");
		CarInfo car = MainApp.getCarInfo();

		// Starts false, so any path that finds no match leaves the isAble mark visible.
		boolean canUse = false;

		// car_name decides the not-suitable mark. Empty means not suitable, and "0" means suitable
		// for any car. Otherwise the item is suitable only when a car is selected and its cuid
		// equals one of the comma-separated ids in car_name.
		if (StringUtils.isEmpty(carName)) {
			canUse = false;
		} else {
			if (carName.equals("0")) {
				canUse = true;
			} else {
				// With no car selected, a list of ids can never match, so the mark is shown.
				if (car != null) {
					String cuid = String.valueOf(car.getCuid());
					// For example, with car_name "12, 34" and cuid 34, split gives "12" and " 34",
					// and trim lets the second one match. Empty pieces from repeated commas are
					// not produced by StringUtils.split.
					for (String id : StringUtils.split(carName, ",")) {
						if (id.trim().equals(cuid)) {
							canUse = true;
							break;
						}
					}
				}
			}
		}

		if (canUse) {
			holder.isAbleView.setVisibility(View.GONE);
		} else {
			holder.isAbleView.setVisibility(View.VISIBLE);
		}

		// Keys in search results are lower-case, unlike the upper-case keys read by
		// GoodsListAdapter.
		holder.name.setText(obj.getString("label_cn"));

		Float price = obj.getFloat("shop_price");
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormat df1 = new DecimalFormat("￥0.00");
		holder.price.setText(df.format(price));

		Float marketPrice = obj.getFloat("market_price");
		if (marketPrice != null && marketPrice > 0) {
			holder.marketPrice.setVisibility(View.VISIBLE);
			holder.marketPrice.setText(df1.format(marketPrice));
			holder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		}

		holder.salesnum.setText("已售：" + obj.getString("salesnum") + "件");

		String img = obj.getString("img");
		// The same prefix rule applies: a blank or absolute URL passes through, and a relative
		// path is joined with no separator.
		if (StringUtils.isNotBlank(img) && !img.startsWith("http://") && !img.startsWith("https://")) {
			img = MainApp.getImageServerCtx() + img;
		}

		ImageReq req = new ImageReq(holder.img, img);
		req.setErrorImgResId(R.drawable.ico_no_picture);
		req.setNoImgResId(R.drawable.ico_no_picture);
		ImageUtils.get(myContext, req);

		// Only an is_best value of exactly 1 shows the mark here. Any other value, including 2,
		// hides it.
		if (obj.getIntValue("is_best") == 1) {
			holder.isBestView.setVisibility(View.VISIBLE);
		} else {
			holder.isBestView.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Expects jo to hold a "response" object. Without it, getJSONObject returns null and the next
	 * read throws.
	 */
	public void setDatas(JSONObject jo) {
		if (this.datas == null) {
			this.datas = new ArrayList<JSONObject>();
		}

		JSONObject response = jo.getJSONObject("response");
		response.getIntValue("numFound");
		start = response.getIntValue("start");
		// A start of 0 replaces the list. A start of 20 appends the new docs after the 20 already
		// held.
		if (start == 0) {
			this.datas.clear();
		}

		JSONArray docs = response.getJSONArray("docs");
		// A missing docs array adds nothing, but observers are still notified, so a first page
		// with no docs shows an empty list.
		if (docs != null) {
			for (int i = 0; i < docs.size(); i++) {
				this.datas.add(docs.getJSONObject(i));
			}
		}

		notifyDataSetChanged();
	}

	public void clearDatas() {
		if (this.datas != null) {
			this.datas.clear();
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public List<JSONObject> getDatas() {
		return datas;
	}

	public long getItemId(int position) {
		return position;
	}

	// 切换显示方式
	public int triggleViewType() {
		if (viewType == TYPE_NORMAL) {
			viewType = TYPE_BIGPIC;
		} else {
			viewType = TYPE_NORMAL;
		}

		notifyDataSetChanged();
		return viewType;
	}

	private class ItemHolder {
		public TextView name;
		public TextView price;
		public TextView marketPrice;
		public TextView salesnum;

		public NetworkImageView img;
		public ImageView isBestView;
		public View isAbleView;
	}

}
