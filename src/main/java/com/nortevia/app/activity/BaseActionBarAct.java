/*
 * Sets up an action bar whose standard home icon and title are hidden and replaced by one custom
 * view with a left area, a centred title and a right area. onCreate applies the theme, gets the
 * inflater and action bar, then calls initCustView. initCustView inflates the custom layout and
 * passes the left and right containers to hook methods that subclasses override to add their own
 * widgets. The setTitle overloads and getMineTitle read and write the custom title view, so they
 * work only after onCreate has run initCustView.
 */
package com.nortevia.app.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.nortevia.app.R;

public class BaseActionBarAct extends SherlockFragmentActivity {
	/**
	 * Activity布局加载器
	 */
	protected LayoutInflater myInflater;
	protected ActionBar myActionBar;
	/**
	 * 自定义左边布局
	 */
	protected LinearLayout myCustLeftView;
	/**
	 * 自定义中间布局背景
	 */
	protected FrameLayout myCustView;
	/**
	 * 自定义右边布局
	 */
	protected LinearLayout myCustRightView;
	/**
	 * 自定义中间布局标题
	 */
	protected TextView myTitleView;

	/**
	 * The theme is set before super.onCreate so the window and action bar are built with it;
	 * initCustView runs last because it needs both myInflater and myActionBar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置样式
		setTheme(R.style.BaseActionBarAct);
		super.onCreate(savedInstanceState);
		// 获取Layout加载器
		myInflater = this.getLayoutInflater();
		// 获取ActionBar
		myActionBar = this.getSupportActionBar();
		// 设置ActionBar背景色
		myActionBar.setBackgroundDrawable(this.getResources().getDrawable(
				R.color.theme_light));

		// 设置app 图标上无图标显示区域
		myActionBar.setDisplayShowHomeEnabled(false);
		// 设置自定义标题栏是否可见
		myActionBar.setDisplayShowTitleEnabled(false);

		// 初始化自定义布局
		initCustView();
	}

	/**
	 * 初始化自定义布局
	 */
	protected void initCustView() {
		// The null check inflates the layout and calls the hooks only once per activity instance,
		// even if initCustView is called again.
		if (this.myCustView == null) {
			myCustView = (FrameLayout) myInflater.inflate(
					R.layout.common_baseactionbar, null);
			this.myCustLeftView = (LinearLayout) myCustView
					.findViewById(R.id.common_baseactionbar_left);
			// Each hook gets its container before the custom view is attached by setCustomView, so
			// views a subclass adds there appear with the bar.
			this.onCustLeftViewCreate(this.myCustLeftView);
			this.myCustRightView = (LinearLayout) myCustView
					.findViewById(R.id.common_baseactionbar_right);
			this.onCustRightViewCreate(this.myCustRightView);
			this.myTitleView = (TextView) myCustView
					.findViewById(R.id.common_baseactionbar_title);
			myTitleView.getPaint().setFakeBoldText(true);
			// Custom view display has to be enabled, or the view passed to setCustomView would not
			// be shown.
			myActionBar.setDisplayShowCustomEnabled(true);
			// MATCH_PARENT in both directions makes the custom view fill the whole action bar.
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			myActionBar.setCustomView(myCustView, layout);
		}
	}

	/**
	 * 自定义左边布局创建后的回调，初始化对应布局
	 * 
	 * @param parentLayout
	 */
	protected void onCustLeftViewCreate(LinearLayout parentLayout) {
	}

	/**
	 * 自定义右边布局创建后的回调，初始化对应布局
	 * 
	 * @param parentLayout
	 */
	protected void onCustRightViewCreate(LinearLayout parentLayout) {
	}

	/**
	 * Writes into the custom title view instead of the hidden standard title; before onCreate,
	 * myTitleView is still null.
	 */
	@Override
	public void setTitle(int resId) {
		myTitleView.setText(this.getString(resId));
	}

	/**
	 * 修改当前actoin bar标题
	 * 
	 * @param title
	 *            标题内容
	 */
	public void setTitle(String title) {
		myTitleView.setText(title);
	}

	/**
	 * 获取当前标题的内容
	 * 
	 * @return
	 */
	public CharSequence getMineTitle() {
		return myTitleView.getText();
	}

	/**
	 * Every subclass gets the common menu resource inflated into its options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.common_baseactionbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

}
