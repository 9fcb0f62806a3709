/*
 * Walks the user through a three-step car choice: brand, then type, then model. Each step has its
 * own fragment, created once and later hidden or shown in one container. Item clicks come back
 * through ItemClickCallback, which moves to the next step and carries the chosen JSON rows along.
 * Picking a model, or a search hit on the brand screen, builds a CarInfo and saves it with addCar.
 * A successful save stores the car in MainApp, sets a result code and closes the screen, while
 * back navigation steps to the previous fragment before leaving.
 */
package com.nortevia.app.module.common.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.fragment.CarBrandFrag;
import com.nortevia.app.module.common.fragment.CarFrag;
import com.nortevia.app.module.common.fragment.CarTypeFrag;
import com.nortevia.app.module.home.activity.HomeAct;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CarSelectAct extends BaseActionBarReturnAct {
	FragmentManager fragmentManager;
	private ItemClickCallback itemClickCallback;
	private SearchItemClickCallback searchItemClickCallback;
	private CarBrandFrag carBrandFrag;
	private CarTypeFrag carTypeFrag;
	private CarFrag carFrag;

	private String modelName = "";
	/**
	 * Key given to OperationLogMgr.getModelPath to tag the save request.
	 */
	private String modelCarSava = "modelCarSava";
	/**
	 * Current step: 0 brand, 1 type, 2 model; also drives back navigation.
	 */
	private int curIndex = 0;

	/**
	 * Filled from a non-blank "package" extra. After a save it picks the result code: self 1111,
	 * normal 2222, special 3333, any other value 0.
	 */
	private String value = "";

	/**
	 * Set when a model pick starts a save and cleared when the response arrives, so repeated taps
	 * during the request send no second save.
	 */
	private volatile boolean lock = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			b.getString("params");

			if (StringUtils.isNotBlank(b.getString("package"))) {

				this.value = b.getString("package");
			}

		}

		setContentView(R.layout.common_fragment);
		itemClickCallback = new ItemClickCallback();
		searchItemClickCallback = new SearchItemClickCallback();
		// 获取一个Fragment管理器
		fragmentManager = getSupportFragmentManager();
		// Always opens on the brand step with no data carried in.
		setFragement(0, null);
	}

	/**
	 * Switches to step index by hiding every created fragment, then adding the target on first use
	 * or showing it. objects is the item-click payload: [0] the source fragment, [1] the brand
	 * JSON, [2] the type JSON. It is null when stepping back, so the shown fragment keeps its old
	 * data. An index outside 0 to 2 leaves every fragment hidden.
	 */
	public void setFragement(int index, final Object... objects) {
		if (index != curIndex) {
		}
		if (curIndex == 0) {
		} else if (curIndex == 1) {
		} else if (curIndex == 2) {
		}

		// 获取fragment管理事务
		FragmentTransaction tt = fragmentManager.beginTransaction();
		hideFragments(tt);
		// 缓存当前fragment的索引
		curIndex = index;
		if (curIndex == 0) {
			this.modelName = "CarSelectBrand";
		} else if (curIndex == 1) {
			this.modelName = "CarSelectType";
		} else if (curIndex == 2) {
			this.modelName = "CarSelect";
		}

		switch (index) {
		case 0:// 车品牌刷新
			setTitle(getResources().getString(R.string.common_carbrand_select));
			if (carBrandFrag == null) {
				carBrandFrag = new CarBrandFrag();
				carBrandFrag.setItemClickCallback(itemClickCallback);
				carBrandFrag
						.setSearchItemClickCallback(this.searchItemClickCallback);
				tt.add(R.id.common_fragment_context, carBrandFrag);
			} else {
				tt.show(carBrandFrag);
			}
			break;
		case 1:// 车型号刷新
			setTitle(getResources().getString(R.string.common_cartype_select));
			if (carTypeFrag == null) {
				carTypeFrag = new CarTypeFrag();
				carTypeFrag.setItemClickCallback(itemClickCallback);
				carTypeFrag.setReturnCallback(new ICallback() {
					@Override
					public void onCallback(Object... objs) {
						onReturnClick(null);
					}
				});
				// A new fragment has no view yet, so the brand is handed over in its view-created
				// callback rather than at once.
				carTypeFrag.setViewCreatedCallBack(new ICallback() {

					@Override
					public void onCallback(Object... objs) {
						if (objects != null) {

							JSONObject carBrand = (JSONObject) objects[1];
							carTypeFrag.refreshData(carBrand);
						}
					}
				});
				tt.add(R.id.common_fragment_context, carTypeFrag);
			} else {
				tt.show(carTypeFrag);
				// An existing fragment already has its view, so it is refreshed at once.
				if (objects != null) {

					JSONObject carBrand = (JSONObject) objects[1];
					carTypeFrag.refreshData(carBrand);
				}
			}
			break;
		case 2:// 车刷新
			setTitle(getResources().getString(R.string.common_car_select));
			if (carFrag == null) {
				carFrag = new CarFrag();
				carFrag.setItemClickCallback(itemClickCallback);
				carFrag.setReturnCallback(new ICallback() {
					@Override
					public void onCallback(Object... objs) {
						onReturnClick(null);
					}
				});
				// Same deferral as the type step; the model list needs both the brand ([1]) and
				// the type ([2]).
				carFrag.setViewCreatedCallBack(new ICallback() {

					@Override
					public void onCallback(Object... objs) {
						if (objects != null) {

							JSONObject carBrand = (JSONObject) objects[1];
							JSONObject carType = (JSONObject) objects[2];
							carFrag.refreshData(carBrand, carType);
						}
					}
				});
				tt.add(R.id.common_fragment_context, carFrag);
			} else {
				tt.show(carFrag);
				if (objects != null) {

					JSONObject carBrand = (JSONObject) objects[1];
					JSONObject carType = (JSONObject) objects[2];
					carFrag.refreshData(carBrand, carType);
				}
			}
			break;
		}
		tt.commit();

		// 日志+1
		OperationLogMgr.getInstance().logClientInfo(modelName);
	}

	// 隐藏Fragment
	private void hideFragments(FragmentTransaction transaction) {
		if (carBrandFrag != null)
			transaction.hide(carBrandFrag);
		if (carTypeFrag != null)
			transaction.hide(carTypeFrag);
		if (carFrag != null)
			transaction.hide(carFrag);
	}

	@Override
	public void onReturnClick(View v) {
		// Back moves one step. At the first step, an "Act" bundle with fromAct WelcomeAct marks
		// the visit and replaces this screen with HomeAct. An "Act" bundle with any other origin
		// leaves the screen open.
		if (curIndex > 0) {
			this.setFragement(curIndex - 1, null);
		} else {
			if (this.getIntent().getBundleExtra("Act") != null) {

				if (StringUtils.isNotBlank(this.getIntent()
						.getBundleExtra("Act").getString("fromAct"))
						&& this.getIntent().getBundleExtra("Act")
								.getString("fromAct")
								.equals("WelcomeAct")) {
					MainApp.setVisited();
					ActivityHelper.replaceAct(this, HomeAct.class, null);
				}

			} else {
				// Result 0 is Activity.RESULT_CANCELED.
				setResult(0);
				finish();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps back like onReturnClick, but at the first step it always closes with
		// result 0 without checking the "Act" bundle; both branches return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (curIndex > 0) {
				this.setFragement(curIndex - 1, null);
				return false;
			}

			setResult(0);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private class ItemClickCallback implements ICallback {
		@Override
		public void onCallback(Object... objects) {
			// Fragments are told apart by identity, so objects[0] must be the very instance held
			// in these fields.
			Object obj = objects[0];
			if (obj == CarSelectAct.this.carBrandFrag) {
				CarSelectAct.this.setFragement(1, objects);
			} else if (obj == CarSelectAct.this.carTypeFrag) {
				CarSelectAct.this.setFragement(2, objects);

			} else if (obj == CarSelectAct.this.carFrag) {

				if (!lock) {
					lock = true;

					// A model click carries [fragment, brand, type, model]; the LABEL_CN and IMG
					// fields of each row, plus the model's maintenance numbers, fill the CarInfo.
					JSONObject carBrand = (JSONObject) objects[1];
					JSONObject carType = (JSONObject) objects[2];
					JSONObject car = (JSONObject) objects[3];

					CarInfo carInfo = new CarInfo();
					carInfo.setBrandName(carBrand.getString("LABEL_CN"));
					carInfo.setBrandImg(carBrand.getString("IMG"));
					carInfo.setTypeName(carType.getString("LABEL_CN"));
					carInfo.setCuid(car.getString("CUID"));
					carInfo.setLabelCn(car.getString("LABEL_CN"));
					carInfo.setCylinderCount(car.getIntValue("CYLINDER_COUNT"));
					carInfo.setFirstMaintenanceKm(car
							.getIntValue("FIRST_MAINTENANCE_KM"));
					carInfo.setPeriodMaintenanceKm(car
							.getIntValue("PERIOD_MAINTENANCE_KM"));
					carInfo.setPeriodMaintenanceMonth(car
							.getIntValue("PERIOD_MAINTENANCE_MONTH"));
					carInfo.setImg(car.getString("IMG"));

					addCar(carInfo);
				}
			}
		}
	}

	/**
	 * Posts only the car's CUID, wrapped as JSON under userCar (CUID x gives {"CAR_ID":"x"}),
	 * along with the emm log path; the rest of CarInfo is kept locally once the save succeeds.
	 */
	private void addCar(final CarInfo carInfo) {
		HttpReq req = new HttpReq(MainApp.getAppCtx()
				+ "/UserAction/saveUserCar.do");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("CAR_ID", carInfo.getCuid());
		Map<String, String> params = new HashMap<String, String>();
		params.put("userCar", JSON.toJSONString(map));
		params.put("emm",
				OperationLogMgr.getModelPath(this.modelCarSava));
		req.setParams(params);
		HttpUtils.post(this, req, new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Cleared before parsing, so any reply, good or bad, lets the user pick again.
				lock = false;
				String rp = msg.getData().getString("response");
				JSONObject jo = JSONObject.parseObject(rp);
				// The result is first set to 1. When a "package" value was given, it is then
				// replaced by the mapped code; for example, "normal" gives 2222 and an unknown
				// value gives 0.
				if (jo.getBooleanValue("success")) {
					MainApp.setCarInfo(carInfo);
					CarSelectAct.this.setResult(1, null);
					// On a first visit, HomeAct is opened through ActivityHelper.replaceAct and
					// the visit is then marked.
					if (MainApp.isFirstVisit()) {
						ActivityHelper
								.replaceAct(CarSelectAct.this, HomeAct.class, null);
						MainApp.setVisited();
					}
					if (StringUtils.isNotBlank(value)) {

						int resultCode = 0;
						if (value.equalsIgnoreCase("self")) {

							resultCode = 1111;

						} else if (value.equalsIgnoreCase("normal")) {

							resultCode = 2222;
						} else if (value.equalsIgnoreCase("special")) {
							resultCode = 3333;

						}
						CarSelectAct.this.setResult(resultCode);
						CarSelectAct.this.finish();
					} else {
						CarSelectAct.this.finish();
					}
				} else {
					// On failure the server's msg is shown and the screen stays open for another
					// pick.
					Toast.makeText(
							CarSelectAct.this,
							"[\u670d\u52a1\u5f02\u5e38]"
									+ jo.getString("msg"),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Handles a search hit from the brand screen. objects[1] is a row with lowercase keys, mapped
	 * to the same CarInfo fields. This path saves without checking lock.
	 */
	private class SearchItemClickCallback implements ICallback {

		@Override
		public void onCallback(Object... objects) {
			JSONObject car = (JSONObject) objects[1];

			CarInfo carInfo = new CarInfo();
			carInfo.setBrandName(car.getString("brand"));
			carInfo.setBrandImg(car.getString("brand_img"));
			carInfo.setTypeName(car.getString("type"));
			carInfo.setCuid(car.getString("cuid"));
			carInfo.setLabelCn(car.getString("label_cn"));
			carInfo.setImg(car.getString("img"));
			carInfo.setCylinderCount(car.getIntValue("cylinder_count"));
			carInfo.setFirstMaintenanceKm(car
					.getIntValue("first_maintenance_km"));
			carInfo.setPeriodMaintenanceKm(car
					.getIntValue("period_maintenance_km"));
			carInfo.setPeriodMaintenanceMonth(car
					.getIntValue("period_maintenance_month"));
			addCar(carInfo);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (curIndex == 0) {
		} else if (curIndex == 1) {
		} else if (curIndex == 2) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (curIndex == 0) {
		} else if (curIndex == 1) {
		} else if (curIndex == 2) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (curIndex == 0) {
		} else if (curIndex == 1) {

		} else if (curIndex == 2) {
		}
	}
}
