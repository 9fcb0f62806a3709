/*
 * Builds the first home-screen body: it inflates a layout holding an action bar, a car panel,
 * eight category buttons and an ad strip, then fires two background GET requests from init. Both
 * requests report back through one shared Handler, which parses the "response" text as JSON and
 * routes it by message code to the ad or nav refresh. The category buttons get click listeners
 * only after a nav reply with exactly eight entries arrives, so navList is filled before onClick
 * reads it. Long presses on those buttons are swallowed.
 */
package com.nortevia.app.module.home.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.mine.activity.MineCarAct;
import com.nortevia.app.module.shop.activity.ShopAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpAct;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class HomeOneView extends AbstractHomeBodyView implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Message codes set on each HttpReq so the shared handler can tell an ad reply from a nav
	 * reply.
	 */
	private final static int WHAT_AD = 1;
	private final static int WHAT_NAV = 2;

	private HomeActionBarView myActionBarView;
	private HomeCarView myCarView;
	private KindNavButtonView nav1, nav2, nav3, nav4, nav5, nav6, nav7, nav8;

	private LinearLayout adView;
	private JSONArray navList;

	/**
	 * Runs on the thread that created the view. It expects the reply body under the "response" key
	 * of the message data and parses it before switching, so every code, even an unknown one, is
	 * parsed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_AD:
				refreshAd(jo);
				break;
			case WHAT_NAV:
				refreshNav(jo);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Opens car selection for a result with request code 2; the change-car callback below uses the
	 * same code.
	 */
	private ICallback onAddCarClick = new ICallback() {
		@Override
		public void onCallback(Object... arg0) {
			ActivityHelper.toActForResult((Activity) getContext(), CarSelectAct.class, null, 2);
		}
	};

	private ICallback onChangeCarClick = new ICallback() {
		@Override
		public void onCallback(Object... arg0) {
			ActivityHelper.toActForResult((Activity) getContext(), MineCarAct.class, null, 2);
		}
	};

	private ICallback onSelfHelpClick = new ICallback() {
		@Override
		public void onCallback(Object... arg0) {
			ActivityHelper.toAct((Activity) getContext(), ShopSelfHelpAct.class, null);
		}
	};

	/**
	 * Both constructors run init, so the view works whether it is created in code or inflated from
	 * XML.
	 */
	public HomeOneView(Context context) {
		super(context);
		init(context);
	}

	public HomeOneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Reloads the location and the car panel only; ads and nav entries are fetched once, in init,
	 * unless loadAd is called again.
	 */
	@Override
	public void refreshData() {
		myActionBarView.initLocation();
		myCarView.refreshData();
	}

	/**
	 * Order matters: the layout must be inflated before findViewById, and resizeNav needs the nav
	 * fields set. The requests go last because their replies touch adView and the nav buttons.
	 */
	private void init(Context context) {
		LayoutInflater.from(getContext()).inflate(R.layout.home_body_one, this, true);
		myActionBarView = (HomeActionBarView) findViewById(R.id.home_body_actionbar);

		myCarView = (HomeCarView) findViewById(R.id.home_body_car);
		myCarView.setOnAddCarClick(onAddCarClick);
		myCarView.setOnChangeCarClick(onChangeCarClick);
		myCarView.setOnSelfHelpClick(onSelfHelpClick);

		nav1 = (KindNavButtonView) findViewById(R.id.home_body_nav1);
		nav2 = (KindNavButtonView) findViewById(R.id.home_body_nav2);
		nav3 = (KindNavButtonView) findViewById(R.id.home_body_nav3);
		nav4 = (KindNavButtonView) findViewById(R.id.home_body_nav4);
		nav5 = (KindNavButtonView) findViewById(R.id.home_body_nav5);
		nav6 = (KindNavButtonView) findViewById(R.id.home_body_nav6);
		nav7 = (KindNavButtonView) findViewById(R.id.home_body_nav7);
		nav8 = (KindNavButtonView) findViewById(R.id.home_body_nav8);
		nav1.setOnLongClickListener(this);
		nav2.setOnLongClickListener(this);
		nav3.setOnLongClickListener(this);
		nav4.setOnLongClickListener(this);
		nav5.setOnLongClickListener(this);
		nav6.setOnLongClickListener(this);
		nav7.setOnLongClickListener(this);
		nav8.setOnLongClickListener(this);
		adView = (LinearLayout) findViewById(R.id.home_body_ad);
		resizeNav();
		loadAd();
		loadNav();
	}

	/**
	 * Sets each button's height to a quarter of the screen width minus 20 px, for example 1080 px
	 * wide gives 1080 / 4 - 20 = 250 px. Only heights change; widths come from the layout.
	 */
	private void resizeNav() {
		int width = DisplayUtils.getSizePx(getContext())[0];
		int unitW = width / 4 - 20;
		int unitH = unitW;

		nav1.getLayoutParams().height = unitH;
		nav2.getLayoutParams().height = unitH;
		nav3.getLayoutParams().height = unitH;
		nav4.getLayoutParams().height = unitH;
		nav5.getLayoutParams().height = unitH;
		nav6.getLayoutParams().height = unitH;
		nav7.getLayoutParams().height = unitH;
		nav8.getLayoutParams().height = unitH;
	}

	// 加载导航
	private void loadNav() {
		// The URL is the app context value as text followed by the path, with no separator added
		// here. Unlike the ad image URLs, the path carries its own leading slash.
		String url = new StringBuilder(String.valueOf(MainApp.getAppCtx())).append("/HomeAction/getNav.do").toString();
		HttpReq req = new HttpReq(url);
		// No loading mask is shown, so the home screen stays usable while the request runs.
		req.setShowMask(false);
		req.setWhat(WHAT_NAV);
		HttpUtils.get(getContext(), req, handler);
	}

	// 刷新导航
	private void refreshNav(JSONObject jo) {
		// A failed reply shows a toast. A successful reply whose result is missing or does not
		// hold exactly eight entries is dropped silently: navList keeps its earlier value and no
		// click listeners are added.
		if (jo.getBooleanValue("success")) {
			JSONArray list = jo.getJSONArray("result");
			if (null != list && list.size() == 8) {
				// Entry i of the list serves button i+1, which is the fixed index mapping used in
				// onClick.
				navList = list;
				nav1.setOnClickListener(this);
				nav2.setOnClickListener(this);
				nav3.setOnClickListener(this);
				nav4.setOnClickListener(this);
				nav5.setOnClickListener(this);
				nav6.setOnClickListener(this);
				nav7.setOnClickListener(this);
				nav8.setOnClickListener(this);
			}
		} else {
			Toast.makeText(getContext(), "加载失败！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		// Opens car selection, passing a "params" JSON string whose fromAct names HomeAct as the
		// caller.
		if (v == myCarView) {
			// 跳转到车辆选择界面
			Bundle bundle = new Bundle();
			JSONObject params = new JSONObject();
			params.put("fromAct", HomeAct.class.getName());
			bundle.putString("params", params.toJSONString());
			ActivityHelper.toAct((Activity) getContext(), CarSelectAct.class, bundle);
		} else if (v == nav1) {
			Bundle bundle = new Bundle();
			JSONArray items = navList.getJSONObject(0).getJSONArray("items");
			ArrayList<String> list = (ArrayList<String>) JSONArray.parseArray(items.toJSONString(), String.class);
			bundle.putStringArrayList("cat_name", list);
			ActivityHelper.toAct((Activity) getContext(), ShopAct.class, bundle);
		} else if (v == nav2) {
			Bundle bundle = new Bundle();
			JSONArray items = navList.getJSONObject(1).getJSONArray("items");
			ArrayList<String> list = (ArrayList<String>) JSONArray.parseArray(items.toJSONString(), String.class);
			bundle.putStringArrayList("cat_name", list);
			ActivityHelper.toAct((Activity) getContext(), ShopAct.class, bundle);
		} else if (v == nav3) {
			Bundle bundle = new Bundle();
			JSONArray items = navList.getJSONObject(2).getJSONArray("items");
			ArrayList<String> list = (ArrayList<String>) JSONArray.parseArray(items.toJSONString(), String.class);
			bundle.putStringArrayList("cat_name", list);
			ActivityHelper.toAct((Activity) getContext(), ShopAct.class, bundle);
		} else if (v == nav4) {
			Bundle bundle = new Bundle();
			JSONArray items = navList.getJSONObject(3).getJSONArray("items");
			ArrayList<String> list = (ArrayList<String>) JSONArray.parseArray(items.toJSONString(), String.class);
			bundle.putStringArrayList("cat_name", list);
			ActivityHelper.toAct((Activity) getContext(), ShopAct.class, bundle);
		} else if (v == nav5) {
			Bundle bundle = new Bundle();
			JSONArray items = navList.getJSONObject(4).getJSONArray("items");
			ArrayList<String> list = (ArrayList<String>) JSONArray.parseArray(items.toJSONString(), String.class);
			bundle.putStringArrayList("cat_name", list);
			ActivityHelper.toAct((Activity) getContext(), ShopAct.class, bundle);
		} else if (v == nav6) {
			Bundle bundle = new Bundle();
			JSONArray items = navList.getJSONObject(5).getJSONArray("items");
			ArrayList<String> list = (ArrayList<String>) JSONArray.parseArray(items.toJSONString(), String.class);
			bundle.putStringArrayList("cat_name", list);
			ActivityHelper.toAct((Activity) getContext(), ShopAct.class, bundle);
		} else if (v == nav7) {
			Bundle bundle = new Bundle();
			JSONArray items = navList.getJSONObject(6).getJSONArray("items");
			ArrayList<String> list = (ArrayList<String>) JSONArray.parseArray(items.toJSONString(), String.class);
			bundle.putStringArrayList("cat_name", list);
			ActivityHelper.toAct((Activity) getContext(), ShopAct.class, bundle);
		} else if (v == nav8) {
			Bundle bundle = new Bundle();
			JSONArray items = navList.getJSONObject(7).getJSONArray("items");
			ArrayList<String> list = (ArrayList<String>) JSONArray.parseArray(items.toJSONString(), String.class);
			bundle.putStringArrayList("cat_name", list);
			ActivityHelper.toAct((Activity) getContext(), ShopAct.class, bundle);
		}
	}

	/**
	 * Public, so callers can reload ads; each reply replaces the whole ad strip through refreshAd.
	 */
	public void loadAd() {
		String url = new StringBuilder(String.valueOf(MainApp.getAppCtx())).append("/HomeAction/getAd.do").toString();
		HttpReq req = new HttpReq(url);
		req.setShowMask(false);
		req.setWhat(WHAT_AD);
		HttpUtils.get(getContext(), req, handler);
	}

	/**
	 * Overrides the base view's hook with no action in this view.
	 */
	@Override
	public void changeAdvert() {

	}

	private void refreshAd(JSONObject jo) {
		// Guards against an ad reply arriving when the layout has no ad container.
		if (null == adView) {
			return;
		}

		if (jo.getBooleanValue("success")) {
			// Old ads are cleared before the new ones are added, so repeated loads do not stack
			// duplicates. A successful reply with no result leaves the strip empty, while a failed
			// reply keeps the current ads and shows a toast.
			adView.removeAllViews();
			JSONArray list = jo.getJSONArray("result");
			if (null != list) {
				for (int i = 0; i < list.size(); i++) {
					View view = createAdView(list.getJSONObject(i));
					// Each ad fills the width, sizes its height to its content and sits 6 dp below
					// the one before it.
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.topMargin = DisplayUtils.dip2px(getContext(), 6);
					adView.addView(view, layout);
				}
			}
		} else {
			Toast.makeText(getContext(), "加载失败！", Toast.LENGTH_SHORT).show();
		}
	}

	private View createAdView(JSONObject obj) {
		// Inflated with no parent, so the real layout params come from addView in refreshAd.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.home_body_ad_item, null);
		NetworkImageView imgView = (NetworkImageView) view.findViewById(R.id.home_body_ad_item_img);
		String url = null;
		// The image URL is the app context, then "/", then the "img" value; for example an img of
		// "ad/1.jpg" gives context + "/ad/1.jpg". A blank or missing img leaves the URL null.
		if (StringUtils.isNotBlank(obj.getString("img"))) {
			url = new StringBuilder(String.valueOf(MainApp.getAppCtx())).append("/").append(obj.getString("img")).toString();
		}
		imgView.setImageUrl(url, ImageUtils.getInstance(getContext()).getImageLoader());
		imgView.setErrorImageResId(R.drawable.ico_err_picture);
		imgView.setDefaultImageResId(R.drawable.ico_no_picture);
		imgView.setAutoHeight(true);
		return view;
	}

	/**
	 * Overrides the base view's shutdown hook with no action; this view holds nothing that needs
	 * releasing.
	 */
	@Override
	public void shutDown() {

	}

	/**
	 * Returning true consumes the long press, so releasing it does not also fire onClick and open
	 * the shop.
	 */
	@Override
	public boolean onLongClick(View v) {
		return true;
	}
}
