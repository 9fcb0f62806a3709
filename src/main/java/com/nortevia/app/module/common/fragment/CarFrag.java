package com.nortevia.app.module.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.module.common.view.CarView;
import com.lee.android.common.develop.ICallback;

/**
 * 车具体型号选择
 * 
 * Shows a CarView with the cars of one type. A picked car fires the item callback with (this,
 * brand, type, car); a tap on the brand on top fires the return callback.
 */
public class CarFrag extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private CarView carView;
	private JSONObject carBrand;
	private JSONObject carType;

	private ICallback itemClickCallback;
	private ICallback returnCallback;
	private ICallback viewCreatedCallBack;

	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}

	public void setReturnCallback(ICallback returnCallback) {
		this.returnCallback = returnCallback;
	}

	/**
	 * 视图创建后回调，此后才能refreshData
	 */
	public void setViewCreatedCallBack(ICallback viewCreatedCallBack) {
		this.viewCreatedCallBack = viewCreatedCallBack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		carView = new CarView(getActivity());
		carView.setOnItemClickListener(this);
		carView.findViewById(R.id.common_cartype_head).setOnClickListener(this);
		return carView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (viewCreatedCallBack != null) {
			viewCreatedCallBack.onCallback(this);
		}
	}

	/**
	 * 加载车型号的具体车型
	 * 
	 * @param carBrand 品牌（LABEL_CN、IMG）
	 * @param carType 车型号（CUID、LABEL_CN）
	 */
	public void refreshData(JSONObject carBrand, JSONObject carType) {
		this.carBrand = carBrand;
		this.carType = carType;
		if (carView != null) {
			carView.refreshData(carBrand, carType);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The view passed on is the CarView, so the car comes from the adapter.
		JSONObject car = (JSONObject) adapterView.getAdapter().getItem(position);
		if (itemClickCallback != null) {
			itemClickCallback.onCallback(this, carBrand, carType, car);
		}
	}

	@Override
	public void onClick(View v) {
		if (returnCallback != null) {
			returnCallback.onCallback(this);
		}
	}
}
