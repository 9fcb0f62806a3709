package com.nortevia.app.module.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.view.ShopPackageView;

/**
 * 专项套餐列表
 * 
 * Lists the packages of the current car (ShopPackageView, with its empty view). Callers check
 * for a car before they open it. A package row opens PackageDetailAct for request code 1003, and
 * the list reloads when that screen returns, since a purchase changes the stock.
 */
public class PackageAct extends BaseActionBarReturnAct {
	public static final int ACT_REQ_PACKAGE_DETAIL = 1003;

	private ShopPackageView packageView;
	private String carId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.shop_package_title);

		CarInfo car = MainApp.getCarInfo();
		if (car == null) {
			Toast.makeText(this, "还未选择车型", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		carId = car.getCuid();

		setContentView(R.layout.shop_package_act);
		packageView = (ShopPackageView) findViewById(R.id.shop_package_act_view);
		packageView.refreshData(carId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACT_REQ_PACKAGE_DETAIL:
			packageView.refreshData(carId);
			break;
		default:
			break;
		}
	}
}
