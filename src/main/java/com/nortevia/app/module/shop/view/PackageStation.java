/*
 * Shows service stations in a pull-to-refresh list fetched from the server ten at a time, with
 * popups for choosing a city and a sort order. Every request goes through loadData. The shared
 * handler fills the adapter from the reply and records lastIndex and column, which loadMore
 * compares to decide whether another page exists. initData has to be called to load the first page
 * and to fill both popups. Choices from the popups arrive in onCallback and sortCallback, which
 * store cityId, citySelected and sortcd so that later refreshes and pages reuse them. Row taps
 * pass the row's JSON to itemClickCallback.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.widget.win.TitlePopup;
import com.nortevia.app.module.station.adapter.StationListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class PackageStation extends FrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener, ICallback
{
	//结束刷新
	private final static int FINISH_DATA_LOAD = 1;
	//加载数据
	private final static int DATA_LOAD = 2;
	
	private MyPullToRefreshListView resultList;
	//结果展示适配器
	private StationListAdapter resultListAdapter;
	
	private FontAwesomeText viewTriggleBtn;
	private TextView cityText;
	private TextView sortText;
	private ICallback itemClickCallback;
	private View cityView;
	private String cityId; 
	//记录排序方式
	private String sortcd = "";
	TitlePopup popupView;
	TitlePopup sortPopup;
	private JSONObject locaInfo;
	
	private boolean citySelected = false;
	private View sortView;
	//记录最后一页
	private int lastIndex;
	//记录总条数
	private int column;
	
	/**
	 * 通用handler
	 */
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject obj = JSONObject.parseObject(rp);
			switch (msg.what) {
			case FINISH_DATA_LOAD:
				resultList.onRefreshComplete();
				break;
			case DATA_LOAD:
				if (obj.getBooleanValue("success")) {
					resultListAdapter.setDatas(obj);
					String jpStr = obj.getString("params");
					JSONObject jp = JSONObject.parseObject(jpStr);
					int start = jp.getIntValue("start");
					// For example, start 10 and limit 10 give lastIndex 20, and loadMore then asks
					// for offset 20 only while 20 is less than numFound.
					lastIndex = start + jp.getIntValue("limit");
					JSONObject returnObj = obj.getJSONObject("response");
					column = obj.getIntValue("numFound");
					resultListAdapter.setDatas(obj);
				} else {
					Toast.makeText(getContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				// Runs after both success and failure, so the pull spinner always stops once a
				// reply arrives.
				resultList.onRefreshComplete();
				break;	
			default:
				break;
			}
		};
	};
	
	private ICallback sortCallback = new ICallback() {
		
		@Override
		public void onCallback(Object... objects) {
			Object obj = objects[0];
			// Reacts only to items picked in the sort popup and ignores any other sender.
			if (obj == sortPopup) {
				JSONObject data = (JSONObject)objects[1];
				// Kept so later refreshes, pages and city choices use the same sort.
				sortcd = data.getString("SORTCONDITION");
				selectSortStation(data, data.getString("SORTCONDITION"));
				// The sort label is taken from the chosen item's CITYNAME key.
				sortText.setText(data.getString("CITYNAME"));
				sortPopup.dismiss();
			}
			
		}
	};

	public PackageStation(Context context) {
		super(context);
		initView();
	}

	public PackageStation(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}
	
	private void initView() {
		// Attaches the layout to this FrameLayout, so the findViewById calls below search the
		// inflated content.
		LayoutInflater.from(getContext()).inflate(R.layout.stationtwo, this, true);
		resultList = (MyPullToRefreshListView) findViewById(R.id.station_two_list);
		resultListAdapter = new StationListAdapter(getContext());
		resultList.setAdapter(resultListAdapter);
		resultList.setNoDateText("该区域暂无签约服务店");
		resultList.setErrorText("获取服务店失败，请稍后再试");
		// Pulling down reloads from offset 0, and pulling up asks for the next page.
		resultList.setOnPull2RefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				doRefresh();
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
		resultList.setOnItemClickListener(this);
		viewTriggleBtn = (FontAwesomeText) findViewById(R.id.list_two_viewtriggle);
		viewTriggleBtn.setOnClickListener(this);
		
		cityText = (TextView) findViewById(R.id.citytext);
		sortText = (TextView) findViewById(R.id.sorttext);
		
		/** 城市选择框 */
		cityView = findViewById(R.id.station_city);
		cityView.setOnClickListener(this);
		popupView = new TitlePopup(getContext());
		popupView.setPopupItemCallback(this);
		
		sortView = findViewById(R.id.station_sort);
		sortView.setOnClickListener(this);
		sortPopup = new TitlePopup(getContext());
		sortPopup.setPopupItemCallback(sortCallback);
		sortPopup.setTitleText("选择排序方式");
		//坐标参数
		locaInfo = new JSONObject();
		LocationInfo info = MainApp.getLastLocationInfo();
		if(info != null) {
			locaInfo.put("long", info.getLongitude());
			locaInfo.put("lat", info.getLatitude());
		}
	}
	
	private void doRefresh() {
		// Until a city is picked, requests send an empty city id.
		if (!citySelected) {
			loadData(locaInfo.toString(), "", sortcd, 0, 10, DATA_LOAD);
		} else {
			loadData(locaInfo.toString(), cityId, sortcd, 0, 10, DATA_LOAD);
		}
	}
	
	private void loadMore() {
		//获取后一页的数据
		if (!citySelected) {
			// Once lastIndex reaches the total, no request is sent; the handler only ends the
			// refresh animation.
			if (lastIndex < column) {
				loadData(locaInfo.toString(), "", sortcd, lastIndex, 10, DATA_LOAD);
			} else {
				handler.sendEmptyMessage(FINISH_DATA_LOAD);
			}
		} else {
			if (lastIndex < column) {
				loadData(locaInfo.toString(), cityId, sortcd, lastIndex, 10, DATA_LOAD);
			} else {
				handler.sendEmptyMessage(FINISH_DATA_LOAD);
			}
		}
	
	}
	
	@Override
	public void onClick(View v) {
		if (v == viewTriggleBtn) {
			// triggleViewType returns the new view type. Type 2 shows the list icon, and any other
			// value shows the picture icon.
			int viewType = resultListAdapter.triggleViewType();
			if (viewType == 2) {
				viewTriggleBtn.setIcon("fa-th-list");
			} else {
				viewTriggleBtn.setIcon("fa-picture-o");
			}
		} else if (v == cityView) {
			popupView.show(v);
		} else if (v == sortView) {
			sortPopup.show(v);
		}
	}
	
	public void closePopup() {
		popupView.dismiss();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View item, int pos, long arg3) {
		// Row data comes from the list's own adapter. A null row is ignored, and the callback
		// receives this view plus the row JSON.
		JSONObject data = (JSONObject) ((Adapter) parent.getAdapter()).getItem(pos);
		if (data != null) {
			if (itemClickCallback != null) {
				itemClickCallback.onCallback(this, data);
			}
		}
	}
	
	//获取店铺列表数据
	private void loadData(String info, String city, String type, int start, int limit, int what) {
		// Sets the list's status message before each request; the reply is posted to the shared
		// handler with the given what code.
		resultList.setInitMsg();
		String url = MainApp.getAppCtx() + "/StationAction/getStationList.do?";
		HttpReq req = new HttpReq(url);
		req.setWhat(what);
		Map<String, String> params = new HashMap<String, String>();
		params.put("cityId", city);
		params.put("locationInfo", info);
		params.put("sortCondition", type);
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		req.setParams(params);
		HttpUtils.get(getContext(), req, handler);
	}
	
	/**
	 * Always asks for the first page with an empty city and sort, whatever is currently selected,
	 * and then fetches the contents of the city and sort popups.
	 */
	public void initData() {
		loadData(locaInfo.toString(), "", "", 0, 10, DATA_LOAD);
		getStationCity();
		getSortMethod();
	}
	
	//获取开通服务店的城市
	private void getStationCity() {
		String url = MainApp.getAppCtx() + "/StationAction/getStationCity.do";
		HttpReq req = new HttpReq(url);
		HttpUtils.get(getContext(), req, new Handler() {
			public void handleMessage(Message msg) {
				String rp = msg.getData().getString("response");
				JSONObject obj = JSONObject.parseObject(rp);
				if (obj.getBooleanValue("success")) {
					popupView.initData(obj);
				} else {
					Toast.makeText(getContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			};
		});
	}
	
	//获取排序方式
	private void getSortMethod() {
		String url = MainApp.getAppCtx() + "/StationAction/getSortMethod.do";
		HttpReq req = new HttpReq(url);
		HttpUtils.get(getContext(), req, new Handler() {
			public void handleMessage(Message msg) {
				String rp = msg.getData().getString("response");
				JSONObject obj = JSONObject.parseObject(rp);
				if (obj.getBooleanValue("success")) {
					sortPopup.initData(obj);
				} else {
					Toast.makeText(getContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			};
		});
	}
	
	@Override
	public void onCallback(Object... objects) {
		Object obj = objects[0];
		// Only picks from the city popup are handled. Their CITY_ID and CITYNAME fill cityId and
		// the city label.
		if (obj == popupView) {
			JSONObject data = (JSONObject)objects[1];
			cityId = data.getString("CITY_ID");
			selectCityStation(data, cityId);
			cityText.setText(data.getString("CITYNAME"));
			citySelected = true;
			popupView.dismiss();
		}
	}
	
	private void  selectCityStation(JSONObject obj, String cityId) {
		// A city choice reloads from offset 0 with the device's coordinates as the location
		// parameter.
		loadData(locaInfo.toString(), cityId, sortcd, 0, 10, DATA_LOAD);
		citySelected = true;
	}
	
	private void selectSortStation(JSONObject obj, String sortCondition) {
		// A new sort keeps the chosen city, if there is one, and restarts from offset 0.
		loadData(locaInfo.toString(), citySelected ? cityId : "", sortCondition, 0, 10, DATA_LOAD);
	}
}
