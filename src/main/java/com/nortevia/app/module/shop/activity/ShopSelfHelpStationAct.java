/*
 * Lists service stations for self-help purchase. A tap opens the station's detail screen with its
 * id, name and class id. When that screen returns ACT_RES_CHANGE_STATION, the result intent is
 * passed back to this screen's caller and this screen closes.
 */
package com.nortevia.app.module.shop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.module.station.view.StationTwoView;
import com.lee.android.common.develop.ICallback;

/**
 * 自助购买-服务站列表
 * 
 */
public class ShopSelfHelpStationAct extends Activity {
	private StationTwoView stationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initAct();
	}

	private void initAct() {
		// The view is built in code and starts loading before it becomes the content.
		stationView = new StationTwoView(this);
		stationView.setItemClickCallback(onItemClickCallBack);
		stationView.initData();
		setContentView(stationView);
	}

	private ICallback onItemClickCallBack = new ICallback() {

		@Override
		public void onCallback(Object... args) {
			Object obj = args[0];
			// Only clicks reported by this station view are handled. args[1] is the row with
			// upper-case keys such as CUID and LABELCN.
			if (obj == stationView) {
				JSONObject data = (JSONObject) args[1];

				Bundle bundle = new Bundle();
				JSONObject json = new JSONObject();
				json.put("cuid", data.getString("CUID"));
				json.put("labelCn", data.getString("LABELCN"));
				json.put("bmClassId", data.getString("bmClassId"));
				bundle.putString("data", json.toJSONString());
				ActivityHelper.toActForResult(ShopSelfHelpStationAct.this,
						ShopSelfHelpStationDetailAct.class, bundle,
						ShopSelfHelpGoodsAct.ACT_REQ_CHANGE_STATION);
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case ShopSelfHelpGoodsAct.ACT_REQ_CHANGE_STATION:
			switch (resultCode) {
			case ShopSelfHelpGoodsAct.ACT_RES_CHANGE_STATION:
				// The same intent is forwarded, so ShopSelfHelpGoodsAct reads its "station" extra
				// unchanged. Any other result leaves this list open.
				setResult(resultCode, data);
				this.finish();
				break;
			}
			break;
		}
	}
}
