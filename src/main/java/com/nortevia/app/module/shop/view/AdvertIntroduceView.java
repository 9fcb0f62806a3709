/*
 * Builds a vertical stack of rows from a JSON response, one inflated shop_advert_item per element
 * of its result array. entityView clears the previous rows first, so it can be called again with a
 * new response. When the array is empty or missing, a single placeholder row appears instead, with
 * its image and description hidden.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.utils.ImageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 专项套餐介绍
 * 
 * Shows the special package categories of the current car, one block per category: its picture,
 * name and introduction, from the getSpcategory.do response.
 */
public class AdvertIntroduceView extends LinearLayout {

	private LayoutInflater myInflater;

	public AdvertIntroduceView(Context context) {
		super(context);
		initView();
	}

	public AdvertIntroduceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		myInflater = LayoutInflater.from(getContext());
		setOrientation(VERTICAL);
	}

	/**
	 * Builds the blocks from the response's "result" array of {CATEGORY_ID, CATEGORY_NAME,
	 * CATEGORY_DESC, IMG}; an empty or missing array shows "暂无介绍".
	 */
	public void entityView(JSONObject response) {
		// Clearing first stops repeated calls from stacking rows from several responses.
		removeAllViews();

		JSONArray result = response.getJSONArray("result");
		if (result == null || result.isEmpty()) {
			// attachToRoot false applies this LinearLayout's layout params to the row; addView
			// attaches it.
			View view = myInflater.inflate(R.layout.shop_advert_item, this, false);
			view.findViewById(R.id.shop_advert_item_img).setVisibility(GONE);
			((TextView) view.findViewById(R.id.shop_advert_item_name)).setText("暂无介绍");
			view.findViewById(R.id.shop_advert_item_desc).setVisibility(GONE);
			addView(view);
			return;
		}

		for (int i = 0; i < result.size(); i++) {
			JSONObject obj = result.getJSONObject(i);
			View view = myInflater.inflate(R.layout.shop_advert_item, this, false);

			NetworkImageView imgView = (NetworkImageView) view.findViewById(R.id.shop_advert_item_img);
			// NetworkImageView shows the error image when loading fails and the default image when
			// the URL is blank or missing.
			imgView.setErrorImageResId(R.drawable.ico_err_picture);
			imgView.setDefaultImageResId(R.drawable.ico_no_picture);
			String imgSrc = obj.getString("IMG");
			// Relative paths are joined to the image server: "a/b.jpg" becomes getImageServerCtx()
			// + "/a/b.jpg". Full http or https addresses and blank values pass through unchanged.
			if (StringUtils.isNotBlank(imgSrc) && !imgSrc.startsWith("http://") && !imgSrc.startsWith("https://")) {
				imgSrc = MainApp.getImageServerCtx() + "/" + imgSrc;
			}
			// The shared ImageLoader from ImageUtils loads the picture, so rows reuse its cache.
			imgView.setImageUrl(imgSrc, ImageUtils.getInstance(getContext()).getImageLoader());

			((TextView) view.findViewById(R.id.shop_advert_item_name)).setText(obj.getString("CATEGORY_NAME"));
			((TextView) view.findViewById(R.id.shop_advert_item_desc)).setText(obj.getString("CATEGORY_DESC"));

			addView(view);
		}
	}
}
