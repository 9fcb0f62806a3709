/*
 * Shows a goods list filtered by category ids, item ids, the current car and brand, and opens a
 * goods detail screen when an item is picked. onCreate reads the optional extras ("cat_name" and
 * "item_name" lists of id strings, and "Cat_Name" as the title), then calls initAct to build
 * shopView. It then builds a GoodsQueryParam from the car id and the parsed lists and runs
 * doSortQuery with 0. A filter button in the action bar opens a brand popup, which is created once
 * and then reused. Checking a brand re-queries with its id, unchecking re-queries with 0, and
 * either case closes the popup.
 */
package com.nortevia.app.module.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.pojo.GoodsQueryParam;
import com.nortevia.app.module.shop.view.ShopFilterBrandView;
import com.nortevia.app.module.shop.view.ShopView;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.widget.popupwin.MyPopupWin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopAct extends BaseActionBarReturnAct implements View.OnClickListener{
	protected ShopView shopView ;
	private Map<String, Object> ext=new HashMap<>();
	private View filterBtn;
	private MyPopupWin filterWin;
	private ICallback onItemClickCallBack=new ICallback() {
		@Override
		public void onCallback(Object... objects) {
			// objects[0] is the view that raised the click and objects[1] is the item JSON; only
			// clicks from shopView are handled. The upper-case keys CUID, LABEL_CN and BM_CLASS_ID
			// are copied into camel-case keys and passed to GoodsDetailAct as one JSON string
			// under "data".
			Object view=objects[0];
			if(view==shopView){
				JSONObject data=	(JSONObject) objects[1];
				Bundle bundle=new Bundle();
				com.alibaba.fastjson.JSONObject tmpData=new com.alibaba.fastjson.JSONObject();
				tmpData.put("cuid", data.getString("CUID"));
				tmpData.put("labelCn", data.getString("LABEL_CN"));
				//bmClassId
				tmpData.put("bmClassId", data.getString("BM_CLASS_ID"));
				bundle.putString("data", tmpData.toJSONString());
				ActivityHelper.toAct(ShopAct.this, GoodsDetailAct.class,bundle);
			}
		}	
	};
	private ICallback onItemCheckChangeListener=new ICallback() {
		@Override
		public void onCallback(Object... args) {
			Integer brandId=(Integer) args[0];
			Boolean isChecked=(Boolean) args[1];
			if(isChecked){
				shopView.doBrandFilterQuery(brandId);
			}else{
				shopView.doBrandFilterQuery(0);
			}
			filterWin.dismiss();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.shop);
		Bundle bundle=	getIntent().getExtras();
		ArrayList<String> catList=null;
		ArrayList<String> itemList=null;
		if(bundle!=null){
			catList=	bundle.getStringArrayList("cat_name");
			itemList=bundle.getStringArrayList("item_name");
			String catName=bundle.getString("Cat_Name");
			if(catName!=null){
				ext.put("catName", catName);
				setTitle(catName);
			}
		}
		
		// initAct must run before the query below, since it assigns shopView, which both the query
		// and the callbacks use.
		initAct(catList,itemList);
		CarInfo car=MainApp.getCarInfo();
		int carId=0;
		if(car!=null){
			// A cuid that is not numeric throws inside the try and is ignored, so carId stays 0,
			// the same as when no car is set.
			try{
				carId=Integer.parseInt(car.getCuid());
			}catch (Exception e) {}
		}
		GoodsQueryParam queryData=new GoodsQueryParam(carId);
		// Each entry must parse as an int, or NumberFormatException escapes onCreate; a missing
		// list leaves those ids unset on the query.
		if(catList!=null){
			List<Integer> ids=new ArrayList<>();
			for (String string : catList) {
				ids.add(Integer.parseInt(string));
			}
			queryData.setCatIds(ids);
		}
		if(itemList!=null){
			List<Integer> ids=new ArrayList<>();
			for (String string : itemList) {
				ids.add(Integer.parseInt(string));
			}
			queryData.setItemIds(ids);
		}
		
		shopView.doSortQuery(queryData, 0);
	}
	@Override
	protected void onCustRightViewCreate(LinearLayout parent) {
		super.onCustRightViewCreate(parent);
		// The button is inflated once and kept, but it is added to the given parent each time this
		// runs.
		if(filterBtn==null){
			filterBtn=myInflater.inflate(R.layout.shop_top_right, null);
			filterBtn.setPadding(5, 5, 15, 5);
			filterBtn.setOnClickListener(this);
		}
		LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setMargins(0, 0, 0, 0);
		parent.addView(filterBtn,layout);
	}
	protected void initAct(ArrayList<String> catList,ArrayList<String> itemList){
		shopView=new ShopView(this);
		shopView.setItemClickCallback(onItemClickCallBack);
		setContentView(shopView);
	}
	@Override
	public void onClick(View v) {
		if(v==filterBtn){
			showFilterWin();
		}
	}
	
	private void showFilterWin(){
		ShopFilterBrandView contentView=null;
		// The first call builds the popup and its brand view and wires the check listener; later
		// calls take the view back from the stored popup. The popup slides in anchored to
		// myCustRightView.
		if(filterWin==null){
			filterWin=new MyPopupWin(this);
			contentView=new ShopFilterBrandView(this);
			contentView.setOnItemCheckChangeListener(onItemCheckChangeListener);
			filterWin.setContentView(contentView);
		}else{
			contentView=(ShopFilterBrandView) filterWin.getContentView();
		}
		filterWin.showWithSlideInUp(myCustRightView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
