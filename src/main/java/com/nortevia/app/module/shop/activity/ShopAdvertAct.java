/*
 * Loads advert content for the current car and shows it in an AdvertIntroduceView. After the title
 * check, onCreate finds the view and calls refreshData, which masks the screen and sends a GET to
 * getSpcategory.do with the car id. The handler removes the mask, parses the response, and either
 * fills the view on success or toasts the server's msg.
 */
package com.nortevia.app.module.shop.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.view.AdvertIntroduceView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ShopAdvertAct extends BaseActionBarReturnAct{
	AdvertIntroduceView adView;
	private CarInfo carInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bun=getIntent().getExtras();
		// The extras bundle must exist. A blank title shows a toast, calls finish() and returns
		// from onCreate.
		if (StringUtils.isBlank(bun.getString("title")))
		{
			Toast.makeText(ShopAdvertAct.this, "参数错误", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		setTitle(bun.getString("title"));
		setContentView(R.layout.shop_advert_content);
		adView = (AdvertIntroduceView) findViewById(R.id.contentview);
		refreshData();
	
	}
	private void refreshData() {
		MaskHelper.mask(this);
		String url=MainApp.getAppCtx()+"/PackageAction/getSpcategory.do";
		Map<String,String> params=new HashMap<>();
		// The car id is the current car's cuid, or "" when no car is set.
		params.put("carId", getCarid());
		HttpReq req=new HttpReq(url, params);
		HttpUtils.get(this, req,handler);
	}
	
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The mask is removed before the success check, so it clears on both branches; the
			// response must be parseable JSON.
			MaskHelper.unmask(ShopAdvertAct.this);
			String rp=msg.getData().getString("response");
			JSONObject object = JSONObject.parseObject(rp);
			if (object.getBooleanValue("success")) {
				adView.entityView(object);
			}else{
				Toast.makeText(ShopAdvertAct.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
	};
	 private String getCarid()
	    {
	    	carInfo=MainApp.getCarInfo();
	    	if (carInfo==null)
	    		return "";
	    	else {
				return carInfo.getCuid();
			}
	    }

	
}
