/*
 * Shows a station's business hours and address, and turns two areas into actions: a tap on the map
 * area opens the map screen for this station, and a tap on the call area opens the phone dialer.
 * setViewData must run before either tap, since both listeners read the object and phone number it
 * stores. The map listener is attached when the view is inflated; the call listener is attached
 * only once a phone number is present.
 */
package com.nortevia.app.module.station.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.activity.GisAct;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StationDetailMiddleView extends FrameLayout{

	private TextView businessTime;
	private TextView address;
	private View callView;
	private View mapView;
	
	/**
	 * Last station object passed to setViewData; the map listener reads its coordinates, id, name
	 * and geo.
	 */
	private JSONObject data;
	private String statioNum;
	public StationDetailMiddleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public StationDetailMiddleView(Context context) {
		super(context);
		initView();
	}
	
	private void initView(){
		LayoutInflater.from(getContext()).inflate(R.layout.station_detail_middle_view, this,true);
		businessTime = (TextView)findViewById(R.id.station_bussine_time);
		address = (TextView)findViewById(R.id.station_detail_address);
		callView = findViewById(R.id.station_detail_call_view);
		mapView = findViewById(R.id.station_detail_map_view);
		mapView.setOnClickListener(mapistener);
	}
	
	public void setViewData(JSONObject obj){
		data = obj;
		// A blank or missing BUSINESS_TIME falls back to the fixed 9:00-21:00 text.
		if(StringUtils.isNotBlank(obj.getString("BUSINESS_TIME")))
			businessTime.setText(obj.getString("BUSINESS_TIME"));
		else
			businessTime.setText("9:00-21:00");
		address.setText(obj.getString("SERVICE_ADDRESS"));
		statioNum = obj.getString("SERVICE_PHONE");
		// With no phone number the call area is made non-clickable; otherwise it gets the dial
		// listener.
		if(StringUtils.isBlank(statioNum))
			callView.setClickable(false);
		else{
			callView.setClickable(true);
			callView.setOnClickListener(calllistener);
		}		
	}	
	
	private View.OnClickListener mapistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			double longitude =  data.getDoubleValue("LONGITUDE");
			double latitude = data.getDoubleValue("LATITUDE");
			// Both coordinates must be positive, and fastjson reads a missing key as 0, so a
			// station without coordinates makes the tap do nothing.
			if(longitude > 0 && latitude > 0){
				Bundle bundle = new Bundle();
				// The map screen takes a JSON array string of markers; here it holds a single
				// entry built from this station.
				List<JSONObject> params = new ArrayList<JSONObject>();
				JSONObject obj = new JSONObject();
				obj.put("cuid", data.getIntValue("SERVICE_ID"));
				obj.put("labelCn", data.getString("SERVICE_NAME"));
				obj.put("geo", data.getString("GEO"));
				params.add(obj);
				bundle.putString("params", JSONArray.toJSONString(params));
				// The station's type picks the marker (2: car wash), as the station list passes it.
				bundle.putInt("type", data.getIntValue("TYPE"));
				OperationLogMgr.getInstance().logClientInfo("stationmap");
				// The cast requires the view to be hosted in an Activity context.
				ActivityHelper.toAct((Activity)getContext(), GisAct.class, bundle);
			}
			
		}
	};
	
	private View.OnClickListener calllistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// The dial action opens the dialer with the number filled in rather than placing the
			// call.
			Intent phoneIntent = new Intent("android.intent.action.DIAL",  Uri.parse("tel:" + statioNum));  
	        getContext().startActivity(phoneIntent);
		}
	};
	
}
