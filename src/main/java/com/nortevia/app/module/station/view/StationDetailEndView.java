/*
 * Lays out the lower part of a station detail page: a service-item list, a bonus section shown
 * only when there are bonuses, and an explanation text shown only when one is given. setDatas
 * passes the JSON arrays to the two child lists and sets the visibility of both sections.
 * Selections of service items and bonuses are reported through callbacks that this view hands
 * straight to ServiceItemsListView and StationBounsListView. Chosen bonuses can be preset with
 * addCheckData and read back with getCheckData.
 */
package com.nortevia.app.module.station.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StationDetailEndView extends LinearLayout implements View.OnClickListener {
	private View itemView;//主要维修项目
	private View flowView;//维修流程
	private View bounsView;//红包
	private ServiceItemsListView listView;//维修服务列表
	private boolean listShow;//显示隐藏

	private StationBounsListView bounsList;
	
	private TextView explaintxt;
	private View explainview;
	
	public StationDetailEndView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public StationDetailEndView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(
				R.layout.station_detail_end_view, this, true);
		itemView=findViewById(R.id.maintainview);
		itemView.setOnClickListener(this);
		flowView=findViewById(R.id.flowview);
		bounsView=findViewById(R.id.bouns_view);
		// The bonus section starts hidden and the service list visible until setDatas decides from
		// the data.
		bounsView.setVisibility(View.GONE);
		listView=(ServiceItemsListView)findViewById(R.id.service_list);
		listView.setVisibility(View.VISIBLE);
		bounsList = (StationBounsListView) findViewById(R.id.bounslist);
		
		explainview=findViewById(R.id.explainview);
		explaintxt=(TextView)findViewById(R.id.explaintxt);
	}

	public void setDatas(JSONArray datas,JSONArray bounsData,String explain) {
		// Both arrays are passed on even when null; only the visibility check here looks for a
		// null or empty bonus array.
		listView.setData(datas);
		bounsList.setDatas(bounsData);
		if (bounsData != null && bounsData.size() > 0) {
			bounsView.setVisibility(View.VISIBLE);
		} else {
			bounsView.setVisibility(View.GONE);
		}
		// The explanation block is shown only for non-blank text; blank or null text hides it with
		// GONE.
		if(StringUtils.isNotBlank(explain)){
			explaintxt.setText(explain);
			explainview.setVisibility(View.VISIBLE);
		}else{
			explainview.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
	}

	/**
	 * 显示和隐藏listview
	 */
	private void showListView(){
		if(listShow){
			listView.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.GONE);
		}
		listShow=!listShow;
	}
	/**
	 * 设置回调事件监听，返回选中的服务项目
	 * */
	public void setICallBack(ICallback callback){
		listView.setICallBack(callback);
	}
	/**
	 * 设置回调事件监听，返回选中的赠送项目
	 * */
	public void setBonusCallback(ICallback bonuscall){
		bounsList.setCheckCallBack(bonuscall);
	}

	/**
	 * 设置已选择的赠送优惠
	 * */
	public void addCheckData(Set<JSONObject> data){
		bounsList.addCheckData(data);
	}
	/**
	 * 获取我们选中的赠送项目
	 * */
	public Set<JSONObject> getCheckData() {
		// Returns the bonus list's own checkData set, so changes made through it are seen by that
		// list.
		return bounsList.checkData;
	}
}
