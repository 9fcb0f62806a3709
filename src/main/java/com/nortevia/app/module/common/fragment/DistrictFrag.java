/*
 * Hosts a DistrictView and passes the chosen district row to the item callback. The caller must
 * wait for the view-created callback, which onViewCreated fires with this fragment, before calling
 * refreshData(cityName).
 */
package com.nortevia.app.module.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.module.common.view.DistrictView;
import com.lee.android.common.develop.ICallback;

/**
 * 区县选择
 * 
 * Shows a DistrictView. A picked district fires the item callback with (this, JSONObject
 * district).
 */
public class DistrictFrag extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Null until onCreateView runs, which is why refreshData checks it.
	 */
	private DistrictView districtView;
	private ICallback itemClickCallback;
	private ICallback viewCreatedCallBack;

	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}

	/**
	 * 视图创建后回调，此后才能refreshData
	 */
	public void setViewCreatedCallBack(ICallback viewCreatedCallBack) {
		this.viewCreatedCallBack = viewCreatedCallBack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		districtView = new DistrictView(getActivity());
		districtView.setOnItemClickListener(this);
		return districtView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (viewCreatedCallBack != null) {
			viewCreatedCallBack.onCallback(this);
		}
	}

	/**
	 * 加载城市的区县
	 * 
	 * @param cityName
	 */
	public void refreshData(String cityName) {
		// The city name is not stored, so a call made before the view exists is lost rather than
		// replayed later.
		if (districtView != null) {
			districtView.refreshData(cityName);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The row is read from the adapter, not from the clicked view; the cast expects
		// DistrictView's adapter to hold JSONObject rows.
		JSONObject district = (JSONObject) adapterView.getAdapter().getItem(position);
		if (itemClickCallback != null) {
			itemClickCallback.onCallback(this, district);
		}
	}
}
