/*
 * Fills the home action bar through MyActionBarView's creation hooks. The left side is a city
 * label that opens a city-picker popup, the title is the app name, and the right side is a car
 * icon that opens the user's car screen or car selection. The city text comes from the last known
 * location, a fresh location lookup or the picker, and falls back to a default string when no name
 * is available. refreshCarData swaps the car icon to match whether a car is set.
 */
package com.nortevia.app.module.home.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OnLocationChangeListener;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.app.module.common.view.LocationView;
import com.nortevia.app.module.common.widget.win.MyPopupTitleWin;
import com.nortevia.app.module.home.listener.OnLocationSelectedListener;
import com.nortevia.app.module.mine.activity.MineCarAct;
import com.nortevia.app.view.MyActionBarView;

import org.apache.commons.lang3.StringUtils;

/**
 * 首页动作栏
 */
public class HomeActionBarView extends MyActionBarView implements
		View.OnClickListener {

	/**
	 * 定位窗口
	 */
	private MyPopupTitleWin locationWin;

	/**
	 * 左侧定位城市视图
	 */
	private View actionBarLeftView;

	/**
	 * 右侧选车视图
	 */
	private View actionBarRightView;

	/**
	 * 城市文本
	 */
	private TextView locationTextView;

	/**
	 * 车
	 */
	private ImageView car;

	/**
	 * {@inheritDoc}
	 */
	public HomeActionBarView(Context context) {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 */
	public HomeActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init() {
		// The lookups need myCustLeftView and actionBarRightView to be set already;
		// actionBarRightView is assigned only in onCustRightViewCreate, so that hook must have run
		// by the end of super.init().
		super.init();
		locationTextView = (TextView) myCustLeftView
				.findViewById(R.id.home_actionbar_left_city);
		car = (ImageView) actionBarRightView.findViewById(R.id.action_bar_img);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCustLeftViewCreate(LinearLayout parent) {
		// Inflated once, so a repeated hook call adds nothing and the bar never shows two city
		// views; the right-side hook uses the same guard.
		if (actionBarLeftView == null) {
			actionBarLeftView = myInflater.inflate(
					R.layout.home_actionbar_left, null);
			actionBarLeftView.setPadding(5, 5, 5, 5);
			actionBarLeftView.setClickable(true);
			actionBarLeftView.setOnClickListener(this);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.CENTER_VERTICAL;
			parent.addView(actionBarLeftView, layout);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCustRightViewCreate(LinearLayout parent) {
		if (actionBarRightView == null) {
			actionBarRightView = myInflater.inflate(
					R.layout.home_actionbar_right, null);
			actionBarRightView.setPadding(5, 5, 15, 5);
			actionBarRightView.setClickable(true);
			actionBarRightView.setOnClickListener(this);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER_VERTICAL;
			parent.addView(actionBarRightView, layout);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCustTitleCreate(TextView myTitleView) {
		myTitleView.setText(getResources().getString(R.string.app_name));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		if (v == actionBarLeftView) {
			showLocationView();
		} else if (v == actionBarRightView) {
			// With a car set, MineCarAct opens with request code 2, so its result returns to the
			// host activity. The casts require this view's context to be an Activity.
			if (MainApp.getCarInfo() != null) {
				ActivityHelper.toActForResult((Activity) getContext(),
						MineCarAct.class, null, 2);
			} else {
				ActivityHelper.toAct((Activity) getContext(),
						CarSelectAct.class, null);
			}
		}
	}

	/**
	 * 显示定位视图
	 */
	private void showLocationView() {
		// The popup and its LocationView are built on first use and then reused, keeping a single
		// listener.
		if (locationWin == null) {
			locationWin = new MyPopupTitleWin(getContext());
			LocationView view = new LocationView(getContext());
			view.setOnLocationSelectedListener(new OnLocationSelectedListener() {
				@Override
				public boolean select(LocationInfo locationInfo) {
					// A null selection leaves the city unchanged; the popup is dismissed either
					// way.
					if (locationInfo != null) {
						changeCity(locationInfo.getCityName());
						MainApp.setLocationInfo(locationInfo);
					}
					locationWin.dismiss();
					return false;
				}
			});
			locationWin.setContentView(view);
			locationWin.setTitle("城市选择");
		}
		locationWin.showFullWithSlideInUp(this);
	}

	/**
	 * 更改城市
	 * 
	 * @param city
	 *            城市名
	 */
	private void changeCity(String city) {
		// Blank or null names fall back to the default city string.
		if (StringUtils.isNotBlank(city)) {
			locationTextView.setText(city);
		} else {
			locationTextView.setText(getResources().getString(
					R.string.home_action_left_default_city));
		}
	}

	/**
	 * 初始化位置
	 */
	public void initLocation() {
		// Does nothing once the popup exists. Otherwise a saved location fills the label at once;
		// failing that, an asynchronous update fills it later, with the default text if it yields
		// no location.
		if (locationWin == null) {
			LocationInfo lastLocInfo = MainApp.getLastLocationInfo();
			if (lastLocInfo != null) {
				changeCity(lastLocInfo.getCityName());
			} else {
				MainApp.updateLocationInfo(new OnLocationChangeListener() {
					@Override
					public void locationChanged(LocationInfo locationInfo) {
						String city = locationInfo == null ? null
								: locationInfo.getCityName();
						changeCity(city);
					}
				});
			}
		}
	}

	/**
	 * 刷新车信息
	 */
	public void refreshCarData() {
		// The icon shows the selected state when MainApp holds car info, so call this again after
		// the car changes.
		if (MainApp.getCarInfo() != null) {
			car.setImageDrawable(getResources().getDrawable(
					R.drawable.home_selectored_car));
		} else {
			car.setImageDrawable(getResources().getDrawable(
					R.drawable.home_selector_car));
		}
	}

}
