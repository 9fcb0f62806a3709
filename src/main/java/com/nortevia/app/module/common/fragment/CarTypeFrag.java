package com.nortevia.app.module.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.module.common.view.CarTypeView;
import com.lee.android.common.develop.ICallback;

/**
 * 车型号选择
 * 
 * Shows a CarTypeView with the types of one brand. A picked type fires the item callback with
 * (this, brand, type); a tap on the brand on top fires the return callback.
 */
public class CarTypeFrag extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private CarTypeView carTypeView;
	private JSONObject carBrand;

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
		carTypeView = new CarTypeView(getActivity());
		carTypeView.setOnItemClickListener(this);
		carTypeView.findViewById(R.id.common_cartype_head).setOnClickListener(this);
		return carTypeView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (viewCreatedCallBack != null) {
			viewCreatedCallBack.onCallback(this);
		}
	}

	/**
	 * 加载品牌的车型号
	 * 
	 * @param carBrand 品牌（CUID、LABEL_CN、IMG）
	 */
	public void refreshData(JSONObject carBrand) {
		this.carBrand = carBrand;
		if (carTypeView != null) {
			carTypeView.refreshData(carBrand);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The view passed on is the CarTypeView, so the type comes from the adapter.
		JSONObject carType = (JSONObject) adapterView.getAdapter().getItem(position);
		if (itemClickCallback != null) {
			itemClickCallback.onCallback(this, carBrand, carType);
		}
	}

	@Override
	public void onClick(View v) {
		if (returnCallback != null) {
			returnCallback.onCallback(this);
		}
	}
}
