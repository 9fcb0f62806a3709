/*
 * Loads and shows a station's extra images on demand. loadData, reached from the more button or
 * from autoLoadData, swaps the button for a spinning loading icon and sends a GET with the station
 * id. The response comes back through the handler to setDetailData, which stops the spinner and
 * then either appends one image row per result entry or restores the button and toasts the server
 * message. setStationId must be called first, because loadData does nothing while the id is blank.
 */
package com.nortevia.app.module.station.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StationDetailMoreView extends LinearLayout implements View.OnClickListener{

	/**
	 * Request code set on the HTTP request, so the handler can route the response to
	 * setDetailData.
	 */
	private static final int WHAT_INIT = 1;
	
	private View moreBtn;
	private View moreLoadingView;
	private FontAwesomeText moreLoadingImg;
	private LinearLayout moreListView;
	
	private String stationId;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String rp = bundle.getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_INIT:
				setDetailData(jo);
				break;
			}
		}
		
	};
	public StationDetailMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public StationDetailMoreView(Context context) {
		super(context);
		initView();
	}
	
	private void initView(){
		LayoutInflater.from(getContext()).inflate(R.layout.station_detail_more, this,true);
		setOrientation(LinearLayout.VERTICAL);
		moreBtn = findViewById(R.id.station_detail_more_btn);
		moreBtn.setOnClickListener(this);
		moreLoadingView = findViewById(R.id.station_detail_more_loading);
		moreLoadingImg = (FontAwesomeText)findViewById(R.id.station_detail_more_loading_img);
		moreListView = (LinearLayout)findViewById(R.id.station_detail_more_list);
	}
	
	@Override
	public void onClick(View view) {
		if(view == moreBtn){
			loadData();
		}
		
	}

	public void autoLoadData(){
		loadData();
	}
	
	@SuppressLint("HandlerLeak")
	private void loadData(){
		// A blank id skips the request entirely and leaves the button shown.
		if(StringUtils.isNotBlank(stationId)){
			moreLoadingView.setVisibility(View.VISIBLE);
			moreLoadingImg.startRotate(getContext(), true, FontAwesomeText.AnimationSpeed.SLOW);
			moreBtn.setVisibility(View.GONE);
			String url = new StringBuilder(String.valueOf(MainApp.getAppCtx())).append("/StationAction/getStationMore.do").toString();
			Map<String, String> params = new HashMap<String, String>();
			params.put("stationId", stationId);
			HttpReq req = new HttpReq(url);
			req.setWhat(WHAT_INIT);
			req.setParams(params);
			// No mask is shown; the inline loading icon is the only progress sign.
			req.setShowMask(false);
			HttpUtils.get(getContext(), req, handler);
		}
	}
	
	private void setDetailData(JSONObject jo){
		moreLoadingView.setVisibility(View.GONE);
		moreLoadingImg.stopAnimation();
		if(jo.getBooleanValue("success")){
			moreListView.setVisibility(View.VISIBLE);
			JSONArray arr = jo.getJSONArray("result");
			// A successful reply without a result array leaves the list visible but empty.
			if(arr != null){
				for(int i=0;i< arr.size();i++){
					JSONObject obj = arr.getJSONObject(i);
					// Each row fills the list width and takes its content's height.
					LinearLayout.LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					View child = createImageView(obj);
					moreListView.addView(child,layout);
				}
			}
		}else{
			moreBtn.setVisibility(View.VISIBLE);
			Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}
		
	private View createImageView(JSONObject obj){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.station_detail_more_item, null);
		NetworkImageView imgView = (NetworkImageView)view.findViewById(R.id.station_detail_more_item_img);
		String url = obj.getString("IMG_URL");
		// A relative path is joined to the image server root with a slash, so "a/b.jpg" becomes
		// the root followed by "/a/b.jpg"; absolute http or https URLs and blank values pass
		// through unchanged.
		if(StringUtils.isNotBlank(url) && !url.startsWith("http://") && !url.startsWith("https://"))
			url = new StringBuilder(String.valueOf(MainApp.getImageServerCtx())).append("/").append(url).toString();
		imgView.setImageUrl(url, ImageUtils.getInstance(getContext()).getImageLoader());
		// The error and placeholder images cover failed loads and missing URLs, and auto height
		// lets the image set the row height.
		imgView.setErrorImageResId(R.drawable.ico_err_picture);
		imgView.setDefaultImageResId(R.drawable.ico_no_picture);
		imgView.setAutoHeight(true);
		return view;
	}
	
	public void setStationId(String stationId){
		this.stationId = stationId;
	}
	
}
