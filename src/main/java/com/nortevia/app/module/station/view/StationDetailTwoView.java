/*
 * Builds the station detail screen. refreshData requests the station's details, and the handler
 * fills the head and middle views, records the service list and web URL, and only then reveals the
 * whole view, which stays invisible with its parts gone until a successful reply. The station
 * object is handed to the load listener and kept for getData. Tapping the services area opens the
 * service list screen and tapping the flow area opens the web page; a present web URL shows the
 * flow area in place of the more-images section.
 */
package com.nortevia.app.module.station.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.WebviewAct;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.station.activity.StationIntroduceAct;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("ResourceAsColor")
public class StationDetailTwoView extends FrameLayout implements View.OnClickListener{

	protected int type;
	protected String cuid;
	
	private LocationInfo info;
	private StationDetailHeadView headView;
	private StationDetailMiddleView middleView;
	private View itemsView;
	private View flowView;
	private StationDetailMoreView moreView;
	
	/**
	 * Set from the reply; the services tap opens the list screen only when it has entries.
	 */
	private JSONArray serviceList;
	/**
	 * WEB_URL of the loaded station; it decides between the flow area and the more section, and it
	 * is the page the flow tap opens.
	 */
	private String weburl;
	
	private final String moduleName = "StationDetail";
	
	private JSONObject data;

	/**
	 * Optional; called with the station object as soon as a successful reply arrives, before the
	 * child views are filled.
	 */
	private ICallback onLoadListener;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String rp = bundle.getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			// On failure nothing is changed and only a toast reports it.
			if(jo.getBooleanValue("success")){
				JSONObject result = jo.getJSONObject("result");
				JSONObject stationInfo = result.getJSONObject("stationInfo");
				setDatas(stationInfo,cuid);
				if(info != null){
					stationInfo.put("LONGITUDE", info.getLongitude());
					stationInfo.put("LATITUDE", info.getLatitude());
				}
				serviceList = result.getJSONArray("serviceList");
				headView.setViewData(stationInfo);
				middleView.setViewData(stationInfo);
				weburl = stationInfo.getString("WEB_URL");
				if(StringUtils.isNotBlank(weburl)){
					flowView.setVisibility(View.VISIBLE);
					moreView.setVisibility(View.GONE);
				}else{
					flowView.setVisibility(View.GONE);
					moreView.setVisibility(View.VISIBLE);
				}
				headView.setVisibility(View.VISIBLE);
				middleView.setVisibility(View.VISIBLE);
				itemsView.setVisibility(View.VISIBLE);
				setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(getContext(), "获取服务店信息失败！", Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	public StationDetailTwoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public StationDetailTwoView(Context context) {
		super(context);
		initView();
	}
	
	private void initView(){
		LayoutInflater.from(getContext()).inflate(R.layout.station_detail_act_view, this,true);
		// Hidden until the first successful reply, so an empty layout is never seen.
		setVisibility(INVISIBLE);
		
		headView = (StationDetailHeadView)findViewById(R.id.headview);
		headView.setVisibility(GONE);
		
		middleView = (StationDetailMiddleView)findViewById(R.id.middleview);
		middleView.setVisibility(GONE);
		
		itemsView = findViewById(R.id.service_item_view);
		itemsView.setOnClickListener(this);
		itemsView.setVisibility(GONE);
		
		flowView = findViewById(R.id.service_flow_view);
		flowView.setOnClickListener(this);
		flowView.setVisibility(GONE);
		
		moreView = (StationDetailMoreView)findViewById(R.id.more_view);
		moreView.setVisibility(GONE);
		
		// Location is read once at construction, and every later refresh reuses it.
		info = MainApp.getLastLocationInfo();
	}
	
	/**
	 * Also passes the id to the more section, so its own request uses the same station. The
	 * parameters are serviceId, a fixed type of "1", and, when a location is known, a locationInfo
	 * JSON string with long and lat.
	 */
	public void refreshData(String cuid) {
		this.cuid = cuid;
		moreView.setStationId(this.cuid);
		String url = new StringBuilder(String.valueOf(MainApp.getAppCtx())).append("/StationAction/getStationDetails.do").toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceId", cuid);
		params.put("type", "1");
		if(info != null){
			JSONObject location = new JSONObject();
			location.put("long", info.getLongitude());
			location.put("lat", info.getLatitude());
			params.put("locationInfo",location.toString());
		}
		
		HttpReq req = new HttpReq(url,params);
		req.setShowMask(true);
		MaskHelper.mask(getContext(), "正在加载，请稍后");
		HttpUtils.get(getContext(), req, handler);
	}
	
	public void setOnLoadListener(ICallback onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	@Override
	public void onClick(View view) {
		// The bundle is filled only for the services tap; the flow tap builds its own in openFlow.
		Bundle bundle = new Bundle();
		if(view == itemsView){
			if(serviceList!=null&&serviceList.size()!=0){
				// 显示商家提供的服务项目和费用区域
				bundle.putString("data", serviceList.toString());
				ActivityHelper.toAct((Activity)getContext(), StationIntroduceAct.class, bundle);
			}
		}else if(view == flowView){
			openFlow();
		}
	}
	
	private void openFlow(){
		if(StringUtils.isNotBlank(weburl)){
			Bundle bundle = new Bundle();
			bundle.putString("url", weburl);
			bundle.putString("title", "保养流程");
			ActivityHelper.toAct((Activity)getContext(), WebviewAct.class, bundle);
		}		
	}
	
	/**
	 * Stores the station object returned by getData and notifies the load listener, if one is set.
	 */
	private void setDatas(JSONObject obj,String stationId){
		data = obj;
		if(onLoadListener != null){
			onLoadListener.onCallback(data);
		}
	}
	
	public JSONObject getData(){
		return data;
	}
}
