/*
 * Lists car-wash stations and opens the detail screen for the tapped one. The list view loads type
 * 2 entries, and the item callback packs that row's CUID, LABELCN and bmClassId, together with
 * type 2, into a JSON string under the "data" extra, from which StationCleanDetailAct reads cuid
 * and type.
 */
package com.nortevia.app.module.station.activity;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.station.view.StationListView;
import com.lee.android.common.develop.ICallback;

/**
 * 洗车店列表
 */
public class StationCleanListAct extends BaseActionBarReturnAct implements ICallback  {
	StationListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("洗车店");
		listView = new StationListView(this);
		listView.setItemClickCallback(this);
		setContentView(listView);
		refreshData();
	}
	/**
	 * 刷新数据
	 */
	private void refreshData() {
		listView.freshData("",2);
	}
	/**
	 * 跳转页面
	 */
	@Override
	public void onCallback(Object... objects) {
		// objects[1] is the JSON row of the tapped station.
		JSONObject data = (JSONObject) objects[1];
		Bundle bundle = new Bundle();
		JSONObject json = new JSONObject();
		json.put("cuid", data.getString("CUID"));
		json.put("labelCn", data.getString("LABELCN"));
		json.put("bmClassId", data.getString("bmClassId"));
		json.put("type", 2);
		bundle.putString("data",json.toJSONString());
		ActivityHelper.toAct(this, StationCleanDetailAct.class, bundle);
	}
}
