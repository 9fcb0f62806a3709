/*
 * Shows one chosen station under a checkbox, plus a price bar that totals service items and opens
 * a popup listing them. setStation stores the station and calls refreshView to switch between the
 * filled and empty layouts; it fires the change listener only when the service id differs.
 * setItemPrice passes the items to the popup's list view, reads its total into cost and shows or
 * hides the bar. Clicking the bar toggles the popup, with isDismiss and the expander icon tracking
 * whether it is open. getStationInfo returns the station only while the checkbox is ticked.
 */
package com.nortevia.app.module.station.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.activity.ShopSelfHelpStationAct;
import com.nortevia.app.module.shop.view.ServiceItemWinView;
import com.nortevia.app.module.station.pojo.StationInfo;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.widget.popupwin.MyPopupWin;

import java.text.DecimalFormat;
import java.util.List;

public class StationSelectorView extends LinearLayout implements View.OnClickListener {

	private View barContentLayout;
	
	private View checkLayout;
	private CheckBox checkView;
	private TextView priceView;

	private Button changeLabelView;
	private View contentLayout;
	private TextView contentNameView;
	private TextView contentAddressView;
	private Button cancelBtn;
	private FontAwesomeText expanderView;
	
	private StationInfo stationInfo;
	private ICallback onStationChangeListener;
	private ICallback onStationSelectListener;
	private ICallback onStationCheckChangeListener;
	private ICallback onServiceItemWinShowListener;
	
	private ServiceItemWinView serviceItemListView;
	private MyPopupWin serviceItemWin;
	private View winAnchor;
	
	/**
	 * Total from serviceItemListView as of the last setItemPrice call; getCost returns it
	 * unchanged.
	 */
	private float cost=0.00f;
	/**
	 * True means the popup counts as closed; showServiceItemWin reads it to pick show or dismiss,
	 * so every dismiss path sets it back to true and resets the icon.
	 */
	private boolean isDismiss=true;

