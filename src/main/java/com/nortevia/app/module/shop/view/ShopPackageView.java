/*
 * Shows a list of packages for one car, fetched from the server's package endpoint ten rows at a
 * time. Pull-down reloads from offset 0, pull-up asks for the next page from lastIndex, and
 * refreshData(String) switches to another car and reloads. All requests share one Handler that
 * parses the reply and passes it to setInfo. setInfo uses the "start" the server echoes back to
 * choose between replacing and appending rows, moves lastIndex forward and toggles a separate
 * empty view. Tapping a row opens the package detail screen for a result.
 */
package com.nortevia.app.module.shop.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.activity.PackageDetailAct;
import com.nortevia.app.module.shop.adapter.PackageAdapter;
import com.nortevia.app.module.shop.activity.PackageAct;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopPackageView extends LinearLayout implements AdapterView.OnItemClickListener {
	private Handler handler;
	private MyPullToRefreshListView listView;
	private PackageAdapter adapter;
	/**
	 * Offset of the next pull-up page, taken from the server's echoed params in setInfo rather
	 * than from the number of rows received.
	 */
	private int lastIndex;
	private String carId;
	private PackageEmptyView pkEmptyView;
	/**
	 * Passed through OperationLogMgr.getModelPath as the "emm" parameter of every request.
	 */
	private final String modelName="ShopPackageView";

	public ShopPackageView(Context context) {
		super(context);
		initView();
	}

	public ShopPackageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.shop_package, this, true);
		listView = (MyPullToRefreshListView) findViewById(R.id.package_list);
		listView.getRefreshableView().setSelector(getResources().getDrawable(R.drawable.view_theme4));
		pkEmptyView = (PackageEmptyView) findViewById(R.id.package_empty_view);
		listView.setErrorText("获取套餐失败，请稍后再试");
		// The list's no-data text is blank; the empty state comes from pkEmptyView, which setInfo
		// toggles.
		listView.setNoDateText("");
		adapter = new PackageAdapter(getContext());
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Records when the pull-down happened, shown in the pull header.
				String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("更新时间：" + label);
				refreshData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
		listView.setOnItemClickListener(this);

		// The car is read here, and pull-down and pull-up use the stored carId.
		CarInfo carInfo = MainApp.getCarInfo();
		carId = carInfo.getCuid();
	}

	private void loadMore() {
		// After a first page with start 0 and limit 10, lastIndex is 10, so this asks for rows
		// from 10 onward.
		loadData(carId, lastIndex, 10);
	}

	private void refreshData() {
		loadData(carId, 0, 10);
	}

	/**
	 * Stores the given car as carId and loads its first page.
	 */
	public void refreshData(String carId) {
		this.carId = carId;
		loadData(carId, 0, 10);
	}

	public int getCount() {
		return adapter.getCount();
	}

	private void loadData(String carId, int start, int limit) {
		listView.setInitMsg();

		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/PackageAction/getSpGoods.do");
		// Caching is off, so every pull reaches the server.
		req.setShouldCache(false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("carId", carId);
		params.put("start", start + "");
		params.put("limit", limit + "");
		params.put("emm", OperationLogMgr.getModelPath(modelName));        
		req.setParams(params);

		// The reply goes to the shared handler, which getMyHandler creates on the first request.
		HttpUtils.get(getContext(), req, getMyHandler());
	}

	private Handler getMyHandler() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Runs for every reply, success or failure.
					MaskHelper.unmask(getContext());
					String rp = msg.getData().getString("response");
					JSONObject jo = JSON.parseObject(rp);
					// On failure the spinner stops and the server's msg is shown as a toast; rows
					// and lastIndex stay as they were.
					if (jo.getBooleanValue("success")) {
						JSONArray result = jo.getJSONArray("result");
						setInfo(jo);
					} else {
						listView.onRefreshComplete();
						Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}
			};
		}
		return handler;
	}

	private void setInfo(JSONObject jo) {
		listView.onRefreshComplete();
		if (jo.getBooleanValue("success")) {
			// The server echoes the request params as a JSON string, and its start decides the
			// page. A start of 0 clears the rows, so a refresh replaces them instead of adding to
			// them.
			String jpStr = jo.getString("params");
			JSONObject jp = JSONObject.parseObject(jpStr);
			List<JSONObject> data = adapter.getData();
			int start = jp.getIntValue("start");
			if (start == 0) {
				data.clear();
			}
			// With start 10 and limit 10, lastIndex becomes 20 even if fewer than 10 rows came
			// back.
			lastIndex = start + jp.getIntValue("limit");
			JSONArray array = jo.getJSONArray("result");
			for (int i = 0; i < array.size(); i++) {
				data.add(array.getJSONObject(i));
			}
			// The list from getData was changed in place and is handed back here.
			adapter.setData(data);
		}

		// The empty view follows the total row count after the merge, not the size of this page.
		if (adapter.getCount() == 0) {
			pkEmptyView.setVisibility(View.VISIBLE);
		} else {
			pkEmptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
		int goodsId = json.getIntValue("GOODS_ID");
		String activityId = json.getString("ACTIVITY_ID");
		String categoryId = json.getString("CATEGORY_ID");

		Bundle bundle = new Bundle();
		bundle.putString("categoryId", categoryId);
		bundle.putString("goodsId", goodsId + "");
		// The screen opens for a result with request code ACT_REQ_PACKAGE_DETAIL. GOODS_ID is read
		// as a number and passed on as text.
		ActivityHelper.toActForResult((Activity) getContext(), PackageDetailAct.class, bundle, PackageAct.ACT_REQ_PACKAGE_DETAIL);
	}
}
