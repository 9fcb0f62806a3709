/*
 * Shows the signed-in user's profile rows (name, mobile, email, city) and sends taps on the
 * password, city and mobile rows to other screens or a popup. The UserInfo is read once from
 * MainApp when the view is built, and the fields are filled from it then. After the user changes
 * something elsewhere, the host calls refreshCity or refreshMobile to update the text. Each
 * construction also logs a client-info entry under this view's module name.
 */
package com.nortevia.app.module.mine.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OnLocationChangeListener;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.common.view.LocationView;
import com.nortevia.app.module.common.widget.win.MyPopupTitleWin;
import com.nortevia.app.module.home.listener.OnLocationSelectedListener;
import com.nortevia.app.module.mine.activity.MineAlterPsw;
import com.nortevia.app.module.mine.activity.MineChangePhoneAct;
import com.nortevia.app.module.mine.activity.MineSettingAct;

import org.apache.commons.lang3.StringUtils;

public class MineInfoView extends LinearLayout implements View.OnClickListener {
	private RelativeLayout mobileLayout;
	private RelativeLayout nameLayout;
	private RelativeLayout emailLayout;
	private RelativeLayout cityLayout;
	private TextView name;
	private TextView email;
	private TextView mobile;
	private TextView city;

	private MyPopupTitleWin locationWin;

	/**
	 * Snapshot taken once in initView; may be null, which initView and onClick check for.
	 */
	private UserInfo userInfo;

	/**
	 * Module name that OperationLogMgr.logClientInfo records on every construction.
	 */
	private final String modelName = "MineInfoView";

	private RelativeLayout passwordLayout;

	public MineInfoView(Context context) {
		super(context);
		initView();
	}

	public MineInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		userInfo = MainApp.getUserInfo();
		// Attaching to this LinearLayout makes the layout's rows children of this view, so the
		// findViewById calls below search inside it.
		LayoutInflater.from(getContext()).inflate(R.layout.mine_userinfo, this,
				true);
		// Only the mobile, city and password rows get this view as click listener; the name and
		// email rows do not respond to taps.
		nameLayout = (RelativeLayout) findViewById(R.id.namelayout);
		mobileLayout = (RelativeLayout) findViewById(R.id.mobilelayout);
		mobileLayout.setOnClickListener(this);

		emailLayout = (RelativeLayout) findViewById(R.id.emaillayout);
		cityLayout = (RelativeLayout) findViewById(R.id.citylayout);
		cityLayout.setOnClickListener(this);

		passwordLayout = (RelativeLayout) findViewById(R.id.passwordlayout);
		passwordLayout.setOnClickListener(this);

		city = (TextView) findViewById(R.id.city);
		email = (TextView) findViewById(R.id.email);
		mobile = (TextView) findViewById(R.id.mobile);
		name = (TextView) findViewById(R.id.username);

		if (userInfo != null) {
			// The nickname wins only when not blank, so a nickname of "  " falls back to the user
			// name.
			if (StringUtils.isNotBlank(userInfo.getNickname())) {
				name.setText(userInfo.getNickname());
			} else {
				name.setText(userInfo.getUserName());
			}

			// A null field leaves the layout's default text in place.
			if (null != userInfo.getMobilephone()) {
				mobile.setText(userInfo.getMobilephone());
			}
			if (null != userInfo.getEmail()) {
				email.setText(userInfo.getEmail());
			}
			if (null != userInfo.getCityName()) {
				city.setText(userInfo.getCityName());
			}
		}
		OperationLogMgr.getInstance().logClientInfo(modelName);
	}

	@Override
	public void onClick(View v) {
		// Rows are matched by identity against the stored layouts.
		if (v == passwordLayout) {
			Intent it = new Intent(getContext(), MineAlterPsw.class);
			Bundle b = new Bundle();
			// The mobile number travels under key "mobile" inside a Bundle stored as extra "info",
			// and is null when there is no user.
			b.putString("mobile", userInfo == null ? null : userInfo.getMobilephone());
			it.putExtra("info", b);
			getContext().startActivity(it);
		} else if (v == cityLayout) {
			// The city popup is built on the first tap and reused on later taps.
			if (locationWin == null) {
				locationWin = new MyPopupTitleWin(getContext());
				LocationView locationView = new LocationView(getContext());
				locationView.setOnLocationSelectedListener(new OnLocationSelectedListener() {
					@Override
					public boolean select(LocationInfo loc) {
						// A null selection only closes the popup and keeps the current location.
						if (loc != null) {
							// Only MainApp's location changes here; the city text updates when the
							// host calls refreshCity.
							MainApp.setLocationInfo(loc);
						}
						locationWin.dismiss();
						return false;
					}
				});
				locationWin.setContentView(locationView);
				locationWin.setTitle("城市选择");
			}
			locationWin.showFullWithSlideInUp(this);
		} else if (v == mobileLayout) {
			// Both branches use request code MINESETTINGPHONE, so the host's result handling treats
			// change and first-time binding alike.
			if (userInfo != null && StringUtils.isNotBlank(userInfo.getMobilephone())) {
				// Needs the view's context to be an Activity so the result returns to it; a
				// non-blank number opens the change screen with no extras.
				ActivityHelper.toActForResult((Activity) getContext(),
						MineChangePhoneAct.class, null, MineSettingAct.MINESETTINGPHONE);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setMessage("您尚未绑定任何手机号码，是否前去绑定？");
				builder.setPositiveButton("是，现在就去绑定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Passing a "title" is the only difference from the change path,
								// so the same screen can be used for first-time binding.
								Bundle bu = new Bundle();
								bu.putString("title", "绑定手机号");
								ActivityHelper.toActForResult(
										(Activity) getContext(),
										MineChangePhoneAct.class, bu, MineSettingAct.MINESETTINGPHONE);
							}
						});
				// The negative button has no action, so the dialog just closes.
				builder.setNegativeButton("不了，下次再说！",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).show();
			}
		}
	}

	/**
	 * Uses the cached last location if there is one; otherwise it asks MainApp for an update and
	 * sets the text in the callback, where a null result clears the field.
	 */
	public void refreshCity() {
		LocationInfo loc = MainApp.getLastLocationInfo();
		if (loc != null) {
			city.setText(loc.getCityName());
		} else {
			MainApp.updateLocationInfo(new OnLocationChangeListener() {
				@Override
				public void locationChanged(LocationInfo locInfo) {
					city.setText(locInfo == null ? null : locInfo.getCityName());
				}
			});
		}
	}

	public void refreshMobile() {
		// Rereads the UserInfo object captured at construction, not MainApp, and writes only a
		// non-blank number, so a blank value keeps the old text.
		if (StringUtils.isNotBlank(userInfo.getMobilephone())) {
			mobile.setText(userInfo.getMobilephone());
		}
	}
}
