/*
 * A form for entering a delivery address, saving it by POST and returning it to the caller. An
 * optional "params" extra supplies the address CUID. Tapping the district field opens
 * DistrictSelectAct with request code 1; its result sets the shown text and stores the district
 * JSON on the field. Save checks and collects each form item into a map and posts it as one JSON
 * string under "userAddress". On success it returns the consignee, mobile, address and the
 * server's echoed userAddress with ACT_RES_ADDRESS_MGR.
 */
package com.nortevia.app.module.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.DistrictSelectAct;
import com.nortevia.app.module.common.view.FormEditItemView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class ShopOrderAddressFormAct extends BaseActionBarReturnAct implements View.OnClickListener{
	private String cuid;
	private LinearLayout form;
	private FormEditItemView district;
	private FormEditItemView consignee;
	private FormEditItemView mobile;
	private FormEditItemView address;
	private FormEditItemView zipcode;
	private Button save;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_address_form);
		Bundle bundle=getIntent().getExtras();
		// When extras exist, "params" must be JSON containing CUID; with no extras, cuid stays
		// null and is put into the map as null.
		if(bundle!=null){
			String params=bundle.getString("params");
			JSONObject obj=JSON.parseObject(params);
			this.cuid=obj.getString("CUID");
		}
		form=(LinearLayout) findViewById(R.id.form);
		district=(FormEditItemView) findViewById(R.id.mine_address_form_district);
		district.setOnClickListener(this);
		consignee=(FormEditItemView) findViewById(R.id.mine_address_form_consignee);
		consignee.setInputModel(true);
		mobile=(FormEditItemView) findViewById(R.id.mine_address_form_mobile);
		mobile.setInputModel(true);
		address=(FormEditItemView) findViewById(R.id.mine_address_form_address);
		address.setInputModel(true);
		zipcode=(FormEditItemView) findViewById(R.id.mine_address_form_zipcode);
		zipcode.setInputModel(true);
		save=(Button) findViewById(R.id.mine_address_save);
		save.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View view) {
		
		if(view==district){
			ActivityHelper.toActForResult(ShopOrderAddressFormAct.this,DistrictSelectAct.class,null,1);
		}else if(view==save){
			
			// The loop runs through every FormEditItemView child even after one check fails; any
			// failure sets error and stops the request from being sent.
			boolean error=false;
			HttpReq req=new HttpReq(MainApp.getAppCtx()+"/UserAction/auth/saveUserAddress.do");
			Map<String, Object> map=new HashMap<>();
			map.put("CUID", cuid);
			int num=form.getChildCount();
			for(int i=0;i<num;i++){
				View vv=form.getChildAt(i);
				if(vv instanceof FormEditItemView){
					FormEditItemView item=(FormEditItemView) vv;
					String name=item.getName();
					if(!item.check()){
						error=true;
					}
					// The district item's own value is display text, so the stored JSON supplies
					// PROVINCE, CITY and the selected district's CUID instead. If no district was
					// chosen, none of these three keys is sent. Every other item is stored under
					// its own name.
					if("DISTRICT".equals(name)){
						JSONObject data=(JSONObject) district.getData();
						if(data!=null){
							map.put("PROVINCE", data.getString("PROVINCE"));
							map.put("CITY", data.getString("CITY"));
							map.put("DISTRICT", data.getString("CUID"));
						}
					}else{
						map.put(name, item.getValue());
					}
					
				}
			}
			// Nothing is sent when any check failed, and this method gives no other feedback for
			// that case.
			if(!error){
				Map<String, String> params=new HashMap<>();
				params.put("userAddress", JSON.toJSONString(map));
				req.setParams(params);
				HttpUtils.post(this, req, new Handler(){
					@Override
					public void handleMessage(Message msg) {
						String rp=msg.getData().getString("response");
						JSONObject jo=JSONObject.parseObject(rp);
						if(jo.getBooleanValue("success")){
							JSONObject data=new JSONObject();
							data.put("CONSIGNEE", consignee.getValue());
							data.put("MOBILE", mobile.getValue());
							data.put("ADDRESS", address.getValue());
							// The response's "params" field is a JSON string whose "userAddress"
							// is itself a JSON string, so both are parsed to put an object into
							// the result.
							data.put("userAddress", JSONObject.parseObject(JSONObject.parseObject(jo.getString("params")).getString("userAddress")));
							String dataStr=data.toString();
							Intent intent=new Intent();
							intent.putExtra("data", dataStr);
							// This reuses the same result code as a pick in ShopOrderAddressAct,
							// so the caller gets both kinds of result the same way.
							setResult(ShopOrderAddressAct.ACT_RES_ADDRESS_MGR, intent);
							finish();
						}else{
							Toast.makeText(ShopOrderAddressFormAct.this, "[服务异常]"+jo.getString("msg"), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// Only result code 1 from the district picker is handled, and its Intent must then
			// carry "district" JSON. The shown text joins PROVINCE_NAME, CITY_NAME and LABEL_CN
			// with no separator, e.g. "A", "B" and "C" give "ABC". setData keeps the object that
			// save reads later.
			switch (resultCode) {
			case 1:
				String districtStr=data.getStringExtra("district");
				JSONObject obj=JSON.parseObject(districtStr);
				district.setValue(obj.getString("PROVINCE_NAME")+obj.getString("CITY_NAME")+obj.getString("LABEL_CN"));
				district.setData(obj);
				break;
			}
			break;
		}
	}

}
