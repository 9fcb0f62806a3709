/*
 * Screen for adding or editing a user address. An optional "params" extra holding an existing
 * address switches it to edit mode, which fills each form item by its name; without the extra, the
 * items are put in input mode. The district item opens DistrictSelectAct and stores the chosen
 * place as a JSON object. Saving collects every item's value into a map, posts it to the server
 * and finishes with a result code on success.
 */
package com.nortevia.app.module.mine.activity;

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
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.activity.DistrictSelectAct;
import com.nortevia.app.module.common.view.FormEditItemView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class MineAddressFormAct extends BaseActionBarReturnAct implements View.OnClickListener{
	
	private final String modelName = "MineAddressFormAct";
	private LinearLayout form;
	private Button save;
	private FormEditItemView district;
	/**
	 * Set while a save request is pending so that repeated taps on save send nothing; it is
	 * cleared in the response handler.
	 */
	private volatile boolean lock = false;
	/**
	 * Id of the address being edited; it stays null for a new address and is sent as CUID either
	 * way.
	 */
	private String cuid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_address_form);
		Bundle bundle = getIntent().getExtras();
		JSONObject obj = null;
		if(bundle!=null){
			String params = bundle.getString("params");
			obj = JSON.parseObject(params);
			cuid = obj.getString("CUID");
		}
		this.form = (LinearLayout) this.findViewById(R.id.form);
		int num = this.form.getChildCount();
		for(int i=0;i<num;i++){
			View v = this.form.getChildAt(i);
			if(v instanceof FormEditItemView){
				FormEditItemView item = (FormEditItemView)v;
				String name = item.getName();
				if("DISTRICT".equals(name)){
					this.district = item;
					this.district.setOnClickListener(this);
					if(obj!=null){
						this.district.setValue(obj.getString("PROVINCE_NAME")+obj.getString("CITY_NAME")+obj.getString("DISTRICT_NAME"));
						// Rebuilt in the shape returned by the district picker (CUID and LABEL_CN
						// for the district, plus city and province ids and names), so save and
						// onActivityResult read the same keys whether the data came from the extra
						// or from the picker.
						JSONObject location = new JSONObject();
						String districtId = obj.getString("DISTRICT");
						String districtName = obj.getString("DISTRICT_NAME");
						String cityId = obj.getString("CITY");
						String cityName = obj.getString("CITY_NAME");
						String provinceId = obj.getString("PROVINCE");
						String provineceName = obj.getString("PROVINCE_NAME");
						location.put("CUID", districtId);
						location.put("LABEL_CN", districtName);
						location.put("CITY", cityId);
						location.put("CITY_NAME", cityName);
						location.put("PROVINCE", provinceId);
						location.put("PROVINCE_NAME", provineceName);
						this.district.setData(location);
					}
				}else{
					if(obj!=null){
						item.setValue(obj.getString(name));
					}else{
						// The district item is left out here; it is filled through
						// DistrictSelectAct.
						item.setInputModel(true);
					}
				}
			}
		}
		this.save = (Button) this.findViewById(R.id.mine_address_save);
		this.save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v==this.district){
			ActivityHelper.toActForResult(this, DistrictSelectAct.class, null,1);
		}else if(v==this.save){
			// The loop keeps calling check after a failure, so every item is checked, not just
			// those up to the first invalid one.
			if(!lock){
				boolean error = false;
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("CUID", cuid);
				int num = this.form.getChildCount();
				for(int i=0;i<num;i++){
					View vv = this.form.getChildAt(i);
					if(vv instanceof FormEditItemView){
						FormEditItemView item = (FormEditItemView)vv;
						String name = item.getName();
						if(!item.check()){
							error = true;
						}
						if("DISTRICT".equals(name)){
							// A district that was never picked leaves data null, and then no
							// PROVINCE, CITY or DISTRICT entry is added.
							JSONObject data = (JSONObject) this.district.getData();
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
				if(!error){
					lock = true;
					HttpReq req = new HttpReq(MainApp.getAppCtx()+"/UserAction/auth/saveUserAddress.do");
					req.setShowMask(true);
					Map<String,String> params = new HashMap<String,String>();
					params.put("emm", OperationLogMgr.getModelPath(modelName));
					// All fields travel as one JSON string under userAddress, with emm carrying
					// the module path.
					params.put("userAddress", JSON.toJSONString(map));
					req.setParams(params);
					HttpUtils.post(this, req, new Handler(){
						public void handleMessage(Message msg) {
							lock = false;
							String rp = msg.getData().getString("response");
							JSONObject jo = JSONObject.parseObject(rp);
							if(jo.getBooleanValue("success")){
								// ACT_RES_ADDRESS_FORM tells the caller the save succeeded.
								setResult(MineAddressAct.ACT_RES_ADDRESS_FORM, null);
								finish();
							}else{
								Toast.makeText(MineAddressFormAct.this, "[服务异常]"+jo.getString("msg"), Toast.LENGTH_LONG).show();
							}
						};
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with result code 1 is handled; the picker's "district" extra holds
		// JSON whose LABEL_CN is the district name, shown after the province and city names.
		switch (requestCode) {
			case 1:
				switch (resultCode) {
					case 1:
						String districtStr = data.getStringExtra("district");
						JSONObject obj = JSON.parseObject(districtStr);
						this.district.setValue(obj.getString("PROVINCE_NAME")+obj.getString("CITY_NAME")+obj.getString("LABEL_CN"));
						this.district.setData(obj);
					break;
				}
			break;
		}
	}
}
