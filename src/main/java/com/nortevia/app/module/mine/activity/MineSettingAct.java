/*
 * Shows one of three screens picked by the "type" extra: personal info, feedback, or about. The
 * about screen shows the package versionName plus a label taken from the "env" app property. For
 * the info view, the city refreshes whenever the window gains focus or any child result returns,
 * and the mobile number refreshes when the request code is MINESETTINGPHONE.
 */
package com.nortevia.app.module.mine.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.mine.view.MineInfoView;
import com.nortevia.app.module.mine.view.MineSettingFeedView;

public class MineSettingAct extends BaseActionBarReturnAct {
	MineInfoView myInfoView;
	public static final int MINESETTINGPHONE=3;
	private final String modelName="MineSettingAct";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		MainApp.getUserInfo();

		// Extras and a "type" value are required or this throws; each check is separate, and an
		// unmatched type sets no content.
		if (bundle.getString("type").equals("infomation")) 
		{
			myInfoView = new MineInfoView(this);
			setContentView(myInfoView);
		}
		if (bundle.getString("type").equals("feedback")) {
			setTitle("意见反馈");
			setContentView(new MineSettingFeedView(this));
		}
		if (bundle.getString("type").equals("about")) {
			setTitle("关于");
			setContentView(R.layout.mine_about_us);
			try {
				TextView textView=(TextView) findViewById(R.id.versionView);
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = "";
				
				// The "env" value maps to a label: online_test gives "beta", online gives none,
				// dev_test gives 开发测试版, anything else 开发版; e.g. online_test shows "V <versionName>
				// beta".
				if ("online_test".equals(MainApp.getAppProp("env","")))
				{
					version = "beta";
				}
				else if ("online".equals(MainApp.getAppProp("env","")))
				{
					version = "";
				}
				else if("dev_test".equals(MainApp.getAppProp("env","")))
				{
					version = "开发测试版";
				}
				else
				{
					version = "开发版";
				}
				
				textView.setText("V "+info.versionName+" "+version);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String modelName = "MineAbout";
			OperationLogMgr.getInstance().logClientInfo(modelName);
		}
		

	}

	public void onWindowFocusChanged(boolean hasFocus) 
	{
		if (hasFocus)
		{
			refreshCity();
		}
	}
	/**
	 * Both refresh helpers do nothing unless the info view was created.
	 */
	private void refreshCity(){
		if (myInfoView != null) {
			myInfoView.refreshCity();
		}
	}
	private void refreshMobile(){
		if (myInfoView != null) {
			myInfoView.refreshMobile();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The phone screen is expected to be started with request code MINESETTINGPHONE (3); the
		// city refreshes for every result.
		if(requestCode==MINESETTINGPHONE){
			refreshMobile();
		}
		refreshCity();
	}
	
}
