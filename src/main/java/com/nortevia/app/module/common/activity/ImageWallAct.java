/*
 * Shows a swipeable full-screen gallery of remote images with a "current/total" counter. onCreate
 * reads a JSON array string from the "datas" extra and starts a network image load for each
 * entry's "url". It wraps every image in a ScrollView and hands the list to a private PagerAdapter
 * on the ViewPager. The counter is refreshed on page selection through this activity's
 * OnPageChangeListener callbacks, and on data changes through a DataSetObserver on the adapter, so
 * setDatas only works after onCreate has built the adapter.
 */
package com.nortevia.app.module.common.activity;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ImageWallAct extends Activity implements ViewPager.OnPageChangeListener {
	protected ViewPager viewPager;
	protected MyPagerAdapter myPagerAdapter;
	/**
	 * Shows the "index/total" label; only updateNumText writes to it.
	 */
	protected TextView numView;

	@Override
	protected void onCreate(Bundle bd) {
		super.onCreate(bd);

		setContentView(R.layout.common_imagewall);

		Bundle b = getIntent().getExtras();
		// Stays empty when there are no extras or the "datas" string is blank, which gives a pager
		// with no pages and a counter of "0/0".
		List<ScrollView> datas = new ArrayList<ScrollView>();
		if (b != null) {
			String d = b.getString("datas");
			if (StringUtils.isNotBlank(d)) {
				JSONArray list = JSONArray.parseArray(d);
				for (int i = 0; i < list.size(); i++) {
					JSONObject obj = list.getJSONObject(i);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					NetworkImageView imageView = new NetworkImageView(this);
					imageView.setLayoutParams(params);
					// Each element must be a JSON object. Its "url" value is fetched
					// asynchronously, and the same placeholder icon is used both when loading
					// fails and when there is no image.
					ImageReq ir = new ImageReq(imageView, obj.getString("url"));
					ir.setErrorImgResId(R.drawable.ico_no_picture);
					ir.setNoImgResId(R.drawable.ico_no_picture);
					ImageUtils.get(this, ir);
					datas.add(createView(imageView));
				}
			}
		}

		this.numView = (TextView) this.findViewById(R.id.common_imagewall_text);

		this.viewPager = (ViewPager) this
				.findViewById(R.id.common_imagewall_pager);
		this.viewPager.setOnPageChangeListener(this);

		this.myPagerAdapter = new MyPagerAdapter();
		// Registered before the adapter is attached so that notifyDataSetChanged in setDatas also
		// refreshes the counter, not just page swipes.
		this.myPagerAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updateNumText();
			}
		});

		this.myPagerAdapter.datas = datas;
		this.viewPager.setAdapter(this.myPagerAdapter);
		// Sets the initial label, for example "1/3" for three images or "0/0" for none.
		updateNumText();
	}

	/**
	 * Replaces all pages with the given images, each wrapped the same way as in onCreate. It must
	 * run after onCreate because myPagerAdapter is created there.
	 */
	public void setDatas(List<NetworkImageView> images) {
		List<ScrollView> scrollViews = new ArrayList<ScrollView>();
		for (NetworkImageView img : images)
			scrollViews.add(createView(img));

		this.myPagerAdapter.datas = scrollViews;
		this.myPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Wraps one image in a vertical ScrollView. The CENTER scale type shows the bitmap centered at
	 * its own size without scaling, so a tall image can be scrolled.
	 */
	private ScrollView createView(NetworkImageView image) {
		ScrollView parent = new ScrollView(this);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		image.setScaleType(ImageView.ScaleType.CENTER);
		layout.gravity = Gravity.CENTER;
		parent.addView(image, layout);
		return parent;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		updateNumText();
	}

	/**
	 * Builds "position/count" with a 1-based position. On the second of three pages
	 * getCurrentItem() is 1, giving "2/3"; with no pages the position stays 0 and the label reads
	 * "0/0".
	 */
	private void updateNumText() {
		int curIdx = 0, count = this.myPagerAdapter.getCount();
		if (count > 0)
			curIdx = this.viewPager.getCurrentItem() + 1;
		this.numView.setText(new StringBuilder().append(curIdx).append("/")
				.append(count).toString());
	}

	/**
	 * Serves the prebuilt ScrollViews held in datas. Views are created once and only attached to
	 * and detached from the pager, so a page that comes back into range reuses the same view.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List<ScrollView> datas;

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ScrollView view = this.datas.get(position);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			container.addView(view, layout);
			return view;
		}

		@Override
		public int getCount() {
			// A null list, before datas is assigned, counts as zero pages.
			return this.datas == null ? 0 : this.datas.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object returned by instantiateItem is the page view itself, so comparing
			// identity is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}

}
