/*
 * Shows the station list under an action bar, with a radio group that switches the list between
 * two styles, type 1 and type 2. onCreateView wires the list's item callback and the action bar's
 * map and city callbacks, collects the radio buttons, then calls refreshData to start the action
 * bar's city load and activate a button. A chosen city flows from the action bar through
 * cityCallback into list.refreshData with the current type. The map button sends the listed rows
 * to GisAct, and a row tap opens a detail screen chosen by type, so type and curIndex are shared
 * by every path.
 */
package com.nortevia.app.module.station.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.common.activity.GisAct;
import com.nortevia.app.module.station.activity.StationCleanDetailAct;
import com.nortevia.app.module.station.activity.StationDetailAct;
import com.nortevia.app.module.station.view.StationActionBarView;
import com.nortevia.app.module.station.view.StationListView;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;
import java.util.List;

public class StationFrag extends BaseFragment implements View.OnClickListener,
	ICallback {
    /** 日志记录 */
    private final String uiEntrance = OperationLogMgr.STATION;
    private RadioGroup group;
    private List<RadioButton> buttons;
    private StationActionBarView actionBarView;
    /** 列表样式 */
    private int type = 1;
    private String cityId;
    private StationListView list;
    /** 当前按钮 */
    private int curIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	View frameView = LayoutInflater.from(getActivity()).inflate(
	    R.layout.station_frag_view, null);

	list = (StationListView) frameView.findViewById(R.id.station_frag_list);
	list.setItemClickCallback(this);
	actionBarView = (StationActionBarView) frameView
		.findViewById(R.id.station_barview);
	actionBarView.setMapCallback(mapCallback);
	actionBarView.setCityCallBack(cityCallback);

	group = (RadioGroup) frameView.findViewById(R.id.station_group);
	initButton();
	refreshData();

	return frameView;
    }

    /**
     * Rebuilds buttons in the group's child order, so a button's position here is the index that
     * setTypeListView maps to a type; clearing first keeps a second call from doubling the list.
     */
    private void initButton() {
	int count = group.getChildCount();
	if (buttons == null) {
	    buttons = new ArrayList<RadioButton>();
	} else {
	    buttons.clear();
	}
	for (int i = 0; i < count; i++) {
	    RadioButton button = (RadioButton) group.getChildAt(i);
	    button.setClickable(true);
	    button.setOnClickListener(this);
	    buttons.add(button);
	}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void refreshData() {
	// Before onCreateView has run both views are null, so calls from outside are ignored.
	if (actionBarView == null || list == null) {
	    return;
	}
	actionBarView.refreshData();
	// 第一次打开的时候设置
	setButtonStyle(curIndex, 0);
    }

    @Override
    public void onClick(View v) {
	if (v instanceof RadioButton) {
	    setButtonStyle(curIndex, buttons.indexOf(v));
	}
    }

    private void setButtonStyle(int oldIndex, int newIndex) {
	if (oldIndex != newIndex) {
	    RadioButton button = buttons.get(oldIndex);
	    if (button != null) {
		setButtonActive(button, false);
	    }
	}
	RadioButton newbutton = buttons.get(newIndex);
	if (newbutton != null) {
	    setButtonActive(newbutton, true);
	}
	setTypeListView(newIndex);
    }

    private void setTypeListView(int index) {
	curIndex = index;
	// Index 0 gives type 1 and index 1 gives type 2; any other index leaves type unchanged but
	// still becomes curIndex.
	switch (index) {
	case 0:
	    type = 1;
	    break;
	case 1:
	    type = 2;
	    break;
	}
	list.setType(type);
    }

    private void setButtonActive(Button button, boolean isActive) {
	if (isActive) {
	    button.setTextColor(getResources()
		.getColor(R.color.theme_light));
	    button.setBackgroundColor(getResources().getColor(
		R.color.theme_main));
	} else {
	    button.setTextColor(getResources().getColor(
		R.color.theme_font_thin1));
	    button.setBackgroundColor(getResources().getColor(R.color.theme_bg));
	}
    }

    private ICallback mapCallback = new ICallback() {
	@Override
	public void onCallback(Object... params) {
	    Object obj = params[0];
	    Object type = params[1];
	    // params[0] is the sender and params[1] the action tag; StationActionBarView.onClick sends
	    // (itself, "mapview") for its right view.
	    if (obj == actionBarView
		    && type.toString().equals("mapview")) {
		openMap();
	    }
	}
    };

    private void openMap() {
	try {
	    Bundle bundle = new Bundle();
	    // Each row is reduced to cuid, labelCn and geo and sent as a JSON array string under
	    // "params", together with the current type; null data means nothing is loaded yet, so a
	    // toast is shown instead.
	    List<JSONObject> datas = this.list.getDatas();
	    if (datas != null) {
		List<JSONObject> maps = new ArrayList<JSONObject>();
		for (int i = 0; i < datas.size(); i++) {
		    JSONObject object = new JSONObject();
		    object.put("cuid", datas.get(i).getString("CUID"));
		    object.put("labelCn", datas.get(i).getString("LABEL_CN"));
		    object.put("geo", datas.get(i).getString("GEO"));
		    maps.add(object);
		}
		bundle.putString("params", JSONArray.toJSONString(maps));
		bundle.putInt("type", type);
		ActivityHelper.toAct(getActivity(), GisAct.class, bundle);
	    } else {
		Toast.makeText(getActivity(), "正在定位中,请稍后", Toast.LENGTH_SHORT)
			.show();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private ICallback cityCallback = new ICallback() {
	@Override
	public void onCallback(Object... params) {
	    Object obj = params[0];
	    Object type = params[1];
	    if (obj == actionBarView
		    && type.toString().equals(StationActionBarView.CITYVIEW)) {
		// Until the action bar's city request has succeeded, a selection re-requests the city data
		// instead of loading stations; once loaded, params[2] is the city object and its CITY_ID
		// reloads the list in the current type.
		if (actionBarView.getLoaded()) {
		    JSONObject city = (JSONObject) params[2];
		    cityId = city
			    .getString("CITY_ID");
		    list.refreshData(cityId, StationFrag.this.type);
		}else {
		    actionBarView.refreshData();
		}
	    }
	};
    };

    @Override
    public void onCallback(Object... params) {
	// params[1] is the tapped row; its CUID, LABELCN and bmClassId plus the current type go as a
	// JSON string under "data". Type 1 opens StationDetailAct, type 2 opens StationCleanDetailAct,
	// and any other value opens nothing.
	JSONObject obj = (JSONObject) params[1];

	Bundle bundle = new Bundle();
	JSONObject data = new JSONObject();
	data.put("cuid",
		obj.getString("CUID"));
	data.put("labelCn",
		obj.getString("LABELCN"));
	data.put("bmClassId",
		obj.getString("bmClassId"));
	data.put("type", type);
	bundle.putString("data", data.toJSONString());
	switch (type) {
	case 1:
	    ActivityHelper.toAct(getActivity(), StationDetailAct.class, bundle);
	    break;
	case 2:
	    ActivityHelper.toAct(getActivity(), StationCleanDetailAct.class,
		    bundle);
	    break;
	}
    }

}
