/*
 * Puts the list of usable coupons in a fragment. onCreateView builds a new MineBonusListView and
 * loads it once. refreshData lets the host reload it afterwards.
 */
package com.nortevia.app.module.mine.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.mine.view.MineBonusListView;

/**
 * 我的优惠券，可用的优惠券列表
 * 
 */
public class MineBonusFrag extends BaseFragment {

	/**
	 * Null until onCreateView runs, so refreshData can tell whether a view exists to reload.
	 */
	private MineBonusListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new MineBonusListView(getActivity());
		// 视图新建后加载一次数据
		listView.refreshData();
		return listView;
	}

	/**
	 * 刷新数据，视图未创建时不做处理（创建视图时会加载）
	 */
	public void refreshData() {
		if (listView != null) {
			listView.refreshData();
		}
	}
}
