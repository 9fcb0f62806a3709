/*
 * Renders goods rows from fastjson objects with upper-case keys, in either a compact or a
 * large-image layout chosen by viewType. setDatas replaces or appends a JSONArray's objects,
 * clearDatas empties the list, and triggleViewType flips the layout. Each of these calls
 * notifyDataSetChanged so the list view asks getView again. getView inflates a new row on every
 * call instead of reusing convertView, so a layout switch applies to every row that is redrawn. A
 * row marks IS_BEST goods, shows the isAble mark only when a car is set and IS_ADJUST is not
 * positive, and shows a struck-through market price when that price is positive.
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
import com.nortevia.app.common.MainApp;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GoodsListAdapter extends BaseAdapter {
	/**
	 * Layout codes held in viewType and returned by triggleViewType. Any value other than
	 * TYPE_BIGPIC renders with the normal layout.
	 */
	public final static int TYPE_NORMAL = 1;
	public final static int TYPE_BIGPIC = 2;

	private Context myContext;
	private List<JSONObject> datas;

	private int viewType = TYPE_NORMAL;

	public GoodsListAdapter(Context context) {
		myContext = context;
	}

	@SuppressWarnings("deprecation")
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

		if (viewType != TYPE_BIGPIC) {
			// 如果窄分辨率，则调整节点大小
			if (DisplayUtils.getSizeDip(myContext)[0] < 350) {
				// "Narrow" here means the first element of getSizeDip is below 350 dip. The image
				// is then forced to 50 by 50 dip, converted to pixels, and the large-image layout
				// is never resized.
				holder.img.getLayoutParams().width = DisplayUtils.dip2px(myContext, 50);
				holder.img.getLayoutParams().height = DisplayUtils.dip2px(myContext, 50);
			}
		}

		holder.isBestView = (ImageView) view.findViewById(R.id.shop_goods_item_mark_isbest);
		holder.isAbleView = view.findViewById(R.id.shop_goods_item_mark_isable);

		JSONObject obj = (JSONObject) getItem(position);

		// 判断是否不符合本车
		if (MainApp.getCarInfo() == null) {
			// With no car selected the mark stays hidden, whatever the item holds.
			holder.isAbleView.setVisibility(View.GONE);
		} else {
			// With a car selected, a positive IS_ADJUST hides the mark. Zero, or a missing key
			// (getIntValue gives 0), shows it.
			if (obj.getIntValue("IS_ADJUST") > 0) {
				holder.isAbleView.setVisibility(View.GONE);
			} else {
				holder.isAbleView.setVisibility(View.VISIBLE);
			}
		}

		holder.name.setText(obj.getString("LABEL_CN"));

		Float price = obj.getFloat("SHOP_PRICE");
		// df prints the sale price with two decimals and no symbol, so 12.5 becomes "12.50". df1
		// adds the currency sign and is used for the market price.
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormat df1 = new DecimalFormat("￥0.00");
		holder.price.setText(df.format(price));

		Float marketPrice = obj.getFloat("MARKET_PRICE");
		// The market price is shown only when it is present and above zero. setFlags replaces
		// every paint flag, so strike-through and anti-alias are passed together.
		if (marketPrice != null && marketPrice > 0) {
			holder.marketPrice.setVisibility(View.VISIBLE);
			holder.marketPrice.setText(df1.format(marketPrice));
			holder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		}

		holder.salesnum.setText("已售：" + obj.getString("SALESNUM") + "件");

		String img = obj.getString("IMG");
		if (StringUtils.isNotBlank(img) && !img.startsWith("http://") && !img.startsWith("https://")) {
			// The relative path is joined to the server context with no separator in between,
			// unlike CategoryLv1Adapter.
			img = MainApp.getImageServerCtx() + img;
		}

		ImageReq req = new ImageReq(holder.img, img);
		// The same placeholder drawable covers both a failed load and an empty URL.
		req.setErrorImgResId(R.drawable.ico_no_picture);
		req.setNoImgResId(R.drawable.ico_no_picture);
		ImageUtils.get(myContext, req);

		int isBest = obj.getIntValue("IS_BEST");
		// Any positive IS_BEST shows the mark, and zero or a missing key hides it.
		if (isBest > 0) {
			holder.isBestView.setVisibility(View.VISIBLE);
		} else {
			holder.isBestView.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * When append is true, new objects follow the current ones, and when it is false the list is
	 * cleared first. On the first call the list is created, so append has no effect. A null array
	 * adds nothing but still clears (when not appending) and notifies.
	 */
	public void setDatas(JSONArray datas, boolean append) {
		if (this.datas == null) {
			this.datas = new ArrayList<JSONObject>();
		} else {
			if (!append) {
				this.datas.clear();
			}
		}

		if (datas != null) {
			for (int i = 0; i < datas.size(); i++) {
				this.datas.add(datas.getJSONObject(i));
			}
		}

		notifyDataSetChanged();
	}

	public void clearDatas() {
		// Empties the same list instance rather than dropping it, so a list obtained earlier from
		// getDatas also becomes empty.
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

	/**
	 * Returns the live backing list, or null before any data has been set.
	 */
	public List<JSONObject> getDatas() {
		return datas;
	}

	public long getItemId(int position) {
		return position;
	}

	// 切换显示方式
	public int triggleViewType() {
		// Flips between the two layouts and notifies, so visible rows are re-inflated in the new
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
		public TextView price;
		public TextView marketPrice;
		public TextView salesnum;

		public NetworkImageView img;

		public ImageView isBestView;
		public View isAbleView;
	}
}
