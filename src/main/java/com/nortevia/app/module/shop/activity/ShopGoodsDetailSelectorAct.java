/*
 * Shows one goods item's details and hands the item back to the caller once it is chosen. initAct
 * needs two JSON extras: "params", which is returned unchanged, and "data", whose cuid selects the
 * goods. If either is missing, it toasts and finishes. The detail view loads by cuid and reports
 * through the data-change callback; null data toasts and finishes, otherwise the hidden select
 * button appears. Pressing it returns result code 11 with the params and goods JSON strings.
 */
package com.nortevia.app.module.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.shop.view.GoodsDetailView;
import com.lee.android.common.develop.ICallback;

public class ShopGoodsDetailSelectorAct extends BaseActionBarReturnAct implements View.OnClickListener{
	protected String cuid;
	private GoodsDetailView detailView;
	private JSONObject initParams=null;
	protected JSONObject data;
	private Button selectBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("商品选择");
		initAct();
	}
	
	protected  void initAct(){
		setContentView(R.layout.shop_goods_detail_selector);
		//增加参数 以便 返回的后的初始化
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			String paramsStr=bundle.getString("params");
			// A parse failure is printed and leaves initParams or cuid null, which the check below
			// then catches.
			try{
				initParams=JSONObject.parseObject(paramsStr);
				String dataStr=bundle.getString("data");
				JSONObject data_=JSONObject.parseObject(dataStr);
				cuid=data_.getString("cuid");
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		//必要的参数丢失
		if(initParams==null||cuid==null){
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		detailView=(GoodsDetailView) findViewById(R.id.shop_goods_detail_view);
		detailView.setOnDataChangeListener(new ICallback() {
			@Override
			public void onCallback(Object... args) {
				JSONObject obj=(JSONObject) args[0];
				data=obj;
				if(data!=null){
					selectBtn.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(ShopGoodsDetailSelectorAct.this, "获取商品信息失败！", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		
		// selectBtn is assigned before refreshData starts the load, so the callback can make it
		// visible.
		selectBtn=(Button) findViewById(R.id.shop_goods_detail_selector_btn_select);
		selectBtn.setVisibility(View.GONE);
		selectBtn.setOnClickListener(this);
		detailView.refreshData(cuid);
	}
	@Override
	public void onClick(View v) {
		if(v==selectBtn){
			//返回选择的保养项目
			Intent data=new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("params", initParams.toJSONString());//原始参数
			//商品参数
			bundle.putString("goods", this.data.toJSONString());
			data.putExtras(bundle);
			setResult(11, data);
			finish();
		}
	}
}
