/*
 * Shows a pull-to-refresh list of service stations, loaded in pages of 10. Pull-down, setType,
 * freshData and refreshData all call loadData with start 0, while pull-up calls loadMore. loadData
 * sends a request tagged DATA_LOAD. On success, handler gives the reply to the adapter, records
 * lastIndex and totalCount for paging, and updates the bonus header. loadMore compares those two
 * values and either requests the next page or posts FINISH_DATA_LOAD just to stop the refresh
 * animation. The city filter is used only after refreshData sets citySelected; before that,
 * requests send an empty city.
 */
package com.nortevia.app.module.station.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.station.adapter.StationListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationListView extends MyPullToRefreshListView implements
			AdapterView.OnItemClickListener {
	/**
	 * Message codes: FINISH_DATA_LOAD only ends the refresh indicator, and DATA_LOAD carries a
	 * list response.
	 */
	private static final int FINISH_DATA_LOAD = 1;
	private static final int DATA_LOAD = 2;
	private StationListAdapter resultListAdapter;
	private String cityId;
	private JSONObject locaInfo;
	private boolean citySelected = false;
	private ICallback itemClickCallback;
	private int totalCount;
	/**
	 * lastIndex is where the next page starts and totalCount is the server's numFound; loadMore
	 * fetches while lastIndex < totalCount.
	 */
	private int lastIndex;
	private View headView,view;
	private int stationType;
	private TextView bounstxt;
	/**
	 * Starts empty so getBonusInfo never returns null before the first response.
	 */
	private JSONObject bounsInfo = new JSONObject();
	private FontAwesomeText viewTriggleBtn;
	View headLayout;
	private boolean loadCityOver = false;
	private boolean loadMethodOver = false;
	/**
	 * Sent through OperationLogMgr.getModelPath as the "emm" request parameter.
	 */
	private final String moduleName = "stationList";
	
	public StationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public StationListView(Context context) {
		super(context);
		initView();
	}

	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}

	private void initView() {
		resultListAdapter = new StationListAdapter(getContext());

		// BOTH lets pull-down reload from the start and pull-up fetch the next page.
		setMode(PullToRefreshBase.Mode.BOTH);
		initHeadView();
		// Added before setAdapter, with null data and not selectable, so a click on the header
		// yields a null item that onItemClick ignores.
		getRefreshableView().addHeaderView(headView, null, false);
		setAdapter(resultListAdapter);
		setNoDateText("该区域暂无签约服务店");
		getRefreshableView().setDividerHeight(1);
		setErrorText("获取服务店失败，请稍后再试");
		
		setOnPull2RefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				doRefresh();
			}

			@Override
			public void onPullUpToRefresh(
					com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});

		getRefreshableView().setSelector(
				getResources().getDrawable(R.drawable.view_theme4));

		// The location is read once here; with no last location, an empty "{}" is sent as
		// locationInfo on every request.
		locaInfo = new JSONObject();
		LocationInfo info = MainApp.getLastLocationInfo();
        if (info != null) {
        	locaInfo.put("long", info.getLongitude());
        	locaInfo.put("lat", info.getLatitude());
        }
        
        setOnItemClickListener(this);
	}

	private void initHeadView() {
		view=LayoutInflater.from(getContext()).inflate(
				R.layout.station_list_head_view, null);
		headView = view.findViewById(R.id.station_head_view);
		headLayout = view.findViewById(R.id.station_bouns_view);
		bounstxt = (TextView) headView.findViewById(R.id.station_bouns_txt);
		headLayout.setVisibility(View.GONE);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject obj = JSONObject.parseObject(rp);
			switch (msg.what) {
			case FINISH_DATA_LOAD:
				onRefreshComplete();
				break;
				
			case DATA_LOAD:
				if (obj.getBooleanValue("success")) {
					resultListAdapter.setDatas(obj);

					String jpStr=obj.getString("params");
					JSONObject jp=JSONObject.parseObject(jpStr);
					int start=jp.getIntValue("start");
					// Paging uses the start and limit echoed back by the server, e.g. start 10 and
					// limit 10 give lastIndex 20; with numFound 25, the next pull-up asks from 20,
					// then lastIndex 30 ≥ 25 stops further loads.
					lastIndex=jp.getIntValue("limit")+start;					
					obj.getJSONObject("response");
					totalCount = obj.getIntValue("numFound");
					
					// A missing BONUSINFO makes this null, which setHeadViewData treats as "hide
					// the header".
					bounsInfo = obj.getJSONObject("BONUSINFO");
					setHeadViewData(bounsInfo);
				} else {
					Toast.makeText(getContext(), obj.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}

				// Reached on both success and failure, so the pull indicator always closes after a
				// DATA_LOAD reply.
				onRefreshComplete();
				break;
			}

		};
	};

	private void doRefresh() {
		if (!citySelected) {
			// Before refreshData has run, the city is sent as an empty string.
			loadData("", stationType, 0, 10, DATA_LOAD);
		} else {
			loadData(cityId, stationType, 0, 10, DATA_LOAD);
		}
	}
	
	private void loadMore(){
		if (!citySelected) {
			if(lastIndex<totalCount){
				loadData("", stationType, lastIndex, 10, DATA_LOAD);
			}else{				
				handler.sendEmptyMessage(FINISH_DATA_LOAD);
			}
		} else {
			if(lastIndex<totalCount)
			{
				loadData(cityId, stationType, lastIndex, 10, DATA_LOAD);
			}else{				
				handler.sendEmptyMessage(FINISH_DATA_LOAD);
			}		
		} 			
	}

	/**
	 * 分页请求服务店列表，结果以 what 消息交给 handler
	 */
	private void loadData(String city, int type, int start, int limit, int what) {
		setInitMsg();
		
		String url = MainApp.getAppCtx() + "/StationAction/getStationList.do";
		HttpReq req = new HttpReq(url);
		
		// The what value makes the reply land in the DATA_LOAD case of handler.
		req.setWhat(what);

		Map<String, String> params = new HashMap<String, String>();
		params.put("cityId", city);
		params.put("stationType", type + "");
		params.put("locationInfo", locaInfo.toString());
		params.put("sortCondition", "");
		params.put("start", start + "");
		params.put("limit", limit + "");
		params.put("emm", OperationLogMgr.getModelPath(moduleName));
		
		req.setParams(params);

		HttpUtils.get(getContext(), req, handler);
	}
	
	private void setHeadViewData(JSONObject obj){
		// A null or empty bonus object hides the header, e.g. after switching back to type 1.
		if(obj==null||obj.isEmpty()){
			headLayout.setVisibility(View.GONE);
			return;
		}
		bounstxt.setText(obj.getString("HINT"));
		// The bonus header is shown only for station type 2; any other type hides the header and
		// its inflated root.
		if(stationType==2){
			headLayout.setVisibility(View.VISIBLE);
			headView.setVisibility(View.VISIBLE);
		}else{
			headLayout.setVisibility(View.GONE);
			headView.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			
		}
	}
	
	public List<JSONObject> getDatas(){
		return resultListAdapter.getDatas();
	}
	
	public JSONObject getBonusInfo(){
		return bounsInfo;
	}
	
	/**
	 * Sets the city filter for this and later loads, but uses type only for this request; later
	 * pulls still use the stored stationType.
	 */
	public void refreshData(String cityId,int type){
		this.cityId = cityId;
		this.citySelected = true;
		loadData(cityId,type, 0, 10, DATA_LOAD);
	}
	
	/**
	 * Stores the type for later pulls but not the city, which later pulls still take from cityId
	 * or "" according to citySelected.
	 */
	public void freshData(String city,int type){
		this.stationType=type;
		loadData(city,type, 0, 10, DATA_LOAD);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView,
			int position, long id) {
		JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
		if (object != null && itemClickCallback != null) {
			// The position passed on counts the header row as index 0.
			itemClickCallback.onCallback(this, object, position);
		}
	}
	
	/**
	 * Changing the type restarts paging from index 0.
	 */
	public void setType(int type){
		this.stationType = type;
		doRefresh();
	}
}
