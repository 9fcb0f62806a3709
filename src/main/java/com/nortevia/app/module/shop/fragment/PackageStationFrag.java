/*
 * Hosts a PackageStation view and opens StationDetailAct for the tapped entry. The view gets this
 * fragment as its item callback, and the callback expects the view itself as the first argument
 * and the tapped row's JSON as the second.
 */
package com.nortevia.app.module.shop.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.shop.view.PackageStation;
import com.nortevia.app.module.station.activity.StationDetailAct;
import com.lee.android.common.develop.ICallback;

/** 门店列表，点击进入门店详情 */
public class PackageStationFrag extends BaseFragment implements ICallback {
	private PackageStation	view;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new PackageStation(this.getActivity());
		view.setItemClickCallback(this);
		view.initData();
		return view;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	}

	@Override
	public void onCallback(Object... objects) {
		Object obj = objects[0];
		// Callbacks whose first argument is any other object are ignored.
		if (obj == view) {
			JSONObject data = (JSONObject) objects[1];
			Bundle bundle = new Bundle();
			// The detail screen receives one JSON string under "data", with CUID, LABELCN and
			// bmClassId copied from the row and type fixed at "1".
			JSONObject json = new JSONObject();
			json.put("cuid", data.getString("CUID"));
			json.put("labelCn", data.getString("LABELCN"));
			json.put("bmClassId", data.getString("bmClassId"));
			json.put("type", "1");
			bundle.putString("data", json.toJSONString());
			ActivityHelper.toAct(this.getActivity(), StationDetailAct.class, bundle);
		}
	}
}
