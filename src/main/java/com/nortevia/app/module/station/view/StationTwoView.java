/*
 * Station list with pull-to-refresh paging, a city filter popup and a sort popup. initData
 * requests the first 10 rows and the two popup option lists, then makes the view visible. List
 * requests go through loadData and return on handler, which on success passes the response to the
 * adapter and records lastIndex = start + limit and column = numFound for paging. Picking a city
 * (onCallback) or a sort (sortCallback) stores cityId or sortcd and reloads from row 0; later
 * refresh and load-more calls reuse those values. Tapping a row passes its JSONObject to
 * itemClickCallback.
 */
package com.nortevia.app.module.station.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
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
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.widget.win.TitlePopup;
import com.nortevia.app.module.station.adapter.StationListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class StationTwoView extends FrameLayout implements View.OnClickListener,AdapterView.OnItemClickListener,ICallback {

	private MyPullToRefreshListView resultList;
	private StationListAdapter resultListAdapter;
	private static final int FINISH_DATA_LOAD = 1;
	private static final int DATA_LOAD = 2;
	/**
	 * Start row of the next page, taken from the last successful list response.
	 */
	private int lastIndex;
	/**
	 * Total row count reported by the server; both this and lastIndex are 0 before any success, so
	 * an early loadMore only ends the refresh spinner.
	 */
	private int column;
	
	private FontAwesomeText viewTriggleBtn;
	private TextView cityText;
	private TextView sortText;
	private View cityView;
	private View sortView;
	
	/**
	 * Holds long/lat from the last known location, or stays empty when none is known; sent as the
	 * locationInfo parameter.
	 */
	private JSONObject locaInfo;
	//当前选择的城市id
	private String cityId;
	//标志是否选择城市
	private boolean citySelected=false;
	/**
	 * Empty means no sort condition is sent.
	 */
	private String sortcd="";
	//标志是否加载过城市列表
	private boolean loadCityOver = false;
	//标志是否加载过排序方式列表
	private boolean loadMethodOver = false;
	private final String moduleName="stationList";
	
	private ICallback itemClickCallback;
	
	public StationTwoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	public StationTwoView(Context context) {
		super(context);
		initView();
	}
	
	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.stationtwo, this, true);
		// Stays hidden until initData is called.
		this.setVisibility(INVISIBLE);
		resultList = (MyPullToRefreshListView) findViewById(R.id.station_two_list);
		resultListAdapter = new StationListAdapter(getContext());
		resultList.setAdapter(resultListAdapter);//结果列表
		resultList.setNoDateText("该区域暂无签约服务店");
		resultList.setErrorText("获取服务店失败，请稍后再试");
		resultList.setOnPull2RefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				doRefresh();	
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
		resultList.setOnItemClickListener(this);
		
		viewTriggleBtn = (FontAwesomeText) findViewById(R.id.list_two_viewtriggle);
		viewTriggleBtn.setOnClickListener(this);
		
		cityText =(TextView) findViewById(R.id.citytext);
		sortText =(TextView) findViewById(R.id.sorttext);
		cityView = findViewById(R.id.station_city);
		cityView.setOnClickListener(this);
		popupView = new TitlePopup(getContext());
		popupView.setPopupItemCallback(this);
		sortView = findViewById(R.id.station_sort);
		sortView.setOnClickListener(this);
		sortPopup = new TitlePopup(getContext());
		sortPopup.setPopupItemCallback(sortCallback);
		locaInfo = new JSONObject();
		LocationInfo info = MainApp.getLastLocationInfo();
		if (info != null) {
			locaInfo.put("long", info.getLongitude());
			locaInfo.put("lat", info.getLatitude());
		}
	}
	
	/**
	 * Reloads from row 0 with the current sort and, once a city is picked, the city filter; option
	 * lists that have not loaded yet are requested again.
	 */
	private void doRefresh(){
		if(!citySelected){
			if(!loadCityOver)//加载按城市过滤展开条件，只能加载一次
				getStationCity();
			if(!loadMethodOver)
				getSortMethod();
			loadData(locaInfo.toString(),"",sortcd, 0, 10, DATA_LOAD);
		}else{
			if(!loadCityOver)//加载按城市过滤展开条件，只能加载一次
				getStationCity();
			if(!loadMethodOver)
				getSortMethod();
			loadData(locaInfo.toString(),cityId,sortcd, 0, 10, DATA_LOAD);
		}
	}
	/**
	 * Example: after a page with start 0, limit 10 and numFound 25, lastIndex 10 < 25, so rows
	 * from 10 are requested; after start 20, lastIndex 30 ≥ 25, so only the spinner is stopped.
	 */
	private void loadMore() {
		if(!citySelected){
			if(lastIndex < column ){
				if(!loadCityOver)
					getStationCity();
				if(!loadMethodOver)
					getSortMethod();
				loadData(locaInfo.toString(),"",sortcd, lastIndex, 10, DATA_LOAD);
				
			}else{
				handler.sendEmptyMessage(FINISH_DATA_LOAD);
			}
		}else{
			// Unlike the no-city branch, this branch does not retry the option list requests.
			if(lastIndex < column ){
				loadData(locaInfo.toString(),cityId,sortcd, lastIndex, 10, DATA_LOAD);
				
			}else{
				handler.sendEmptyMessage(FINISH_DATA_LOAD);
			}
		}
	}

	public void onClick(View v) {
		if (v == viewTriggleBtn) {
			// Type 2 gets the list icon; any other type gets the picture icon.
			int viewType=resultListAdapter.triggleViewType();
			if(viewType==2) viewTriggleBtn.setIcon("fa-th-list");
			else viewTriggleBtn.setIcon("fa-picture-o");
		}else if (v == cityView){
			//弹出城市选择菜单
			popupView.show(v, cityText);
		}else if (v == sortView){
			sortPopup.show(v, sortText);
		}
	}
	
	public void closePopup(){
		// Only the city popup is closed here, not the sort popup.
		popupView.dismiss();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are looked up through the adapter the ListView actually holds; a null item is
		// ignored.
		Adapter adapter = (Adapter) parent.getAdapter();
		final JSONObject data = (JSONObject) adapter.getItem(position);
		if (data != null) {
			if(itemClickCallback != null)
				itemClickCallback.onCallback(this, data);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String rp = bundle.getString("response");
			JSONObject obj=JSONObject.parseObject(rp);
				switch (msg.what) {
				case FINISH_DATA_LOAD:
					resultList.onRefreshComplete();
					break;
				case DATA_LOAD:
					if (obj.getBooleanValue("success")) {
						resultListAdapter.setDatas(obj);
						// 重置页码
						String jpStr = obj.getString("params");
						// The server echoes the request's paging values back as a JSON string
						// under "params".
						JSONObject jp = JSONObject.parseObject(jpStr);
						int start = jp.getIntValue("start");
						int limit = jp.getIntValue("limit");
						// E.g. start 10 and limit 10 give lastIndex 20, the start row for the next
						// loadMore.
						lastIndex = start + limit;
						obj.getJSONObject("response");
						column = obj.getIntValue("numFound");
					} else {
						Toast.makeText(getContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					// Called on both success and failure so the pull-to-refresh spinner stops
					// either way.
					resultList.onRefreshComplete();
					break;
				}
			}
	};
	
    /**
     * 加载数据
     */
	private void loadData(String info,String city, String type, int start, int limit,int what) {
		// Every request resets the list's status message before it is sent.
		resultList.setInitMsg();
		String url=new StringBuilder(String.valueOf(MainApp.getAppCtx()))
				.append("/StationAction/getStationList.do?")
				.toString();
		HttpReq req = new HttpReq(url);
		req.setWhat(what);
		Map<String, String> params = new HashMap<String, String>();
		params.put("cityId", city);
		params.put("locationInfo", info);
		params.put("sortCondition", type);
		// start and limit are sent as decimal strings; emm comes from getModelPath for this view's
		// module name.
		params.put("start", ""+start);
		params.put("limit", ""+limit);
		params.put("emm", OperationLogMgr.getModelPath(moduleName));
		req.setParams(params);
		Log.i("boco",info + city +type);
		// The reply goes to handler with the what value set above.
		HttpUtils.get(getContext(), req, handler);
	}


	/**
	 * Starts unfiltered and unsorted regardless of any stored cityId or sortcd.
	 */
	public void initData(){
		loadData(locaInfo.toString(),"","",0,10,DATA_LOAD);
		getStationCity();
		getSortMethod();
		
		this.setVisibility(VISIBLE);
	}
	
    //根据城市排序或过滤
	TitlePopup popupView;
	/**
	 * Acts only when the event comes from sortPopup; it reloads from row 0 and keeps the city
	 * filter if one is selected.
	 */
	private ICallback sortCallback = new ICallback() {
		public void onCallback(Object... objects) {
			Object obj = objects[0];
			if (obj == sortPopup) {
				JSONObject data = (JSONObject) objects[1];
				sortcd = data.getString("SORTCONDITION");
				if (locaInfo == null) {
					locaInfo = new JSONObject();
					LocationInfo info = MainApp.getLastLocationInfo();
					if (info != null) {
						locaInfo.put("long", info.getLongitude());
						locaInfo.put("lat", info.getLatitude());
					}
				}
				selectSortStation(locaInfo,data.getString("SORTCONDITION"));
				// The sort label is read from the row's CITYNAME key.
				sortText.setText(data.getString("CITYNAME"));
				sortPopup.dismiss();
			}
		}
	};
	
	
	/**
	 * Uses its own Handler; loadCityOver is set only after a successful response, so doRefresh and
	 * loadMore keep retrying until then.
	 */
	private void getStationCity(){
		String url=new StringBuilder(String.valueOf(MainApp.getAppCtx()))
				.append("/StationAction/getStationCity.do?" + 
						"emm=" +
				OperationLogMgr.getModelPath("stationcity"))
				.toString();
		HttpReq req = new HttpReq(url);
				HttpUtils.get(getContext(), req, new Handler() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void handleMessage(Message msg) {
						String rp = msg.getData().getString("response");
						JSONObject obj = JSONObject.parseObject(rp);
						if (obj.getBooleanValue("success")) {
							popupView.initData(obj);
							loadCityOver=true;
						} else {
							Toast.makeText(getContext(), obj.getString("msg"),Toast.LENGTH_SHORT).show();
						}
						
					}
				});
	}
	
    //获取排序方式
	TitlePopup sortPopup;
	/**
	 * Same pattern as getStationCity: loadMethodOver turns true only after a successful response,
	 * and a failure shows the server message.
	 */
	private void getSortMethod(){
		String url=new StringBuilder(String.valueOf(MainApp.getAppCtx()))
				.append("/StationAction/getSortMethod.do?" +
						"emm=" + OperationLogMgr.getModelPath("stationsort"))
				.toString();
		HttpReq req = new HttpReq(url);
				HttpUtils.get(getContext(), req, new Handler() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void handleMessage(Message msg) {
						String rp = msg.getData().getString("response");
						JSONObject obj = JSONObject.parseObject(rp);
						if (obj.getBooleanValue("success")) {
							sortPopup.initData(obj);
							loadMethodOver=true;
						} else {
							Toast.makeText(getContext(), obj.getString("msg"),Toast.LENGTH_SHORT).show();
						}
						
					}
				});
	}

	/**
	 * Handles city picks from popupView, where this view is the popup callback; events from any
	 * other source are ignored.
	 */
	public void onCallback(Object... objects) {
		Object obj = objects[0];
		if (obj == popupView) {
			JSONObject data = (JSONObject) objects[1];
			cityId = data.getString("CITY_ID");
			if (locaInfo == null) {
				locaInfo = new JSONObject();
				LocationInfo info = MainApp.getLastLocationInfo();
				if (info != null) {
					locaInfo.put("long", info.getLongitude());
					locaInfo.put("lat", info.getLatitude());
				}
			}
			selectCityStation(locaInfo,cityId);
			cityText.setText(data.getString("CITYNAME"));
			// Nothing in this class sets citySelected back to false, so after the first pick every
			// refresh, load-more and sort request carries cityId.
			citySelected = true;
			popupView.dismiss();
		}
	}
	
	/**
	 * 按城市查找服务站
	 * @param obj
	 * @param cityId
	 */
	private void selectCityStation(JSONObject obj, String cityId) {
		// A city change restarts at row 0 and keeps the current sort condition.
		loadData(obj.toString(), cityId, sortcd,0,10,DATA_LOAD);
		citySelected=true;
	}
	
	/**
	 * 按类型排序
	 * @param obj
	 * @param sortCondition
	 */
	private void selectSortStation(JSONObject obj, String sortCondition){
		// An empty city id is sent until a city has been picked.
		loadData(obj.toString(),citySelected?cityId:"",sortCondition,0,10,DATA_LOAD);
	}
	
}
