/*
 * Two-step picker for a city and then a district, each in a fragment created once and afterwards
 * hidden or shown in one container. Picking a city passes its LocationInfo to the district
 * fragment. Picking a district returns the district row as JSON text under the "district" extra
 * with result code 1, then closes. Back steps from district to city and closes at the city step.
 */
package com.nortevia.app.module.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.module.common.fragment.CityFrag;
import com.nortevia.app.module.common.fragment.DistrictFrag;
import com.lee.android.common.develop.ICallback;

public class DistrictSelectAct extends BaseActionBarReturnAct {

	FragmentManager fragmentManager;
	private ItemClickCallback itemClickCallback;

	private CityFrag cityFrag;
	private DistrictFrag districtFrag;
	
	private int curIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.getIntent().getExtras();

		setContentView(R.layout.common_fragment);
		itemClickCallback = new ItemClickCallback();
		// 获取一个Fragment管理器
		fragmentManager = getSupportFragmentManager();
		setFragement(0, null);
	}

	/**
	 * objects is the city click payload, with objects[1] a LocationInfo whose city name drives the
	 * district list. It is null when stepping back, which leaves the old list shown.
	 */
	public void setFragement(int index, final Object... objects) {
		
		// 获取fragment管理事务
		FragmentTransaction tt = fragmentManager.beginTransaction();
		hideFragments(tt);
		// 缓存当前fragment的索引
		curIndex = index;
		switch (index) {
		case 0:// 地区刷新
			setTitle("城市选择");
			if (cityFrag == null) {
				cityFrag = new CityFrag();
				cityFrag.setItemClickCallback(itemClickCallback);
				tt.add(R.id.common_fragment_context, cityFrag);
			} else {
				tt.show(cityFrag);
			}
			break;
		case 1:// 地区刷新
			setTitle("区县选择");
			if (districtFrag == null) {
				districtFrag = new DistrictFrag();
				districtFrag.setItemClickCallback(itemClickCallback);
				// A new fragment gets its city only once its view exists; an existing one below is
				// refreshed at once.
				districtFrag.setViewCreatedCallBack(new ICallback() {

					@Override
					public void onCallback(Object... objs) {
						if (objects != null) {

							LocationInfo city = (LocationInfo) objects[1];
							districtFrag.refreshData(city.getCityName());
						}
					}
				});
				tt.add(R.id.common_fragment_context, districtFrag);
			} else {
				tt.show(districtFrag);
				if (objects != null) {

					LocationInfo city = (LocationInfo) objects[1];
					districtFrag.refreshData(city.getCityName());
				}
			}
			break;
		}
		tt.commit();

	}

	// 隐藏Fragment
	private void hideFragments(FragmentTransaction transaction) {
		if (cityFrag != null)
			transaction.hide(cityFrag);

		if (districtFrag != null)
			transaction.hide(districtFrag);
	}

	/**
	 * Leaving from the city step, here or by the back key, sets no result, so the caller gets
	 * RESULT_CANCELED.
	 */
	@Override
	public void onReturnClick(View v) {
		if (curIndex > 0) {
			this.setFragement(curIndex - 1, null);
		} else {

			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (curIndex > 0) {
				this.setFragement(curIndex - 1, null);
				return false;
			}

			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private class ItemClickCallback implements ICallback {
		@Override
		public void onCallback(Object... objects) {
			// objects[0] identifies the source fragment by instance.
			Object obj = objects[0];
			if (obj == DistrictSelectAct.this.cityFrag) {

				DistrictSelectAct.this.setFragement(1, objects);
			} else if (obj == DistrictSelectAct.this.districtFrag) {
				// For example, a district row becomes data.getStringExtra("district"), holding its
				// JSON text, returned with result 1.
				JSONObject district = (JSONObject) objects[1];
				Intent data = new Intent();
				data.putExtra("district", district.toJSONString());
				DistrictSelectAct.this.setResult(1, data);
				DistrictSelectAct.this.finish();

			}
		}
	}

}
