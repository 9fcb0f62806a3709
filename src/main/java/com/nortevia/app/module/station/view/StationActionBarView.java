/*
 * Action bar with a city picker on the left and a map button on the right. refreshData creates a
 * fresh TitlePopup and requests the city list over HTTP, and the handler fills the popup and sets
 * dataLoaded on success. Picking a city updates the left label and reports (this, CITYVIEW, city)
 * to cityCallBack, while the right view reports (this, "mapview") to mapCallback. refreshData must
 * run before the left view is tapped, since cityPopup is only created there.
 */
package com.nortevia.app.module.station.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.widget.win.TitlePopup;
import com.nortevia.app.view.MyActionBarView;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

public class StationActionBarView extends MyActionBarView implements
	View.OnClickListener {
    /**
     * Action tag sent with city selections; listeners compare params[1] against it.
     */
    public static final String CITYVIEW = "cityview";
    private ICallback mapCallback;
    private View actionRightView;
    private View actionLeftView;
    private TextView cityView;
    private TitlePopup cityPopup;
    private ICallback cityCallBack;
    private JSONObject cityObject;
    /**
     * Becomes true once a city list response reports success; read through getLoaded.
     */
    private boolean dataLoaded = false;

    public StationActionBarView(Context context) {
	super(context);
    }

    public StationActionBarView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    /**
     * 初化操作
     */
    protected void init() {
	super.init();

	// actionLeftView must already be inflated by onCustLeftViewCreate when this runs, because the
	// label lives inside it.
	cityView = (TextView) actionLeftView
		.findViewById(R.id.station_actionbar_left_city);
    }

    protected void onCustTitleCreate(TextView myTitleView) {
	myTitleView.setText("服务店");
    }

    @Override
    protected void onCustLeftViewCreate(LinearLayout myLeftLayout) {
	// The null check inflates the left view once, so a repeated call adds no second copy.
	if (actionLeftView == null) {
	    actionLeftView = myInflater.inflate(
		    R.layout.com_station_action_left_view, null);
	    actionLeftView.setPadding(5, 5, 5, 5);
	    actionLeftView.setClickable(true);
	    actionLeftView.setOnClickListener(this);
	    LinearLayout.LayoutParams myLeftViewLayout = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    myLeftViewLayout.gravity = Gravity.CENTER;
	    myLeftLayout.addView(actionLeftView, myLeftViewLayout);
	}
    }

    @Override
    protected void onCustRightViewCreate(LinearLayout myRightLayout) {
	if (actionRightView == null) {
	    actionRightView = myInflater.inflate(
		    R.layout.com_station_actionbar_right_view, null);
	    actionRightView.setPadding(5, 5, 15, 5);
	    actionRightView.setClickable(true);
	    actionRightView.setOnClickListener(this);
	    LinearLayout.LayoutParams myLeftViewLayout = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    myLeftViewLayout.gravity = Gravity.CENTER;
	    myRightLayout.addView(actionRightView, myLeftViewLayout);
	}
    }

    @Override
    public void onClick(View view) {
	if (view == actionLeftView) {
	    cityPopup.show(this);
	} else if (view == actionRightView) {
	    if (mapCallback != null) {
		mapCallback.onCallback(this, "mapview");
	    }
	}
    }

    public void setCityCallBack(ICallback cityCallBack) {
	this.cityCallBack = cityCallBack;
    }

    public void setMapCallback(ICallback mapCallback) {
	this.mapCallback = mapCallback;
    }

    public void refreshData() {
	cityPopup = new TitlePopup(getContext());
	cityPopup.setPopupItemCallback(popupItemCallback);
	initData();
    }

    private ICallback popupItemCallback = new ICallback() {
	@Override
	public void onCallback(Object... params) {
	    Object obj = params[0];
	    if (obj == cityPopup) {
		// params[1] is the picked city; its CITYNAME becomes the label before the listener is
		// told.
		cityObject = (JSONObject) params[1];
		cityView.setText(cityObject
			.getString("CITYNAME"));
		refreshData(cityObject);
		cityPopup.dismiss();
	    }
	}
    };

    private void refreshData(JSONObject cityObj) {
	if (cityCallBack != null) {
	    cityCallBack.onCallback(this,CITYVIEW,cityObj);
	}
    }

    private void initData() {
	// Joins the server base from MainApp.getAppCtx() with the city list path; the reply arrives in
	// handler.
	String url = MainApp.getAppCtx() + "/StationAction/getStationCity.do";
	HttpReq req = new HttpReq(url);
	HttpUtils.get(getContext(), req, handler);
    }

    Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    // The body comes under the "response" key. A true success flag fills the popup; otherwise
	    // the server's msg is toasted and dataLoaded keeps its value.
	    Bundle bundle = msg.getData();
	    String rp = bundle.getString("response");
	    JSONObject obj = JSONObject.parseObject(rp);

	    if (obj.getBooleanValue("success")) {
		initPopupWin(obj);
	    } else {
		Toast.makeText(getContext(), obj.getString("msg"),
			Toast.LENGTH_SHORT).show();
	    }
	};
    };

    private void initPopupWin(JSONObject obj) {
	cityPopup.initData(obj);
	dataLoaded = true;
    }

    public boolean getLoaded(){
    	return dataLoaded;
    }
}
