/*
 * Shows bonus data in two swipeable pages kept in step with a row of radio-button tabs and a
 * sliding cursor view. A tab change, whether tapped or caused by a swipe through onPageSelected,
 * is handled in onCheckedChanged, which moves the pager, repositions the cursor and asks
 * MyPagerAdapter to refresh that page. The adapter caches each fragment in its tab's tag, so later
 * refreshes reach the same instance. An action-bar button opens MineBonusActiveAct for a result,
 * and a returning result code of MINE_BOUNS_ACTIVE refreshes the first page.
 */
package com.nortevia.app.module.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.mine.fragment.MineBonusFrag;
import com.nortevia.app.module.mine.fragment.MineBonusHisFrag;
import com.lee.android.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class MineBonusAct extends BaseActionBarReturnAct implements
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
	/**
	 * Used as the request code when opening MineBonusActiveAct, and compared against the returned
	 * result code (1) in onActivityResult.
	 */
	public static final int MINE_BOUNS_ACTIVE = 0x01;
	private RadioGroup tabGroup;
	private ViewPager tabPager;
	private MyPagerAdapter tabPagerAdapter;

	@Override
	protected void onCustRightViewCreate(LinearLayout parent) {
		super.onCustRightViewCreate(parent);
		// Inflated only once, so repeated calls do not add a second right-hand view.
		if (actionBarRightView == null) {
			actionBarRightView = myInflater.inflate(
					R.layout.mine_bonus_actionbar, null);
			activeBtn = actionBarRightView
					.findViewById(R.id.mine_bonus_actionbar_active);

			activeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toActiveAct();
				}
			});

			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			parent.addView(actionBarRightView, layout);
		}
	}

	private void toActiveAct() {
		ActivityHelper.toActForResult(MineBonusAct.this,
				MineBonusActiveAct.class, null, MINE_BOUNS_ACTIVE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.mine_bonus_title));
		setContentView(R.layout.mine_bonus);
		// 初始化tab
		tabGroup = (RadioGroup) findViewById(R.id.mine_bonus_tabs);
		tabGroup.setOnCheckedChangeListener(this);
		// The first child of the tab group becomes the default tab.
		int defCheckId = RadioGroup.NO_ID;
		List<RadioButton> tabList = new ArrayList<RadioButton>();
		// 添加默认tab列表
		for (int i = 0; i < tabGroup.getChildCount(); i++) {
			RadioButton tab = (RadioButton) tabGroup.getChildAt(i);
			if (i == 0) {
				defCheckId = tab.getId();
			}
			tabList.add(tab);
		}
		tabPager = (ViewPager) findViewById(R.id.mine_bonus_pager);
		tabPager.setOnPageChangeListener(this);
		tabPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(),
				tabList);
		tabPager.setAdapter(tabPagerAdapter);
		cursorView = findViewById(R.id.mine_bonus_tab_cursor);
		// Checking the default fires onCheckedChanged, which needs the adapter and cursorView, so
		// this call must come last.
		tabGroup.check(defCheckId);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		if (radioGroup == tabGroup) {
			int position = tabPagerAdapter.getPositionByTabId(checkedId);
			// 移动到相应的page
			tabPager.setCurrentItem(position);
			// 移动游标的左边距
			RelativeLayout.LayoutParams cursorLayout = (RelativeLayout.LayoutParams) cursorView
					.getLayoutParams();
			// Each tab gets an equal share of the screen width, and the cursor's left margin sits
			// at the middle of the chosen share: a width of 1080 with two tabs gives an offset of
			// 540, so position 1 lands at 270 + 540 = 810.
			int offset = DisplayUtils.getSizePx(this)[0]
					/ tabPagerAdapter.getCount();
			cursorLayout.leftMargin = offset / 2 + offset * position;
			cursorView.setLayoutParams(cursorLayout);

			// 刷新page
			tabPagerAdapter.refreshPager(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Syncing the radio group routes swipes through onCheckedChanged too, so cursor moves and
		// refreshes happen in one place.
		RadioButton tab = tabPagerAdapter.getTab(position);
		tabGroup.check(tab.getId());
	}

	/**
	 * Toggles on each focus gain, so the current page refreshes on the first, third, fifth gain
	 * and so on, and is skipped on the gains between them.
	 */
	private boolean isMask = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (!isMask) {
				isMask = true;
				// 刷新page
				tabPagerAdapter.refreshPager(tabPager.getCurrentItem());
			} else {
				isMask = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code equal to MINE_BOUNS_ACTIVE triggers a refresh, and only of the first
		// page.
		switch (resultCode) {
		case MINE_BOUNS_ACTIVE:
			tabPagerAdapter.refreshPager(0);
			break;
		}
	}

	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		private List<RadioButton> tabList;

		public MyPagerAdapter(FragmentManager fm, List<RadioButton> tabList) {
			super(fm);
			this.tabList = tabList;
		}

		@Override
		public Fragment getItem(int position) {
			// The tag on each RadioButton caches its fragment: position 0 gives MineBonusFrag and
			// 1 gives MineBonusHisFrag, and refreshPager relies on getting these same instances
			// back.
			RadioButton tab = tabList.get(position);
			Fragment frag = null;
			Object tag = tab.getTag();
			if (tag == null) {
				if (position == 0) {
					frag = new MineBonusFrag();
				} else if (position == 1) {
					frag = new MineBonusHisFrag();
				}
				tab.setTag(frag);
			} else {
				frag = (Fragment) tag;
			}
			return frag;
		}

		public RadioButton getTab(int position) {
			return tabList.get(position);
		}

		public int getPositionByTabId(int tabId) {
			// Falls back to 0 when no tab has the given id.
			int position = 0;
			for (int i = 0; i < tabList.size(); i++) {
				RadioButton item = tabList.get(i);
				if (item.getId() == tabId) {
					position = i;
					break;
				}
			}
			return position;
		}

		@Override
		public int getCount() {
			return tabList.size();
		}

		/**
		 * 刷新page
		 * 
		 * @param position
		 */
		public void refreshPager(int position) {
			// Positions other than 0 and 1 are ignored; the casts match the fragment types that
			// getItem creates for each.
			switch (position) {
			case 0:
				MineBonusFrag frag0 = (MineBonusFrag) this.getItem(position);
				frag0.refreshData();
				break;
			case 1:
				MineBonusHisFrag frag1 = (MineBonusHisFrag) this
						.getItem(position);
				frag1.refreshData();
				break;
			}
		}
	}

	/**
	 * Set in onCreate and positioned by onCheckedChanged, whose cast to
	 * RelativeLayout.LayoutParams needs this view to sit inside a RelativeLayout.
	 */
	private View cursorView;
	private final String modelName = "MineBonusAct";
	private View actionBarRightView;
	private View activeBtn;
}
