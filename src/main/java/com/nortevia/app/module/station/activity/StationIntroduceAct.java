/*
 * Shows the service items passed as a JSON array string in the "data" extra in a list whose
 * checkboxes are hidden. When there are no extras or that string is blank, it shows a short toast
 * and closes instead.
 */
package com.nortevia.app.module.station.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.station.view.ServiceItemsListView;

import org.apache.commons.lang3.StringUtils;

public class StationIntroduceAct extends BaseActionBarReturnAct{

	private ServiceItemsListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle=getIntent().getExtras();
		if(bundle==null||StringUtils.isBlank(bundle.getString("data"))){
			Toast.makeText(this, "缺少参数", Toast.LENGTH_SHORT).show();
			finish();
			// finish() only asks for the screen to close, so this return stops the parse below
			// from running on missing input.
			return;
		}
		
		JSONArray serviceList=JSONArray.parseArray(bundle.getString("data"));
		
		listView=new ServiceItemsListView(this);
		listView.setShow(false);
		setContentView(listView);
		listView.setData(serviceList);
	}
	
	
}
