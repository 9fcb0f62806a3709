/*
 * Wraps a LocationView in a fragment and passes the city the user picks to the item callback as
 * (this, city), so one callback can tell which fragment sent it. It keeps no view field and has no
 * refresh or view-created step.
 */
package com.nortevia.app.module.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.module.common.view.LocationView;
import com.nortevia.app.module.home.listener.OnLocationSelectedListener;
import com.lee.android.common.develop.ICallback;

/**
 * 城市选择
 * 
 * Shows a LocationView. A picked city fires the item callback with (this, LocationInfo city).
 */
public class CityFrag extends Fragment implements OnLocationSelectedListener {

	private ICallback itemClickCallback;

	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LocationView locationView = new LocationView(getActivity());
		locationView.setOnLocationSelectedListener(this);
		return locationView;
	}

	@Override
	public boolean select(LocationInfo locationInfo) {
		// With no callback set, the pick is dropped.
		if (itemClickCallback != null) {
			itemClickCallback.onCallback(this, locationInfo);
		}
		// Reports true whether or not a callback was set.
		return true;
	}
}
