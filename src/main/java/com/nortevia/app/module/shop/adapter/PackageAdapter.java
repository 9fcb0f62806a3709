/*
 * Shows package offers from JSONObjects with upper-case keys: a thumbnail, a name, a
 * struck-through original price, the sold count, the sale price, the stock left and up to three
 * content lines. setData keeps the caller's list and triggers a redraw, and getData returns that
 * list or a new empty one. getView recycles convertView through a tagged ItemHolder, so every
 * value that can differ between rows, including the sale-price colour and the visibility of the
 * saled_empty image, is set on every call. Stock decides the styling: positive stock restores the
 * layout's own sale-price colours, and zero or less greys the price and shows the saled_empty
 * image.
 */
package com.nortevia.app.module.shop.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends BaseAdapter {

	private List<JSONObject> datas;
	/**
	 * One formatter shared by all rows, giving two decimals, so 99 prints as "99.00".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");
	private Context context;

	public void setData(List<JSONObject> data) {
		this.datas = data;
		this.notifyDataSetChanged();
	}

	public List<JSONObject> getData() {
		// When no data is set, a new empty list is returned, so adding to it does not change the
		// adapter.
		return this.datas == null ? new ArrayList<JSONObject>() : this.datas;
	}

	public PackageAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return this.datas == null ? 0 : this.datas.size();
	}

	public Object getItem(int position) {
		return this.datas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.shop_package_item, null);
			holder.packageName = (TextView) convertView.findViewById(R.id.package_name);
			holder.marketPrice = (TextView) convertView.findViewById(R.id.market_price);
			holder.salePrice = (TextView) convertView.findViewById(R.id.sale_price);
			holder.saledCount = (TextView) convertView.findViewById(R.id.saledcount);
			holder.leftCount = (TextView) convertView.findViewById(R.id.leftcount);
			holder.menuOne = (TextView) convertView.findViewById(R.id.menu1);
			holder.menuTwo = (TextView) convertView.findViewById(R.id.menu2);
			holder.menuThree = (TextView) convertView.findViewById(R.id.menu3);
			holder.packageImage = (NetworkImageView) convertView.findViewById(R.id.package_image);
			holder.emptyImage = (ImageView) convertView.findViewById(R.id.saled_empty);
			// Hidden when the row is built, and getView sets its visibility again on every bind.
			holder.emptyImage.setVisibility(View.GONE);
			// The layout's original colours are captured once, before any bind can grey them.
			// In-stock rows restore them after a recycled out-of-stock row has changed them.
			holder.salePriceColors = holder.salePrice.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		JSONObject jsonObject = (JSONObject) this.getItem(position);
		// The thumbnail always gets the server context plus "/" in front, with no check for an
		// absolute URL as in the goods adapters.
		ImageReq req = new ImageReq(holder.packageImage, new StringBuilder().append(MainApp.getImageServerCtx())
				.append("/").append(jsonObject.getString("GOODS_THUMB")).toString());
		req.setErrorImgResId(R.drawable.ico_car);
		// ico_car serves both when loading fails and when there is no URL.
		req.setNoImgResId(R.drawable.ico_car);
		ImageUtils.get(this.context, req);

		holder.packageName.setText(jsonObject.getString("GOODS_NAME"));

		// market price
		Double mtprice = Double.valueOf(jsonObject.getString("MARKET_PRICE"));
		// MARKET_PRICE is read as a string and parsed, so a missing or non-numeric value makes
		// Double.valueOf throw. SHOP_PRICE below is handled the same way.
		holder.marketPrice.setText("原价：￥" + df.format(mtprice));
		holder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// saledcount
		holder.saledCount.setText("已售 " + jsonObject.getIntValue("DISPLAY_SALEDNUM") + "份");

		// sale price
		Double saprice = Double.valueOf(jsonObject.getString("SHOP_PRICE"));
		// A STOCK_NUMBER of zero, negative, or missing (getIntValue gives 0) takes the greyed
		// branch.
		if (jsonObject.getIntValue("STOCK_NUMBER") > 0) {
			holder.salePrice.setTextColor(holder.salePriceColors);
			holder.salePrice.setText("￥" + df.format(saprice));
			// left count
			holder.leftCount.setText("还剩 " + jsonObject.getIntValue("STOCK_NUMBER") + " 份");
			holder.emptyImage.setVisibility(View.GONE);
		} else {
			// This colour replaces the captured list until the next in-stock bind of this row
			// restores it.
			holder.salePrice.setTextColor(convertView.getResources().getColor(R.color.theme_font_gray));// 灰色
			holder.salePrice.setText("￥" + df.format(saprice));
			holder.leftCount.setText("还剩" + jsonObject.getIntValue("STOCK_NUMBER") + " 份");
			holder.emptyImage.setVisibility(View.VISIBLE);
		}

		// 本套餐内容
		List<String> contents = (List<String>) jsonObject.get("ITEMS");
		// ITEMS fills up to three lines, and lines past the list's size are blanked. A missing or
		// empty list blanks all three lines.
		if (contents != null && contents.size() > 0) {
			holder.menuOne.setText(contents.get(0));
			holder.menuTwo.setText(contents.size() > 1 ? contents.get(1) : "");
			holder.menuThree.setText(contents.size() > 2 ? contents.get(2) : "");
		} else {
			holder.menuOne.setText("");
			holder.menuTwo.setText("");
			holder.menuThree.setText("");
		}

		return convertView;
	}

	/**
	 * Holds the row's looked-up views, plus the sale-price colours captured when the row was
	 * created, so a recycled row can be bound without searching its views again.
	 */
	class ItemHolder {
		TextView packageName;
		TextView marketPrice;
		TextView salePrice;
		TextView saledCount;
		TextView leftCount;
		TextView menuOne;
		TextView menuTwo;
		TextView menuThree;

		ImageView emptyImage;
		NetworkImageView packageImage;
		ColorStateList salePriceColors;
	}
}
