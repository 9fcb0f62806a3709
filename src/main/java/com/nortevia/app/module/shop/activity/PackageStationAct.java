package com.nortevia.app.module.shop.activity;

import android.os.Bundle;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.shop.fragment.PackageStationFrag;

/**
 * 套餐适用门店
 * 
 * Opened from a package detail (extras goodsId and categoryId). Shows the station list of
 * PackageStationFrag; a station opens its detail.
 */
public class PackageStationAct extends BaseActionBarReturnAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.shop_package_station_title);
		setContentView(R.layout.shop_package_station_act);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.shop_package_station_act_content, new PackageStationFrag()).commit();
		}
	}
}
