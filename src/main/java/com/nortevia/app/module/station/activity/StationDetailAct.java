/*
 * Shows a maintenance station's details, with links to its service items and, when one is
 * provided, to its maintenance-flow web page. It reads cuid and type from the "data" extra and
 * fetches getStationDetails.do with the last known location. The handler fills the head and middle
 * views, keeps serviceList for the items link, and picks between the flow link and the more view
 * depending on whether WEB_URL is blank. onClick sends the items to StationIntroduceAct and the
 * flow link to a web view.
 */
package com.nortevia.app.module.station.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.activity.WebviewAct;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.station.view.StationDetailHeadView;
import com.nortevia.app.module.station.view.StationDetailMiddleView;
import com.nortevia.app.module.station.view.StationDetailMoreView;
import com.nortevia.app.module.station.view.StationDetailTwoView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务详细页面
 */
public class StationDetailAct extends BaseActionBarReturnAct implements View.OnClickListener {
	private StationDetailHeadView headView;
	private StationDetailMiddleView middleView;
	private View itemsView;
	private View flowView;
	private StationDetailMoreView moreView;
	/**
	 * WEB_URL from the last successful response; blank or null means there is no flow page, and
	 * openFlow checks it again before navigating.
	 */
	private String weburl;
	private final String moduleName = "StationDetail"; 
	/**
	 * Station id; it is also handed to the more view in initAct.
	 */
	protected String cuid;
	protected int type;
    protected StationDetailTwoView detailTwoView;
	private LocationInfo info;
	/**
	 * Service items from the last successful response; null until then, so a tap on the items view
	 * does nothing.
	 */
	private JSONArray serviceList;
	private Map<String,Object> ext = new HashMap<String, Object>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 先取位置，首次请求才能带上位置信息
		info = MainApp.getLastLocationInfo();
		initAct();
        // Runs after initAct, so cuid is already parsed; it is null here if the extra was missing
        // or could not be parsed.
        ext.put("station_id", cuid);
	}
	/**
	 * 初始化
	 */
	protected void initAct() {
		// 设置布局文件和标题
		setContentView(R.layout.station_detail_act_view);
        setTitle(R.string.station_detail);
		// 接收-传递参数
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String dataStr = bundle.getString("data");
			// Parse errors are caught and leave cuid blank, which closes the screen below.
			if (StringUtils.isNotBlank(dataStr)) {
				try {
					JSONObject obj = JSONObject.parseObject(dataStr);
					this.cuid = obj.getString("cuid");
					this.type = obj.getIntValue("type");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 判断是否为空
		if (StringUtils.isBlank(this.cuid)) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_LONG).show();
			// finish() does not end the method; the else branch keeps the lookups and the request
			// from running.
			this.finish();
		} 
		// 获取页面对象
		else {
			headView = (StationDetailHeadView) findViewById(R.id.headview);
			// Every section stays hidden until the details response has been applied.
			headView.setVisibility(View.GONE);
			middleView = (StationDetailMiddleView) findViewById(R.id.middleview);
            middleView.setVisibility(View.GONE);
			itemsView = findViewById(R.id.service_item_view);
			itemsView.setOnClickListener(this);
			itemsView.setVisibility(View.GONE);
			flowView = findViewById(R.id.service_flow_view);
			flowView.setOnClickListener(this);
			flowView.setVisibility(View.GONE);
			moreView = (StationDetailMoreView) findViewById(R.id.more_view);
			moreView.setVisibility(View.GONE);
			// The more view gets the id now, before any response arrives.
			moreView.setStationId(cuid);
			
			refreshData(this.cuid);
		}
	}
	/**
	 * 获取页面数据
	 */
	public void refreshData(String string) {
		this.cuid = string;
        String url = MainApp.getAppCtx()+"/StationAction/getStationDetails.do"; // 获取服务站详情
        Map<String,String> params = new HashMap<String, String>();
        params.put("serviceId", this.cuid);
        params.put("type", type+"");
        // Location is sent as a JSON string with long and lat, and only when a last location
        // exists.
        if(info !=null){
        	JSONObject location = new JSONObject();
        	location.put("long", info.getLongitude());
        	location.put("lat", info.getLatitude());
        	params.put("locationInfo", location.toString());
        }
        HttpReq req = new HttpReq(url, params);
        req.setShowMask(true);
        MaskHelper.mask(this, "正在加载，请稍后");
        HttpUtils.get(this, req, handler);
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
            String rp = msg.getData().getString("response");
            JSONObject jo = JSONObject.parseObject(rp);
            if (jo.getBooleanValue("success")) {
                JSONObject result = jo.getJSONObject("result");
                JSONObject stationInfo = result.getJSONObject("stationInfo");
				// The device location is written into stationInfo before the head and middle views
				// receive it.
				if(info!=null){
					stationInfo.put("LONGITUDE", info.getLongitude());
					stationInfo.put("LATITUDE", info.getLatitude());
				}
				serviceList = result.getJSONArray("serviceList");
                headView.setViewData(stationInfo);
                middleView.setViewData(stationInfo);
				//设置保养流程
				weburl = stationInfo.getString("WEB_URL");
				// Exactly one of the flow link and the more view is shown: the flow link when
				// WEB_URL has text, the more view otherwise.
				if(StringUtils.isNotBlank(weburl)){
					flowView.setVisibility(View.VISIBLE);
					moreView.setVisibility(View.GONE);
				}
				else{
					flowView.setVisibility(View.GONE);
					moreView.setVisibility(View.VISIBLE);
				}
                headView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
				// The items view is shown even when serviceList is empty, in which case onClick
				// ignores the tap.
				itemsView.setVisibility(View.VISIBLE);

            } else {
                Toast.makeText(StationDetailAct.this, "获取服务店信息失败！",
                        Toast.LENGTH_SHORT).show();
            }
		}
	};

	@Override
	public void onClick(View v) {
		// Built for both branches but only filled and used by the items branch.
		Bundle bundle = new Bundle();
		//服务项目
		if(v==itemsView){
			if(serviceList!=null&&serviceList.size()!=0){
				// The whole service array is passed as a JSON string under "data".
				bundle.putString("data", serviceList.toString());
				ActivityHelper.toAct(this, StationIntroduceAct.class, bundle);
			}
		}
		else if(v==flowView){
			openFlow();
		}
	}
	/**
	 * 打开保养流程
	 */
	private void openFlow() {
		// Guards against a tap arriving with no url, since flowView's listener is set in initAct
		// whether or not a url exists.
		if(StringUtils.isNotBlank(weburl)){
			Bundle bundle = new Bundle();
			bundle.putString("url", weburl);
			bundle.putString("title", "保养流程");
			ActivityHelper.toAct(this, WebviewAct.class, bundle);
		}
	}
}
