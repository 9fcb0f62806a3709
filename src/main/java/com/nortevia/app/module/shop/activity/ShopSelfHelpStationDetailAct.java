/*
 * Shows one service station for self-help purchase, identified by the cuid in the "data" extra,
 * and lets the user confirm it. The select bar appears only after the detail view reports a load.
 * Select then returns the loaded station JSON under "station" with ACT_RES_CHANGE_STATION.
 */
package com.nortevia.app.module.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.module.station.activity.StationDetailAct;
import com.nortevia.app.module.station.view.StationDetailTwoView;
import com.lee.android.common.develop.ICallback;

import org.apache.commons.lang3.StringUtils;

/**
 * 自助购买-服务站详情
 * 
 */
public class ShopSelfHelpStationDetailAct extends StationDetailAct implements View.OnClickListener {
	private LinearLayout bbarLayout;
	private Button btnSel;
	
	@Override
	protected void initAct() {
		setContentView(R.layout.shop_selfhelp_station);
		// detailTwoView and cuid are fields inherited from StationDetailAct, filled here instead
		// of by that class.
		detailTwoView=(StationDetailTwoView) findViewById(R.id.shop_selfhelp_station);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String dataStr = bundle.getString("data");

			if (StringUtils.isNotBlank(dataStr)) {
				try {
					JSONObject data = JSONObject.parseObject(dataStr);
					cuid=data.getString("cuid");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A missing or unparseable extra leaves cuid blank, so the screen finishes.
		if (StringUtils.isBlank(cuid)) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_LONG)
					.show();
			this.finish();
		} else {
			bbarLayout=(LinearLayout) findViewById(R.id.shop_selfhelp_station_bbar);
			// Hidden until onLoadListener fires, so select cannot be tapped before getData has
			// loaded data to return.
			bbarLayout.setVisibility(View.GONE);
			
			btnSel=(Button) findViewById(R.id.shop_selfhelp_station_select);
			btnSel.setOnClickListener(this);
			
			// 服务站加载成功回调
			detailTwoView.setOnLoadListener(onLoadListener);

			detailTwoView.refreshData(cuid);
		}
	}
	

	private ICallback onLoadListener = new ICallback() {
		
		@Override
		public void onCallback(Object... args) {
			
			bbarLayout.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onClick(View v) {
		if(v==btnSel){
			JSONObject data=detailTwoView.getData();
			
			Intent intent = new Intent();
			intent.putExtra("station",data.toJSONString());
			this.setResult(ShopSelfHelpGoodsAct.ACT_RES_CHANGE_STATION, intent);
			this.finish();
		}
	}

}
