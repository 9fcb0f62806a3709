/*
 * Shows the user's cars, and lets the user delete one or make one the default car kept in MainApp.
 * refreshData loads the list through a single lazily built handler. setInfos fills the adapter
 * and, if no default car is set, makes the first car the default. Delete and set-default clicks
 * come back from the adapter and are sent to delCar and defaultCar. These share the isDel flag
 * with the list load, which decides whether a successful set-default closes the hosting activity
 * or keeps the view open.
 */
package com.nortevia.app.module.mine.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.widget.StretchListView;
import com.nortevia.app.module.mine.adapter.MineCarListAdapter;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MineCarView extends FrameLayout implements
		MineCarListAdapter.onRightItemClickListener, MineCarListAdapter.onDefaultItemClickListener, AdapterView.OnItemClickListener {

	private static final int WHAT_GETINFOS = 1;
	
	/**
	 * This and modelDelete are fed to OperationLogMgr.getModelPath to form the "emm" parameter for
	 * the set-default and delete requests.
	 */
	private final String modelName = "MineCarDefault";
	private final String modelDelete = "modelDelete";

	private StretchListView myListView;
	private MineCarListAdapter adapter;
	private Handler handler;
	
	/**
	 * With the value 0, a set-default chosen by the user finishes the activity; any other value
	 * set through setType keeps the view open.
	 */
	private int type = 0;
	/**
	 * True only between deleting the default car, or choosing a default car automatically, and the
	 * next successful defaultCar, so that call does not finish the activity.
	 */
	private boolean isDel = false;

	public MineCarView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.mine_car, this, true);

		myListView = (StretchListView)findViewById(R.id.mine_car_list);
		adapter = new MineCarListAdapter(context);
		adapter.setOnRightItemClickListener(this);
		adapter.setOnDefaultItemClickListener(this);
		myListView.setOnItemClickListener(this);
		myListView.setAdapter(adapter);
		
		//绑定空LIST
		LinearLayout myEmptyView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_list_emptyview, null);
		addView(myEmptyView);
		myListView.setEmptyView(myEmptyView);
	}
	
	public void refreshData() {
		getInfos();
	}
	
	public void setType(int number){
		type = number;
	}

	private void getInfos() {
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/UserAction/queryUserCar.do");
		req.setShowMask(true);
		req.setWhat(WHAT_GETINFOS);
		req.setShouldCache(false);
		HttpUtils.get(getContext(), req, getMyHandler());
	}
	
	/**
	 * Creates the handler once and reuses it for every list load. Each reply is read from the
	 * "response" string in the message data and parsed as JSON.
	 */
	private Handler getMyHandler() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String rp = msg.getData().getString("response");
					JSONObject jo = JSONObject.parseObject(rp);
					switch (msg.what) {
						case WHAT_GETINFOS : setInfos(jo); break;
					}
				}
			};
		}
		return handler;
	}
	
	/**
	 * When MainApp holds no default car, only the row at index 0 is sent to defaultCar, with isDel
	 * set first so that success does not finish the activity. An empty list sets no default.
	 */
	private void setInfos(JSONObject jo) {
		List<JSONObject> datas = new ArrayList<JSONObject>();
		if (jo.getBooleanValue("success")) {
			JSONArray array = jo.getJSONArray("result");
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				datas.add(obj);
				if (MainApp.getCarInfo() == null) { // 如果没有默认车型
					if (i == 0) {
						String carId = obj.getString("CAR_ID");
		 				CarInfo carInfo = new CarInfo();
		 				carInfo.setBrandName(obj.getString("BRAND_NAME"));
		 				carInfo.setBrandImg(obj.getString("BRAND_LOGO"));
		 				carInfo.setTypeName(obj.getString("TYPE_NAME"));
		 				carInfo.setCuid(carId);
		 				carInfo.setLabelCn(obj.getString("CAR_NAME"));
		 				carInfo.setImg(obj.getString("IMG"));
		 				carInfo.setCylinderCount(obj.getIntValue("CYLINDER_COUNT"));
		 				carInfo.setFirstMaintenanceKm(obj.getIntValue("FIRST_MAINTENANCE_KM"));
		 				carInfo.setPeriodMaintenanceKm(obj.getIntValue("PERIOD_MAINTENANCE_KM"));
		 				carInfo.setPeriodMaintenanceMonth(obj.getIntValue("PERIOD_MAINTENANCE_MONTH"));
		 				isDel = true;
		 				defaultCar(carInfo);
		 			}
	 			}
			}
			// Passes a new, unattached View to the list's onItemClick, the same call the row-click
			// handler makes with a real row.
			myListView.onItemClick(new View(getContext()));
			adapter.setDatas(datas);
		} else {
			Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRightItemClick(View v, int position) {
		// CUID is used for the delete URL, while CAR_ID is later compared with the default car's
		// cuid.
		JSONObject obj = (JSONObject) adapter.getItem(position);
		String cuid = obj.getString("CUID");
		String carId = obj.getString("CAR_ID");
		delCar(carId, cuid);
	}

	@Override
	public void onDelaultItemClick(View v, int position) {
		JSONObject item = (JSONObject) adapter.getItem(position);
		String carId = item.getString("CAR_ID");
		CarInfo carInfo = new CarInfo();
		carInfo.setBrandName(item.getString("BRAND_NAME"));
		carInfo.setBrandImg(item.getString("BRAND_LOGO"));
		carInfo.setTypeName(item.getString("TYPE_NAME"));
		// The CarInfo cuid holds CAR_ID, not the row's CUID field, which is why delCar compares
		// the default against carId.
		carInfo.setCuid(carId);
		carInfo.setLabelCn(item.getString("CAR_NAME"));
		carInfo.setImg(item.getString("IMG"));
		carInfo.setCylinderCount(item.getIntValue("CYLINDER_COUNT"));
		carInfo.setFirstMaintenanceKm(item.getIntValue("FIRST_MAINTENANCE_KM"));
		carInfo.setPeriodMaintenanceKm(item.getIntValue("PERIOD_MAINTENANCE_KM"));
		carInfo.setPeriodMaintenanceMonth(item.getIntValue("PERIOD_MAINTENANCE_MONTH"));
		defaultCar(carInfo);
	}

	 //--------------下面代码让listView中的每个item点击的时候高度展开
	 @Override
	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 myListView.onItemClick(view);
	 }


    /**
     * The car id goes in the URL query, and "emm" is sent through setParams. On success the
     * CarInfo becomes MainApp's default and the rows rebind to show it. A failure only shows a
     * toast and leaves isDel as it was.
     */
    private void defaultCar(final CarInfo carInfo) {
 		Map<String, String> params = new HashMap<String, String>();
 		params.put("emm", OperationLogMgr.getModelPath(modelName));
 		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/UserAction/defaultUserCar.do?cuid=" + carInfo.getCuid());
 		req.setShowMask(true);
 		req.setParams(params);
 		HttpUtils.get(getContext(), req, new Handler() {
 			@Override
 			public void handleMessage(Message msg) {
 				String rp = msg.getData().getString("response");
 				JSONObject jo = JSONObject.parseObject(rp);
 				if (jo.getBooleanValue("success")) {
 					MainApp.setCarInfo(carInfo);
 					adapter.notifyDataSetChanged();
 					if (type == 0 && !isDel){
 						// This cast requires the view to have been created with an Activity
 						// context.
 						Activity mActivity = (Activity)getContext();
 						mActivity.finish();
 					}else{
 						myListView.onItemClick(new View(getContext()));
 					}
 					isDel = false;
 				} else {
 					Toast.makeText(getContext(), "设置默认车型失败:"+jo.getString("msg"), Toast.LENGTH_SHORT).show();
 				}
 			}
 		});
	 }

	 @SuppressLint("HandlerLeak")
	private void delCar(final String carId, String cuid) {
		// isDel is cleared first; it is set again only if the deleted car turns out to be the
		// current default.
		isDel = false;//标记没有删除默认车型
 		Map<String, String> params = new HashMap<String, String>();
 		params.put("emm", OperationLogMgr.getModelPath(modelDelete));
 		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/UserAction/delUserCar.do?cuid=" + cuid);
 		req.setShowMask(true);
 		req.setParams(params);
 		HttpUtils.get(getContext(), req, new Handler() {
 			@Override
 			public void handleMessage(Message msg) {
 				String rp = msg.getData().getString("response");
 				JSONObject jo = JSONObject.parseObject(rp);
 				if (jo.getBooleanValue("success")) {
 					if (MainApp.getCarInfo() != null){
 						// When the deleted car was the default, the default is cleared so that the
 						// reload in refreshData picks the first remaining car. If no cars remain,
 						// isDel stays true.
 						if(MainApp.getCarInfo().getCuid().equals(carId)){
 							MainApp.setCarInfo(null);
 							isDel = true;
 						}
 					}
 					refreshData();
 				} else {
 					Toast.makeText(getContext(), "删除车型失败:"+jo.getString("msg"), Toast.LENGTH_SHORT).show();
 				}
 			}
 		});
	 }
}
