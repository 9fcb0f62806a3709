/*
 * Builds a city picker: a pinyin-indexed city list with a side bar and a top bar, plus a strip
 * showing the device's current city. The constructor wires the views, then calls refreshData,
 * which starts a location lookup and requests the city list over HTTP. The response reaches the
 * handler, and setCitys turns it into list rows, each with an optional grid of child cities. A
 * list row, a grid item or the located-city strip each produce a LocationInfo holding only a city
 * name, which goes to the OnLocationSelectedListener. isLocReady blocks strip taps until a lookup
 * has succeeded.
 */
package com.nortevia.app.module.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OnLocationChangeListener;
import com.nortevia.app.module.home.listener.OnLocationSelectedListener;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.NestGridView;
import com.lee.android.common.widget.list.PinListTopBarView;
import com.lee.android.common.widget.list.PinyListSideBarView;
import com.lee.android.common.widget.list.PinyListView;
import com.lee.android.common.widget.list.PinySimpleData;
import com.lee.android.common.widget.list.SimpleData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 城市选择提示子视图
 * 
 * 
 */
public class LocationView extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Tags the city-list request so the handler can route its response.
	 */
	private static final int WHAT_GETCITYS = 1;
	/** 定位后终端信息 **/
	private LocationInfo lastLocInfo;
	/** 选择城市的监听器 **/
	private OnLocationSelectedListener onLocationSelectedListener;

	private PinyListView myListView;
	private PinyListSideBarView myListSideBar;
	private PinListTopBarView myListTopBar;
	private RelativeLayout locView;
	private TextView locTextView;
	private FontAwesomeText locRefreshView;

	private Handler handler;

	/**
	 * Set to true only when the location callback returns a non-null result; reset to false at the
	 * start of every lookup.
	 */
	private boolean isLocReady = false;

	public LocationView(Context context) {
		super(context);
		// Inflated without a parent so that all child lookups finish before the content is
		// attached below.
		View contentView = LayoutInflater.from(context).inflate(R.layout.home_location, null);
		myListView = (PinyListView) contentView.findViewById(R.id.home_location_list);
		myListView.setOnItemClickListener(this);
		myListView.setGridItemClickListener(this);
		myListSideBar = (PinyListSideBarView) contentView.findViewById(R.id.home_location_list_sidebar);
		myListView.setSideBar(myListSideBar);
		myListTopBar = (PinListTopBarView) contentView.findViewById(R.id.home_location_list_topbar);
		myListView.setTopBar(myListTopBar);
		myListView.setGridItemClickListener(this);
		// 底部的点击区域
		this.locView = (RelativeLayout) contentView.findViewById(R.id.home_location_update_loccity);
		this.locView.setOnClickListener(this);
		this.locTextView = (TextView) contentView.findViewById(R.id.home_location_update_loccity_text);
		this.locRefreshView = (FontAwesomeText) contentView.findViewById(R.id.home_location_update_loccity_refresh);
		this.locRefreshView.setOnClickListener(this);
		// refreshData runs only after every view field is assigned, because getCurLocation writes
		// to the label and the refresh button straight away.
		addView(contentView);
		refreshData();
	}

	/**
	 * 获取数据
	 * 
	 */
	public void refreshData() {
		// Starts the location lookup and the city-list request together; neither waits for the
		// other.
		this.getCurLocation();
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/LocationAction/getCitys.do");
		req.setWhat(WHAT_GETCITYS);
		HttpUtils.get(getContext(), req, getMyHandler());
	}

	/**
	 * Created lazily once and then reused. The no-argument Handler binds to the looper of the
	 * thread that first calls this method.
	 */
	private Handler getMyHandler() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Reads the response body from the "response" key of the message data.
					String rp = msg.getData().getString("response");
					JSONObject jo = JSONObject.parseObject(rp);
					// Only the city-list code is handled; other message codes are ignored.
					switch (msg.what) {
					case WHAT_GETCITYS:
						setCitys(jo);
						break;
					}
				}
			};
		}
		return handler;
	}

	/**
	 * If "success" is false, an empty list is set, which clears any cities shown before.
	 */
	private void setCitys(JSONObject jo) {
		List<PinySimpleData> datas = new ArrayList<PinySimpleData>();
		if (jo.getBooleanValue("success")) {
			JSONArray citys = jo.getJSONArray("result");
			for (int i = 0; i < citys.size(); i++) {
				JSONObject obj = citys.getJSONObject(i);
				PinySimpleData data = new PinySimpleData();
				data.setText(obj.getString("LABEL_CN"));
				// A blank sortLetters value is skipped, so the row keeps whatever sort letters
				// PinySimpleData sets by default.
				if (StringUtils.isNotBlank(obj.getString("sortLetters"))) {
					data.setSortLetters(obj.getString("sortLetters"));
				}
				// The child grid is built only when a "children" array is present; each child
				// keeps its raw JSON.
				JSONArray js = obj.getJSONArray("children");
				if (js != null) {
					List<SimpleData> children = new ArrayList<SimpleData>();
					for (int y = 0; y < js.size(); y++) {
						JSONObject j = js.getJSONObject(y);
						SimpleData d = new SimpleData();
						d.setText(j.getString("LABEL_CN"));
						d.setJson(j);
						children.add(d);
					}
					data.setChildren(children);
				}
				data.setJson(obj);
				datas.add(data);
			}
		}
		myListView.setDatas(datas);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_location_update_loccity:
			// The selection uses the text currently shown on the strip and replaces lastLocInfo
			// with a new object holding only that city name.
			if (isLocReady) {// 如果定位成功可以切换城市
				lastLocInfo = new LocationInfo();
				String city = locTextView.getText().toString();
				lastLocInfo.setCityName(city);
				if (lastLocInfo != null && onLocationSelectedListener != null) {
					onLocationSelectedListener.select(lastLocInfo);
				}
			}
			break;
		case R.id.home_location_update_loccity_refresh:
			// Re-runs only the location lookup; the city list is not fetched again.
			this.getCurLocation();
			break;
		}
	}

	public OnLocationSelectedListener getOnLocationSelectedListener() {
		return onLocationSelectedListener;
	}

	public void setOnLocationSelectedListener(OnLocationSelectedListener onLocationSelectedListener) {
		this.onLocationSelectedListener = onLocationSelectedListener;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View tagView, int position, long id) {
		// Top-level rows come from the list itself, while child cities come from nested grids that
		// share this listener; the source view decides which data type to cast to.
		if (adapterView == myListView) {
			if (onLocationSelectedListener != null) {
				PinySimpleData data = (PinySimpleData) adapterView.getAdapter().getItem(position);
				LocationInfo locInfo = new LocationInfo();
				locInfo.setCityName(data.getText());
				onLocationSelectedListener.select(locInfo);
			}
		} else if (adapterView instanceof NestGridView) {
			if (onLocationSelectedListener != null) {
				SimpleData data = (SimpleData) adapterView.getAdapter().getItem(position);
				LocationInfo locInfo = new LocationInfo();
				locInfo.setCityName(data.getText());
				onLocationSelectedListener.select(locInfo);
			}
		}
	}

	/**
	 * Hides the refresh button while a lookup is pending so it cannot be started twice. The
	 * callback shows the button again whether the lookup succeeded or failed.
	 */
	private synchronized void getCurLocation() {
		isLocReady = false;
		this.locTextView.setText(getResources().getString(R.string.home_location_update_loccity_loading));
		this.locRefreshView.setVisibility(View.INVISIBLE);
		MainApp.getCurLocationInfo(new OnLocationChangeListener() {
			@Override
			public void locationChanged(LocationInfo locationInfo) {
				// A null result means the lookup failed: the failure text is shown and strip taps
				// stay ignored.
				if (locationInfo == null) {
					lastLocInfo = null;
					locTextView.setText(getResources().getString(R.string.home_location_update_loccity_fail));
					isLocReady = false;
				} else {
					lastLocInfo = locationInfo;
					locTextView.setText(locationInfo.getCityName());
					isLocReady = true;
				}
				locRefreshView.setVisibility(View.VISIBLE);
			}
		});

	}

}
