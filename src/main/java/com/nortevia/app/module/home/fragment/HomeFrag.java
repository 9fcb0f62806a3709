/*
 * Hosts a HomeThreeView as the home screen's entire content and forwards lifecycle events to it:
 * wallRefresh and changeAdvert on start, shutDown on pause, and refreshData whenever the window
 * regains focus, after the operation log's UI entrance is set to HOME.
 */
package com.nortevia.app.module.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.home.view.HomeThreeView;

/**
 * 主页
 */
public class HomeFrag extends BaseFragment {

	/**
	 * UI入口标记
	 */
	private final String uiEntrance = OperationLogMgr.HOME;

	/**
	 * 内容视图
	 */
	private HomeThreeView myContentView;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myContentView = new HomeThreeView(getActivity());
		return myContentView;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus does nothing; each regain re-marks the entrance and refreshes, so coming
		// back from another window updates the content.
		if (hasFocus) {
			OperationLogMgr.setUiEntrance(uiEntrance);
			refreshData();
		}
	}

	public void refreshData() {
		if (myContentView != null) {
			myContentView.refreshData();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		// Relies on onCreateView having run, since myContentView is assigned only there.
		myContentView.wallRefresh();
		myContentView.changeAdvert();
		super.onStart();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		myContentView.shutDown();
		super.onPause();
	}

}
