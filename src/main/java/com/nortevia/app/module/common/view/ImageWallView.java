/*
 * Shows a swipeable row of network images with a "current/total" counter. refreshData builds one
 * NetworkImageView per JSON entry, starts each image load, and passes the whole list to the inner
 * adapter. The adapter's setDatas triggers the data-set observer registered in initView, which
 * refreshes the counter; selecting a page refreshes it too. Taps on any image go through one
 * shared listener to the callback set by setOnClickCallback.
 */
package com.nortevia.app.module.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 包括一个滑动图片视图，分页动态指示器
 * 
 * 
 */
public class ImageWallView extends FrameLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Holds the prebuilt page views; updateNumText reads its count to build the counter.
	 */
	protected MyPagerAdapter myPagerAdapter;
	protected ViewPager viewPager;
	protected TextView numView;
	private ICallback onclickCallback;
	/**
	 * One listener instance is attached to every image and passes on the tapped view; with no
	 * callback set, taps do nothing.
	 */
	private OnClickListener imgListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onclickCallback != null) {
				onclickCallback.onCallback(v);
			}
		}
	};

	/**
	 * The field is read at click time, so the callback may be set before or after refreshData.
	 */
	public void setOnClickCallback(ICallback iCallback) {
		onclickCallback = iCallback;
	}

	public ImageWallView(Context context) {
		super(context);
		initView(context);
	}

	public ImageWallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context ctx) {
		LayoutInflater.from(ctx).inflate(R.layout.common_imagewall, this, true);
		numView = (TextView) findViewById(R.id.common_imagewall_text);
		viewPager = (ViewPager) findViewById(R.id.common_imagewall_pager);
		viewPager.setOnPageChangeListener(this);
		myPagerAdapter = new MyPagerAdapter();
		// numView is already looked up at this point, so every later setDatas can safely update
		// the counter through this observer.
		myPagerAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updateNumText();
			}
		});
		viewPager.setAdapter(myPagerAdapter);
	}

	/**
	 * 刷新图片显示
	 * 
	 * @param imgs
	 */
	public void refreshData(JSONArray imgs) {
		// A null or empty array gives an empty list, so the pager is cleared and the counter reads
		// "0/0".
		List<NetworkImageView> datas = new ArrayList<NetworkImageView>();
		if (imgs != null) {
			for (int i = 0; i < imgs.size(); i++) {
				JSONObject obj = imgs.getJSONObject(i);
				NetworkImageView imageView = new NetworkImageView(getContext());
				// The full image address is the image server prefix followed by the entry's
				// IMG_URL value.
				ImageReq req = new ImageReq(imageView, MainApp.getImageServerCtx() + obj.getString("IMG_URL"));
				// The same placeholder drawable is used both for a failed load and for a missing
				// image.
				req.setErrorImgResId(R.drawable.ico_no_picture);
				req.setNoImgResId(R.drawable.ico_no_picture);
				ImageUtils.get(getContext(), req);
				datas.add(createView(imageView));
			}
		}
		// Replaces the whole previous list rather than appending to it.
		myPagerAdapter.setDatas(datas);
	}

	private NetworkImageView createView(NetworkImageView image) {
		// -1 is MATCH_PARENT, so the image fills the frame in both directions.
		LayoutParams layout = new LayoutParams(-1, -1);
		image.setLayoutParams(layout);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setBackgroundResource(R.color.theme_main);
		image.setOnClickListener(this.imgListener);
		return image;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		updateNumText();
	}

	/**
	 * The counter is 1-based. For example, with 3 images on the second page it shows "2/3"; with
	 * no images the index stays 0, giving "0/0".
	 */
	private void updateNumText() {
		int curIdx = 0;
		int count = myPagerAdapter.getCount();
		if (count > 0) {
			curIdx = viewPager.getCurrentItem() + 1;
		}
		numView.setText(curIdx + "/" + count);
	}

	/**
	 * 设置Text的Color值
	 * 
	 * @param color
	 */
	public void setTextColor(int color) {
		numView.setTextColor(color);
	}

	/**
	 * Each page object is the prebuilt view itself, which is why isViewFromObject compares by
	 * identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		private List<NetworkImageView> datas;

		/**
		 * 用户设置数据
		 * 
		 * @param datas
		 */
		public void setDatas(List<NetworkImageView> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the stored view directly. destroyItem removes it again, so it has no parent
			// when the page is shown again.
			NetworkImageView view = datas.get(position);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -1);
			container.addView(view, layout);
			return view;
		}

		@Override
		public int getCount() {
			// Before the first setDatas the list is null and the pager reports zero pages.
			return datas == null ? 0 : datas.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}

}
