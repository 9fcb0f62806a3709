package com.nortevia.app.module.common.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortevia.app.R;
import com.lee.android.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 广告墙：循环翻页的广告视图，带自动滚动和分页圆点
 * 
 * Pages go round in a loop, so every page must be a view of its own: a list of two is given
 * doubled (A, B, A, B) with two = true, and then shows two dots.
 */
public class AdvertWall extends FrameLayout implements ViewPager.OnPageChangeListener {

	/** 自动滚动的间隔（毫秒） **/
	private static final long SCROLL_INTERVAL = 4000;
	/** 循环的圈数：页数乘以它为翻页的总位置数 **/
	private static final int LOOP_LAPS = 1000;

	private ViewPager viewPager;
	private LinearLayout dotsView;
	private MyPagerAdapter adapter;
	/** 圆点个数 **/
	private int dotCount = 0;

	private Handler handler = new Handler();
	private boolean autoScroll = false;
	private Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			if (autoScroll && adapter.getCount() > 1) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
			}
			if (autoScroll) {
				handler.postDelayed(this, SCROLL_INTERVAL);
			}
		}
	};

	public AdvertWall(Context context) {
		super(context);
		initView(context);
	}

	public AdvertWall(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		viewPager = new ViewPager(context);
		adapter = new MyPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		dotsView = new LinearLayout(context);
		dotsView.setOrientation(LinearLayout.HORIZONTAL);
		dotsView.setGravity(Gravity.CENTER);
		int padding = DisplayUtils.dip2px(context, 4);
		dotsView.setPadding(padding, padding, padding, padding);
		LayoutParams dotsLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		addView(dotsView, dotsLayout);
	}

	/**
	 * 设置广告页
	 * 
	 * @param pages 每页一个视图
	 * @param two 原本只有两页，pages为其两遍（A、B、A、B）
	 */
	public void setData(ArrayList<View> pages, boolean two) {
		adapter.setDatas(pages);
		int size = pages == null ? 0 : pages.size();
		dotCount = two ? 2 : size;
		createDots();
		if (size > 1) {
			// Starts in the middle lap, so the first page shows first and the user can page back
			// too.
			viewPager.setCurrentItem(middlePosition(0), false);
		}
		selectDot(viewPager.getCurrentItem());
	}

	/**
	 * The position in the middle lap that shows the same page as position.
	 */
	private int middlePosition(int position) {
		int size = adapter.size();
		return LOOP_LAPS / 2 * size + position % size;
	}

	private void createDots() {
		dotsView.removeAllViews();
		// A single page needs no dots.
		if (dotCount < 2) {
			return;
		}
		int size = DisplayUtils.dip2px(getContext(), 8);
		int margin = DisplayUtils.dip2px(getContext(), 3);
		for (int i = 0; i < dotCount; i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(size, size);
			layout.setMargins(margin, 0, margin, 0);
			dot.setImageResource(R.drawable.common_advert_circle_normal);
			dotsView.addView(dot, layout);
		}
	}

	private void selectDot(int position) {
		int count = dotsView.getChildCount();
		if (count == 0) {
			return;
		}
		int cur = position % adapter.size() % count;
		for (int i = 0; i < count; i++) {
			ImageView dot = (ImageView) dotsView.getChildAt(i);
			dot.setImageResource(i == cur ? R.drawable.common_advert_circle_chose
					: R.drawable.common_advert_circle_normal);
		}
	}

	/**
	 * 开始自动滚动
	 */
	public void startAutoScroll() {
		handler.removeCallbacks(scrollTask);
		autoScroll = true;
		handler.postDelayed(scrollTask, SCROLL_INTERVAL);
	}

	/**
	 * 停止自动滚动
	 */
	public void stopAutoScroll() {
		autoScroll = false;
		handler.removeCallbacks(scrollTask);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(scrollTask);
		super.onDetachedFromWindow();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Near either end of the loop, jumps back to the same page in the middle lap.
		int cur = viewPager.getCurrentItem();
		int size = adapter.size();
		if (state == ViewPager.SCROLL_STATE_IDLE && size > 1
				&& (cur < size || cur >= adapter.getCount() - size)) {
			viewPager.setCurrentItem(middlePosition(cur), false);
		}
		// A page the user turns by hand gets a full interval before the next automatic turn.
		if (state == ViewPager.SCROLL_STATE_DRAGGING && autoScroll) {
			handler.removeCallbacks(scrollTask);
			handler.postDelayed(scrollTask, SCROLL_INTERVAL);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		selectDot(position);
	}

	private class MyPagerAdapter extends PagerAdapter {
		private ArrayList<View> datas;
		/** 每个视图最近一次放在的位置 **/
		private Map<View, Integer> positions = new HashMap<View, Integer>();

		public void setDatas(ArrayList<View> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		public int size() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public int getCount() {
			// More than one page loops through LOOP_LAPS laps.
			return size() > 1 ? size() * LOOP_LAPS : size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = datas.get(position % size());
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view);
			}
			container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			positions.put(view, position);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The loop may already have moved the view to another position, so it is removed only
			// while it still holds this one.
			View view = (View) object;
			Integer last = positions.get(view);
			if (last != null && last.intValue() == position) {
				container.removeView(view);
				positions.remove(view);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// New data replaces every page.
			return POSITION_NONE;
		}
	}
}
