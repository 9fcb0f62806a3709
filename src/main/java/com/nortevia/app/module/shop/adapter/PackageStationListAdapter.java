/*
 * Renders station rows from a search response: name, address, star rating, a rounded distance, an
 * image and an is_best mark. setDatas takes the same paged form as GoodsSearchListAdapter: start 0
 * replaces the rows and later pages append. getView inflates a new row per call from
 * station_item_bigpic or package_station_item_normal, depending on viewType. triggleViewType flips
 * that choice, and every row takes it on the next redraw.
 */
package com.nortevia.app.module.shop.adapter;

import android.content.Context;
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
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.view.StarView;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PackageStationListAdapter extends BaseAdapter {
	public final static int TYPE_NORMAL = 1;
	public final static int TYPE_BIGPIC = 2;

	private Context myContext;
	private List<JSONObject> datas;
	private int viewType = TYPE_NORMAL;

	/**
	 * Offset of the page most recently loaded; zero makes setDatas clear the list first.
	 */
	private int start;

	public PackageStationListAdapter(Context context) {
		myContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater myInflater = LayoutInflater.from(myContext);

		View view = null;
		if (viewType == TYPE_BIGPIC) {
			view = myInflater.inflate(R.layout.station_item_bigpic, null);
		} else {
			view = myInflater.inflate(R.layout.package_station_item_normal, null);
		}

		ItemHolder holder = new ItemHolder();

		holder.name = (TextView) view.findViewById(R.id.name);
		holder.address = (TextView) view.findViewById(R.id.address);
		holder.distance = (TextView) view.findViewById(R.id.distance);
		holder.img = (NetworkImageView) view.findViewById(R.id.img);
		holder.isBestView = (ImageView) view.findViewById(R.id.mark_isbest);
		holder.rating = (StarView) view.findViewById(R.id.rating);

		JSONObject obj = (JSONObject) getItem(position);

		// getFloatValue gives 0 for a missing rank, so such a row gets a score of 0.
		holder.rating.setScore(obj.getFloatValue("rank"));

		holder.name.setText(obj.getString("label_cn"));
		holder.address.setText(obj.getString("address"));

		String dist = obj.getString("dist");
		if (StringUtils.isNotBlank(dist)) {
			// dist is parsed exactly from its string and rounded half-up to two places, so
			// "3.14159" shows "3.14km" and "2.005" shows "2.01km". A non-numeric value makes the
			// BigDecimal constructor throw NumberFormatException.
			BigDecimal bg = new BigDecimal(dist);
			holder.distance.setText(bg.setScale(2, BigDecimal.ROUND_HALF_UP) + "km");
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			// A blank or missing distance hides the view instead of showing an empty value.
			holder.distance.setVisibility(View.GONE);
		}

		String img = obj.getString("img");
		// A relative image path is joined to the server context with no separator. Blank or
		// absolute http or https values pass through unchanged.
		if (StringUtils.isNotBlank(img) && !img.startsWith("http://") && !img.startsWith("https://")) {
			img = MainApp.getImageServerCtx() + img;
		}

		ImageReq req = new ImageReq(holder.img, img);
		req.setErrorImgResId(R.drawable.ico_no_picture);
		req.setNoImgResId(R.drawable.ico_no_picture);
		ImageUtils.get(myContext, req);

		// Only an is_best value of exactly 1 shows the mark.
		if (obj.getIntValue("is_best") == 1) {
			holder.isBestView.setVisibility(View.VISIBLE);
		} else {
			holder.isBestView.setVisibility(View.GONE);
		}

		return view;
	}

	public void setDatas(JSONObject jo) {
		if (this.datas == null) {
			this.datas = new ArrayList<JSONObject>();
		}

		// Expects jo to hold a "response" object. Without it, response is null and the next read
		// throws.
		JSONObject response = jo.getJSONObject("response");
		response.getIntValue("numFound");
		start = response.getIntValue("start");
		// For example, start 0 replaces the rows, while start 20 appends the next page after the
		// 20 rows already held.
		if (start == 0) {
			this.datas.clear();
		}

		JSONArray docs = response.getJSONArray("docs");
		if (docs != null) {
			for (int i = 0; i < docs.size(); i++) {
				this.datas.add(docs.getJSONObject(i));
			}
		}

		notifyDataSetChanged();
	}

	public void clearDatas() {
		// Clears the same list instance, so a list obtained earlier from getDatas also becomes
		// empty.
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
		// Flips between the two layouts and notifies, so visible rows are rebuilt with the other
		// layout. Returns the type now in effect.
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
		public TextView address;
		public TextView distance;

		public StarView rating;

		public NetworkImageView img;
		public ImageView isBestView;
	}
}
