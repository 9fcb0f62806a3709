/*
 * Lets the user pick bonus items for an order and returns the selection to the calling activity.
 * setDatas may run before the view exists: it stores order, items and type class, and onCreateView
 * passes them on to ShopOrderBonusListView once that view is found. refreshView keeps the confirm
 * button and the list's selection mode in step with singleSelect. The confirm callback, registered
 * with the list view and also called by the button, sends the selection as result code 100011 and
 * finishes the activity.
 */
package com.nortevia.app.module.shop.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.shop.view.ShopOrderBonusListView;
import com.lee.android.common.develop.ICallback;

/**
 * 订单确认时，选择优惠券等
 */
public class ShopOrderBonusFrag extends BaseFragment implements View.OnClickListener {
	private JSONObject order;
	private JSONArray datas;
	private int typeClass;
	private boolean singleSelect = true;// 单选标记，默认single

	private ShopOrderBonusListView listView;
	private Button confirmBtn;

	// args[0] 为选中的 JSONObject 或 JSONArray，结果回传给上一个界面
	private ICallback onDataConfirmListener = new ICallback() {
		@Override
		public void onCallback(Object... args) {
			JSONArray sels = null;
			// A single JSONObject is wrapped in a one-element array, so the result always holds a
			// JSON array.
			if (args[0] instanceof JSONArray) {
				sels = (JSONArray) args[0];
			} else if (args[0] instanceof JSONObject) {
				sels = new JSONArray();
				sels.add((JSONObject) args[0]);
			}
			Intent intent = new Intent();
			// The selection travels as a JSON string in the "data" extra.
			intent.putExtra("data", sels.toJSONString());
			getActivity().setResult(100011, intent);
			getActivity().finish();
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = LayoutInflater.from(this.getActivity()).inflate(R.layout.shop_order_bonus_frag, null);
		listView = (ShopOrderBonusListView) contentView.findViewById(R.id.shop_order_bonus_frag_list);
		listView.setOnDataConfirmListener(onDataConfirmListener);
		confirmBtn = (Button) contentView.findViewById(R.id.shop_order_bonus_frag_confirm);
		confirmBtn.setOnClickListener(this);
		refreshView();
		// Re-applies values stored by an earlier setDatas call now that listView exists to receive
		// them, and reruns refreshView with the data in place.
		setDatas(order, datas, typeClass);
		return contentView;
	}

	public void setDatas(JSONObject order, JSONArray datas, int typeClass) {
		this.order = order;
		this.datas = datas;
		this.typeClass = typeClass;
		if (listView != null) {
			listView.setDatas(order, datas, typeClass);
		}

		refreshView();

	}

	public boolean isSingleSelect() {
		return singleSelect;
	}

	public void setSingleSelect(boolean singleSelect) {
		this.singleSelect = singleSelect;
		refreshView();
	}

	private void refreshView() {
		// The confirm button shows only in multi-select mode with a non-empty item array; the null
		// checks let this run before onCreateView.
		if (singleSelect) {
			if (confirmBtn != null) {
				confirmBtn.setVisibility(View.GONE);
			}
		} else {
			if (confirmBtn != null) {
				if (datas != null && !datas.isEmpty()) {
					confirmBtn.setVisibility(View.VISIBLE);
				} else {
					confirmBtn.setVisibility(View.GONE);
				}
			}
		}
		if (listView != null) {
			listView.setSingleSelect(singleSelect);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == confirmBtn) {
			// The list view's current selection becomes args[0] of the same callback the list view
			// was given.
			onDataConfirmListener.onCallback(listView.getSelectData());
		}
	}
}