	public StationSelectorView(Context context) {
		super(context);
		initView();
	}
	public StationSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.station_selector, this, true);
		setOrientation(VERTICAL);
		// The view must be focusable to receive key events through the OnKeyListener set below.
		setFocusable(true); 
		setFocusableInTouchMode(true); 
		this.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key is consumed by returning true, even when no popup was ever created,
				// so it does not travel further.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// the popup is only created on first show
					if (serviceItemWin != null)
						serviceItemWin.dismiss();
					return true;
				}
				return false;
			}
		});
		
		//选择站点Bar
			barContentLayout = findViewById(R.id.station_selector_bar_content);
			barContentLayout.setOnClickListener(this);
		
			checkLayout = findViewById(R.id.station_selector_checklayout);
			checkLayout.setOnClickListener(this);
			checkView = (CheckBox) findViewById(R.id.station_selector_checkview);			
			
			priceView = (TextView) findViewById(R.id.station_selector_price_num);
			
			changeLabelView = (Button) findViewById(R.id.station_selector_change_label);
			changeLabelView.setOnClickListener(this);
			
		//选择站点后显示站点信息区域组件
			contentLayout = findViewById(R.id.station_selector_content);
			contentNameView = (TextView) findViewById(R.id.station_selector_content_name);
			contentAddressView = (TextView) findViewById(R.id.station_selector_content_address);
			
		expanderView=(FontAwesomeText) findViewById(R.id.station_selector_expander);
			
		serviceItemListView=new ServiceItemWinView(getContext());
		// Closing from inside the list repeats the same three hide steps used by
		// showServiceItemWin and hideServiceItemWin.
		serviceItemListView.setOnSplitClickListener(new ICallback() {
			@Override
			public void onCallback(Object... arg0) {
				serviceItemWin.dismiss();
				expanderView.setIcon("fa-angle-double-up");
				isDismiss=true;
			}
		});
		cancelBtn = (Button) findViewById(R.id.station_selector_content_cancel);
		cancelBtn.setOnClickListener(this);
		
		// With stationInfo still null, this sets the empty layout; setItemPrice(null) then writes
		// the starting price text and hides the bar, which needs serviceItemListView created
		// above.
		refreshView();
		
		setItemPrice(null);
	}
	
	public void setChecked(boolean checked) {
		checkView.setChecked(checked);
	}

	public void setStation(StationInfo stationInfo) {
		// A null station counts as id 0, so setting the same station again, or going from null to
		// a station whose id is 0, fires no change callback.
		int oldId=0;
		if(this.stationInfo!=null)oldId=this.stationInfo.getServiceId();
		int newId=0;
		if(stationInfo!=null)newId=stationInfo.getServiceId();
		
		this.stationInfo=stationInfo;
		refreshView();
		
		// The listener gets getStationInfo(), which is the new station (refreshView just ticked
		// the box) or null when cleared.
		if( oldId!=newId && onStationChangeListener!=null)
			onStationChangeListener.onCallback(this,getStationInfo());
	}
	
	public void setItemPrice(List<JSONObject> priceItemData){
		serviceItemListView.setDatas(priceItemData);
		cost=serviceItemListView.getTotalCost();
		DecimalFormat df = new DecimalFormat("0.00"); 
		// Two decimals always, e.g. a total of 12.5 shows as "12.50".
		priceView.setText(df.format(cost));
		// INVISIBLE keeps the bar's space in the layout when the list is null or empty.
		if(priceItemData!=null && priceItemData.size()>0)
			barContentLayout.setVisibility(View.VISIBLE);
		else barContentLayout.setVisibility(View.INVISIBLE);
	}
	
	/**站点信息，如果checkView未勾选，则Station取为null*/
	public StationInfo getStationInfo() {
		return checkView.isChecked()? stationInfo : null;
	}
	
	private void refreshView(){
		
		if(stationInfo!=null){
			changeLabelView.setText(getResources().getString(R.string.station_selector_bar_label_selected));
			contentNameView.setText(stationInfo.getServiceName());
			contentAddressView.setText(stationInfo.getServiceAddress());
			checkLayout.setVisibility(View.VISIBLE);
			// Setting a station re-ticks the box, so an earlier untick does not carry over to a
			// newly set station.
			checkView.setChecked(true);
			contentLayout.setVisibility(View.VISIBLE);
			priceView.setTextColor(getResources().getColor(R.color.red));
		}
		else{
			// The checkbox state is left as it was here; only its row and the content area are
			// hidden.
			checkLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			changeLabelView.setText(getResources().getString(R.string.station_selector_bar_label_empty));
			priceView.setTextColor(getResources().getColor(R.color.theme_font_gray));
		}
	}
	

	/**选择站点，启动ShopSelfHelpStationAct*/
	public void selectStation() {
		OperationLogMgr.getInstance().logClientInfo("selectStation");
		Bundle bundle = new Bundle();
		// The context must be an Activity or this cast throws; the host Activity receives the
		// result under request code 12.
		ActivityHelper.toActForResult((Activity) getContext(), ShopSelfHelpStationAct.class, bundle,12);
		// Fires as soon as the picker is launched, before any station is chosen.
		if (onStationSelectListener != null) {onStationSelectListener.onCallback(this);}
	}

	@Override
	public void onClick(View v) {
		if (v == changeLabelView) {
			selectStation();
		}
		else if (v == checkLayout) {
			// Only visibility changes here; stationInfo is kept, so getStationInfo returns null
			// while the box is unticked and the station again once re-ticked.
			checkView.toggle();
			if(checkView.isChecked()){
				contentLayout.setVisibility(View.VISIBLE);
			}
			else {
				contentLayout.setVisibility(View.GONE);
			}
			if(onStationCheckChangeListener!=null)onStationCheckChangeListener.onCallback(this, checkView.isChecked());
		}
		else if (v == barContentLayout) {
			showServiceItemWin();
		} 
		else if (v== cancelBtn) {
			// Clearing goes through setStation so the change listener fires when a station had
			// been set.
			this.setStation(null);
		}
	}


	private void showServiceItemWin() {
		// The popup is built once on first use and reused; it is not focusable, so it does not
		// take key focus from this view.
		if(serviceItemWin==null){
			serviceItemWin=new MyPopupWin(getContext());
			serviceItemWin.setFocusable(false);
			serviceItemWin.setContentView(serviceItemListView);
		}
		if(!isDismiss){
			serviceItemWin.dismiss();
			expanderView.setIcon("fa-angle-double-up");
			isDismiss=true;
		}
		else {
			// With an anchor set by setWinAnchor the popup is placed against that view, otherwise
			// against this selector.
			if(winAnchor!=null)serviceItemWin.showFullUpAnchor(winAnchor,-1);
			else serviceItemWin.showFull(this);
			
			if(onServiceItemWinShowListener!=null)onServiceItemWinShowListener.onCallback(this);
			expanderView.setIcon("fa-angle-double-down");
			isDismiss=false;
		}
	}
	
	/**隐藏服务项目View，成功收起则返回true，否则false*/
	public boolean hideServiceItemWin(){
		boolean isOk=false;
		// Returns true only when an existing popup was showing and has just been closed, so a
		// caller can tell whether anything was hidden.
		if(serviceItemWin!=null && serviceItemWin.isShowing()){
			serviceItemWin.dismiss();
			expanderView.setIcon("fa-angle-double-up");
			isDismiss=true;
			isOk=true;
		}
		return isOk;
	}

	
	public void setOnStationChangeListener(ICallback onStationChangeListener) {
		this.onStationChangeListener = onStationChangeListener;
	}
	public void setOnStationSelectListener(ICallback onStationSelectListener) {
		this.onStationSelectListener = onStationSelectListener;
	}
	public void setOnStationCheckChangeListener(ICallback onStationCheckChangeListener) {
		this.onStationCheckChangeListener = onStationCheckChangeListener;
	}
	public void setOnServiceItemWinShowListener(ICallback onServiceItemWinShowListener){
		this.onServiceItemWinShowListener = onServiceItemWinShowListener;
	}


	public void setWinAnchor(View winAnchor) {
		this.winAnchor = winAnchor;
	}
	public float getCost() {
		return cost;
	}

}
