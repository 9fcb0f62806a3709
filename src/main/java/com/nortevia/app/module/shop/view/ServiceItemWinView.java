/*
 * Wraps a selection list in a popup-style frame. It forwards data to the inner list and returns
 * the list's total cost. Taps on either the split strip or the background area go to one optional
 * callback that the owner sets.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

import java.util.List;

public class ServiceItemWinView extends FrameLayout implements View.OnClickListener{

	private ServiceItemListView listView;
	private View splitView;
	private ICallback onSplitClickListener;
	private View bgView;
	
	
	public ServiceItemWinView(Context context) {
		super(context);
		initView();
	}
	
	public ServiceItemWinView(Context context,AttributeSet attrs){
		super(context,attrs);
		initView();
	}

	/**
	 * The layout is inflated with attachToRoot set to true, so the lookups that follow search this
	 * frame's own children.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.shop_selfhelp_view_selwin, this,true);
		listView = (ServiceItemListView) findViewById(R.id.shop_selfhelp_view_selwin_list);
		splitView = findViewById(R.id.shop_selfhelp_view_selwin_split);
		splitView.setOnClickListener(this);
		bgView = findViewById(R.id.shop_selfhelp_view_selwin_bg);
		bgView.setOnClickListener(this);
	}
	
	public void setDatas(List<JSONObject> datas) {
		listView.setDatas(datas);
	}
	
	public float getTotalCost() {
		return listView.getTotalCost();
	}

	@Override
	public void onClick(View v) {
		// Both areas run the same callback with no arguments, so the owner cannot tell which one
		// was tapped. If no listener is set, the tap is ignored.
		if(v == splitView || v == bgView){
			if(onSplitClickListener != null){
				onSplitClickListener.onCallback();
			}
		}
	}

	public void setOnSplitClickListener(ICallback onSplitClickListener) {
		this.onSplitClickListener = onSplitClickListener;
	}
}
