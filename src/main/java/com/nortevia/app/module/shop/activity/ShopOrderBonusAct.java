/*
 * Lets the user pick discounts for one order across three tab pages, using a RadioGroup for the
 * tabs and a ViewPager for the pages. The order id and any earlier picks arrive as intent extras.
 * One GET request loads the order and the discount lists into fields. MyPagerAdapter.refreshPager
 * then copies a page's list into that page's ShopOrderBonusFrag and marks the items chosen before
 * as checked. Tab clicks and page swipes drive each other, so the checked tab, the visible page
 * and the cursor under the tabs stay in step.
 */
package com.nortevia.app.module.shop.activity;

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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.mine.activity.MineBonusActiveAct;
import com.nortevia.app.module.shop.fragment.ShopOrderBonusFrag;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.JsonHandler;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 订单优惠选择，包括三类：抵用券、服务优惠、红包
 */
public class ShopOrderBonusAct extends BaseActionBarReturnAct
implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * Tag carried by the load request so that the handler sends its reply to onInit.
	 */
	private static final int WHAT_INIT = 1;
	// 订单数据
	private String orderId;
	/**
	 * Order object from the response, passed unchanged to every page along with that page's list.
	 */
	private JSONObject order;
	/**
	 * Selections passed in as a JSON array; the BONUS_ID of each entry decides which items start
	 * checked.
	 */
	private JSONArray lastSels;
	// 三块数据:服务、红包、抵用券
	private JSONArray serviceList;
	private JSONArray packetList;
	private JSONArray couponList;
	/**
	 * Extra list shown on the second page after the couponList entries; it stays null if the
	 * response lacks it.
	 */
	private JSONArray payTestList;
	// UI元素
	private View actionBarRightView;
	private View activeBtn;
	
	private RadioGroup tabGroup;
	private View cursorView;
	private ViewPager tabPager;
	private MyPagerAdapter tabPagerAdapter;
	
	@Override
	protected void onCustRightViewCreate(LinearLayout parent) {
		super.onCustLeftViewCreate(parent);
		// The inflated view is kept in a field, so repeated calls add the action bar view only
		// once.
		if (actionBarRightView == null) {
			actionBarRightView = myInflater.inflate(R.layout.mine_bonus_actionbar, null);
			activeBtn = actionBarRightView.findViewById(R.id.mine_bonus_actionbar_active);
			activeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toActiveAct();
				}
			});
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			parent.addView(actionBarRightView, layout);
		}
	}
	
	private void toActiveAct() {
		ActivityHelper.toAct(this, MineBonusActiveAct.class, null);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.shop_order_bonus_title));
		setContentView(R.layout.shop_order_bonus);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			orderId = bundle.getString("orderId");
			String bonusListStr = bundle.getString("bonusList");
			if (StringUtils.isNotBlank(bonusListStr)) {
				lastSels = JSON.parseArray(bonusListStr);
			}
		}
		// isEmpty covers both a missing bundle and a missing key, since orderId stays null in
		// either case; the activity ends before any view is set up.
		if (StringUtils.isEmpty(orderId)) {
			Toast.makeText(this, "缺少参数", Toast.LENGTH_SHORT).show();
			setResult(100012);
			finish();
			return;
		}
		
		tabGroup = (RadioGroup) findViewById(R.id.shop_order_bonus_tabs);
		tabGroup.setOnCheckedChangeListener(this);
		// 初始化tabPager
		int defCheckId = -1;
		List<RadioButton> tabList = new ArrayList<RadioButton>();
		// Every child of the tab group is cast to RadioButton, so the layout must hold only
		// RadioButtons; the first one becomes the default tab.
		for (int i = 0; i < tabGroup.getChildCount(); i++) {
			RadioButton tab = (RadioButton) tabGroup.getChildAt(i);
			if (i == 0) {
				defCheckId = tab.getId();
			}
			tabList.add(tab);
		}
		
		tabPager = (ViewPager) findViewById(R.id.shop_order_bonus_pager);
		tabPager.setOnPageChangeListener(this);
		tabPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), tabList);
		tabPager.setAdapter(tabPagerAdapter);
		
		cursorView = findViewById(R.id.shop_order_bonus_tab_cursor);
		// Checking the default tab runs onCheckedChanged, which needs tabPagerAdapter and
		// cursorView, so this must come after both are set. No reply has arrived yet, so this
		// first refresh hands the page a null list.
		tabGroup.check(defCheckId);
		
		// The reply is handled asynchronously. onInit only stores the lists, and the pages receive
		// them on the next refreshPager call, from a tab change or a focus gain.
		refreshData();
	}
	
	public void refreshData() {
		String url = new StringBuilder().append(MainApp.getAppCtx())
				.append("/OrderAction/auth/findBonusList.do").toString();
		Map<String,String> params = new HashMap<String,String>();
		params.put("orderId", new StringBuilder().append(orderId).toString());
		
		HttpReq req = new HttpReq(url, params);
		req.setShowMask(true);
		req.setShouldCache(false);
		req.setWhat(WHAT_INIT);
		
		HttpUtils.get(this, req, handler);
	}
	
	protected JsonHandler handler = new JsonHandler(){
		@Override
		public void handlerMessage(int what, JSONObject response, JSONObject params) {
			switch (what) {
			case WHAT_INIT:
				onInit(response, params);
				break;
			default:
				break;
			}
		};
	};
	
	protected void onInit(JSONObject response, JSONObject params) {
		// On failure the lists from any earlier load stay as they were, and the server message is
		// shown.
		if (response.getBooleanValue("success")) {
			JSONObject result = response.getJSONObject("result");
			
			order = result.getJSONObject("order");
			serviceList = result.getJSONArray("LIST_2");
			packetList = result.getJSONArray("LIST_1");
			couponList = result.getJSONArray("LIST_0");
			payTestList = result.getJSONArray("LIST_99");
		} else {
			Toast.makeText(this, response.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}
	
	// 窗口获得焦点时隔次刷新当前页
	private boolean isMask = false;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// isMask flips on each focus gain. The current page is refreshed on the first, third,
		// fifth gain and so on, and skipped on the gains in between.
		if (hasFocus) {
			if (!isMask) {
				isMask = true;
				tabPagerAdapter.refreshPager(tabPager.getCurrentItem());
			} else {
				isMask = false;
			}
		}
	};
	
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		if (radioGroup == tabGroup) {
			// An id that is not in the tab list maps to page 0.
			int position = tabPagerAdapter.getPositionByTabId(checkedId);
			// 设置页面
			tabPager.setCurrentItem(position);
			// 设置游标
			RelativeLayout.LayoutParams cursorLayout = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
			// The screen width is split evenly among the tabs, and the cursor margin is half a
			// slot plus one slot per earlier tab. With a 1080 px screen and 3 tabs, offset is 360,
			// so tab 1 gets 180 + 360 = 540.
			int offset = DisplayUtils.getSizePx(this)[0] / tabPagerAdapter.getCount();
			cursorLayout.leftMargin = offset / 2 + offset * position;
			cursorView.setLayoutParams(cursorLayout);
			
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
		// A swipe checks the matching tab, and that check goes back through onCheckedChanged to
		// move the cursor and refresh the page.
		RadioButton tab = tabPagerAdapter.getTab(position);
		tabGroup.check(tab.getId());
	}

	// page切换
	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Tab buttons in layout order; a page's position is its tab's index in this list.
		 */
		private List<RadioButton> tabList;
		
		public MyPagerAdapter(FragmentManager fm, List<RadioButton> tabList) {
			super(fm);
			this.tabList = tabList;
		}
		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;
			RadioButton tab = tabList.get(position);
			// Each tab's fragment is cached in the tab's tag. Later calls for the same position,
			// including those from refreshPager, return that same instance instead of building a
			// new one.
			Object tag = tab.getTag();
			if (tag == null) {
				if (position == 0) { // 红包可以选择多个
					ShopOrderBonusFrag frag0 = new ShopOrderBonusFrag();
					frag0.setSingleSelect(false);
					frag = frag0;
				} else { // 其他类型只能单选
					frag = new ShopOrderBonusFrag();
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
		 * Picks the list and type class for a page, marks the items, then hands both to that
		 * page's fragment. Position 0 takes packetList with type 1, position 1 takes couponList
		 * plus payTestList with type 0, and position 2 takes serviceList with type 2. Any other
		 * position sends a null list and -1.
		 */
		public void refreshPager(int position) {
			JSONArray datas = null;
			int typeClass = -1;
			
			switch (position) {
			case 0:
				datas = packetList;
				typeClass = 1;
				break;
			case 1:
				datas = couponList;
				if (payTestList != null) {
					if (datas != null) {
						// 合并到新数组，避免重复刷新时不断追加到couponList
						JSONArray merged = new JSONArray();
						merged.addAll(datas);
						merged.addAll(payTestList);
						datas = merged;
					} else {
						datas = payTestList;
					}
				}
				typeClass = 0;
				break;
			case 2:
				datas = serviceList;
				typeClass = 2;
				break;
			default:
				break;
			}
			
			// With no list for the page, the marking is skipped, but the fragment still receives
			// null data.
			if (datas != null) {
				List<Integer> sels = new ArrayList<Integer>();
				if (lastSels != null) {
					for (int i = 0; i < lastSels.size(); i++) {
						// getIntValue yields 0 for an entry without BONUS_ID.
						Integer selId =  lastSels.getJSONObject(i).getIntValue("BONUS_ID");
						sels.add(selId);
					}
				}
				for (int i = 0; i < datas.size(); i++) {
					JSONObject data = datas.getJSONObject(i);
					// The flag is written into the list's own JSON objects and is recomputed on
					// each refresh. If lastSels holds BONUS_ID 5 and 9, an item with BONUS_ID 9
					// gets checked true and one with 7 gets false.
					data.put("checked", sels.indexOf(data.getIntValue("BONUS_ID")) != -1);
				}
			}
			
			ShopOrderBonusFrag frag = (ShopOrderBonusFrag) getItem(position);
			frag.setDatas(order, datas, typeClass);
		}
	}
}
