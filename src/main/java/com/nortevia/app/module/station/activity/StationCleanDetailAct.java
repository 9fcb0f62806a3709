/*
 * Shows one car-wash station's details and lets the user buy its service items, optionally with a
 * voucher. initAct reads the station cuid and type from the "data" extra, then refreshData fetches
 * getStationDetails.do, and the handler fills the head, middle and end views and reveals them
 * along with the pay bar. Item checks and voucher picks in the end view come back through
 * checkCallback and bounsCallback, which share the datas set and bounsList and set the pay
 * button's price and state. A button tap opens login if no user is signed in; otherwise it opens a
 * confirm popup whose right choice posts the order and replaces this screen with the payment
 * screen.
 */
package com.nortevia.app.module.station.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.home.view.SelectDialogView;
import com.nortevia.app.module.shop.activity.PayAct;
import com.nortevia.app.module.station.view.StationDetailEndView;
import com.nortevia.app.module.station.view.StationDetailHeadView;
import com.nortevia.app.module.station.view.StationDetailMiddleView;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 洗车店
 */
public class StationCleanDetailAct extends BaseActionBarReturnAct implements View.OnClickListener {
	private StationDetailHeadView headView;
	private StationDetailMiddleView middleView;
	private StationDetailEndView endView;
	/**
	 * Station id, parsed from the "data" extra and sent as serviceId on both the details request
	 * and the order request.
	 */
	protected String cuid;
	/**
	 * Stays 0 when the extra lacks "type"; sent as the details request's type parameter.
	 */
	protected int type;
	private LocationInfo info;
	private Button buyItems;
	private View buttonView;//支付栏

	/**
	 * Price shown on the pay button; reset to 0 whenever no item is checked.
	 */
	private float cost = 0;
	/**
	 * Checked service items as last reported by the end view; null until the first check callback,
	 * and buyItems reads SERVICE_ITEM_ID from each entry.
	 */
	private Set<JSONObject> datas;
	/**
	 * Vouchers from the last successful details response; each entry carries USE_SERVICE_ID, the
	 * ids of the items it applies to, and MONEY.
	 */
	private JSONArray bounsList;
	private JSONObject data;

	/**
	 * Request code for the login screen; onActivityResult reloads the details when that screen
	 * returns.
	 */
	public static final int STATION_CLEAN_ITEM_BUY = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initAct so the first details request can include the location.
		info = MainApp.getLastLocationInfo();
		initAct();
	}

	/**
	 * 初始化界面方法
	 */
	protected void initAct() {
		// 设置布局文件和标题
		setContentView(R.layout.station_clean_detail_act_view);
        setTitle("洗车店");
		// 接收-传递参数
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String dataStr = bundle.getString("data");
			// A malformed string is caught below and leaves cuid null, which sends the screen to
			// the missing-parameter branch.
			if (StringUtils.isNotBlank(dataStr)) {
				try {
					JSONObject obj = JSONObject.parseObject(dataStr);
					this.cuid = obj.getString("cuid");
					this.type = obj.getIntValue("type");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 判断是否为空
		if (StringUtils.isBlank(this.cuid)) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_LONG).show();
			// finish() does not end this method; the else branch is what keeps the view lookups
			// and the request from running.
			this.finish();
		} 
		// 获取页面对象
		else {
			headView = (StationDetailHeadView) findViewById(R.id.headview);
            // All sections and the pay bar stay hidden until the details response arrives, so no
            // half-filled page is shown.
            headView.setVisibility(View.GONE);
            middleView = (StationDetailMiddleView) findViewById(R.id.middleview);
            middleView.setVisibility(View.GONE);
			endView = (StationDetailEndView) findViewById(R.id.endview);
            endView.setVisibility(View.GONE);
            endView.setICallBack(checkCallback);
            buyItems = (Button) findViewById(R.id.service_item_cost_pay);
            buttonView = findViewById(R.id.button_layout);
            buttonView.setVisibility(View.GONE);

            //设置代金券选择回调监听
			endView.setBonusCallback(bounsCallback);

            refreshData(this.cuid);
		}
	}
	/**
	 * 获取页面数据
	 */
	public void refreshData(String string) {
		// Overwrites cuid, so a call with another id also changes which station later orders are
		// placed against.
		this.cuid = string;
        String url = MainApp.getAppCtx()+"/StationAction/getStationDetails.do"; // 获取服务站详情
        Map<String,String> params = new HashMap<String, String>();
        params.put("serviceId", this.cuid);
        params.put("type", type+"");
        // Location is sent as a JSON string with keys long and lat, and only when a last location
        // exists.
        if(info !=null){
        	JSONObject location = new JSONObject();
        	location.put("long", info.getLongitude());
        	location.put("lat", info.getLatitude());
        	params.put("locationInfo", location.toString());
        }
        HttpReq req = new HttpReq(url, params);
        req.setShowMask(true);
        MaskHelper.mask(this, "正在加载，请稍后");
        HttpUtils.get(this, req, handler);
	}
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
            String rp = msg.getData().getString("response");
            // The response JSON is read from the "response" entry of the message data.
            JSONObject jo = JSONObject.parseObject(rp);
            if (jo.getBooleanValue("success")) {
                JSONObject result = jo.getJSONObject("result");
                JSONObject stationInfo = result.getJSONObject("stationInfo");
				// The device location is written into stationInfo under LONGITUDE and LATITUDE
				// before the views receive it.
				if(info!=null){
					stationInfo.put("LONGITUDE", info.getLongitude());
					stationInfo.put("LATITUDE", info.getLatitude());
				}
				// 代金券列表
				bounsList = result.getJSONArray("bonusList");
                headView.setViewData(stationInfo);
                middleView.setViewData(stationInfo);
				// The end view receives the service items, the vouchers and the station's EXPLAIN
				// text in one call.
				endView.setDatas(result
						.getJSONArray("serviceList"), bounsList,stationInfo.getString("EXPLAIN"));

                headView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
				endView.setVisibility(View.VISIBLE);
                buttonView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(StationCleanDetailAct.this, "获取服务店信息失败！",
                        Toast.LENGTH_SHORT).show();
            }
		}

	};
	DecimalFormat df = new DecimalFormat("0.00");//格式化小数，不足的补0
	//checkboxcallback
	private ICallback checkCallback = new ICallback() {

        @Override
        public void onCallback(Object... objects) {
            // objects[1] is the end view's set of checked items; it replaces datas wholesale and
            // is handed back through addCheckData.
            datas = (Set<JSONObject>) objects[1];

			endView.addCheckData(datas);

			// With nothing checked, the button is greyed out and made unclickable, and cost is
			// reset.
			if(datas==null||datas.size()==0){
				cost = 0;
				buyItems.setClickable(false);
				buyItems.setText("未选择任何服务项");
				buyItems.setBackgroundDrawable(getResources().getDrawable(R.drawable.bbuton_theme_gray));
				return;
			}

			// For each checked item, the first voucher whose USE_SERVICE_ID contains the item's
			// SERVICE_ITEM_ID sets the price to that voucher's MONEY instead of SERVICE_ITEM_COST.
			// For example, one item with id 5 costing 30 and a voucher with USE_SERVICE_ID [5] and
			// MONEY 20 give a cost of 20 and the button text 支付20.00元.
			for(JSONObject data:datas){
				float cost_ = data.getFloatValue("SERVICE_ITEM_COST");

				if (bounsList != null
						&& bounsList.size() != 0) {
					for (int i=0;i< bounsList.size(); i++) {
						JSONObject bouns = bounsList.getJSONObject(i);
						// USE_SERVICE_ID is treated as a list of integers, so contains compares it
						// against the item id read with getIntValue.
						@SuppressWarnings("unchecked")
						List<Integer> itemsIds = (List<Integer>) bouns
								.get("USE_SERVICE_ID");
						if (itemsIds.contains(data.getIntValue("SERVICE_ITEM_ID"))) {
							cost_ = bouns.getFloatValue("MONEY");
							break;
						}
					}
				}
				cost = cost_;
			}
			// df pads to two decimals, so 20 is shown as 20.00.
			buyItems.setText("支付" + df.format(cost) + "元");
			buyItems.setClickable(true);
			// The click listener is attached only here, so the button reaches onClick only after
			// at least one item has been checked.
			buyItems.setOnClickListener(StationCleanDetailAct.this);
			buyItems.setBackgroundDrawable(getResources().getDrawable(R.drawable.bbuton_theme_light));
		}

	};
	//bounscallback
	private ICallback bounsCallback = new ICallback(){

		@Override
		public void onCallback(Object... objects) {
			// objects[0] is the tapped voucher and objects[1] is the end view's set of selected
			// vouchers.
			JSONObject obj = (JSONObject) objects[0];
			Set<JSONObject> objs = (Set<JSONObject>) objects[1];
			// Works as a single-choice toggle: tapping the selected voucher empties the set, and
			// tapping another replaces it, so the set holds at most one voucher.
			if(objs.contains(obj)){
				objs.clear();
			}else{
				objs.clear();
				objs.add(obj);
			}

			//如果没有选中的服务项
			if(datas==null||datas.size()==0){
				cost = 0;
				buyItems.setClickable(false);
				buyItems.setText("未选择任何服务项");
				buyItems.setBackgroundDrawable(getResources().getDrawable(R.drawable.bbuton_theme_gray));
				return;
			}

			// Uses the same pricing as checkCallback, but consults only the selected voucher in
			// objs rather than all of bounsList.
			for(JSONObject data:datas){
				float cost_ = data.getFloatValue("SERVICE_ITEM_COST");
				if (objs != null&& objs.size() != 0) {
					for (JSONObject bouns:objs) {
						List<Integer> itemsIds = (List<Integer>) bouns.get("USE_SERVICE_ID");
						if (itemsIds.contains(data.getIntValue("SERVICE_ITEM_ID"))) {
							cost_ = bouns.getFloatValue("MONEY");
							break;
						}
						endView.getCheckData().clear();
					}
				}
				cost = cost_;
			}
			buyItems.setText("支付" + df.format(cost) + "元");
			buyItems.setClickable(true);
			buyItems.setOnClickListener(StationCleanDetailAct.this);
			buyItems.setBackgroundDrawable(getResources().getDrawable(R.drawable.bbuton_theme_light));
		}

	};
	private void showDialog() {
        // Final so that both dialog callbacks can dismiss it.
        final PopupWindow window = new PopupWindow(this);
		// -1 is MATCH_PARENT, so the popup covers the whole screen.
		window.setWidth(-1);
		window.setHeight(-1);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// A background is set so that, together with setOutsideTouchable, touches outside the
		// content can dismiss the popup.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.update();
		// 显示一个popupwindow
		SelectDialogView dialog = new SelectDialogView(this);
		dialog.setTitle("请到店后，再支付！更好保障您的服务。");
		dialog.setLeftText("取消");
		dialog.setRightText("继续支付");
		dialog.setLeftCallBack(new ICallback() {

			@Override
			public void onCallback(Object... objects) {
				if (window != null) {
					window.dismiss();
				}
			}
		});
		dialog.setRightCallBack(new ICallback() {

			@Override
			public void onCallback(Object... objects) {
				// The order request starts before the popup closes; the screen stays until the
				// response arrives.
				buyItems();
				if (window != null) {
					window.dismiss();
				}
			}
		});
		window.setContentView(dialog);
		window.showAsDropDown(findViewById(R.id.popupwindow_shop), -1, -1);
	}
	/**
	 * 生成订单
	 */
	@SuppressWarnings("unchecked")
	private void buyItems() {
		List<String> bonusS = new ArrayList<String>();
        // Voucher ids come from the end view's check data, which bounsCallback fills with the
        // selected voucher.
        Set<JSONObject> checkData = ((StationDetailEndView)endView).getCheckData();
        Iterator<JSONObject> iterator = checkData.iterator();
        while(iterator.hasNext()){
            bonusS.add(iterator.next().getString("BONUS_ID"));
        }
        List<String> serviceItemIds = new ArrayList<String>();

		// datas is non-null here because the button only gets its listener after a non-empty check
		// set has been reported.
		for (JSONObject o:datas) {
			String serviceId = o.getString("SERVICE_ITEM_ID");
			serviceItemIds.add(serviceId);
		}
        String url = MainApp.getAppCtx()+"/CuringAction/auth/confirmBuy.do"; // 服务详情购买商品
        Map<String,String> params = new HashMap<String, String>();
        params.put("serviceId", this.cuid);
        // Item ids and voucher ids are both sent as JSON array strings.
        params.put("serviceList", JSONObject.toJSONString(serviceItemIds));
        params.put("bonusList", JSONObject.toJSONString(bonusS));
        HttpReq req = new HttpReq(url, params);
        req.setShowMask(true);
        HttpUtils.post(this, req, new Handler(){

            @Override
            public void handleMessage(Message msg) {
                String rp = msg.getData().getString("response");
                JSONObject obj = JSONObject.parseObject(rp);
                if (obj.getBooleanValue("success")) {
                    String orderId = obj.getJSONObject("result").getString("ORDER_ID");
                    Bundle bundle = new Bundle();
                    bundle.putString("orderId", orderId);
                    bundle.putString("from", "orderForm");
                    // The new order id is passed to PayAct with "from" set to orderForm, and this
                    // screen is replaced.
                    ActivityHelper.replaceAct(StationCleanDetailAct.this,
                            PayAct.class, bundle);
                } else {
                    // On failure the server's msg is shown and the screen stays open.
                    Toast.makeText(StationCleanDetailAct.this, obj.getString("msg"),
                            Toast.LENGTH_SHORT).show();
                }
            }

        });
	}
	@Override
	public void onClick(View v) {
		//确认支付
		if(v == buyItems){
			// Without a signed-in user, login opens for a result instead of the confirm popup.
			if(MainApp.getUserInfo()==null){
				ActivityHelper.toActForResult(StationCleanDetailAct.this, LoginAct.class, null, STATION_CLEAN_ITEM_BUY);
			}else{
	            //生成订单
				showDialog();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads for any result code from the login request, including a cancelled login.
		if(requestCode==STATION_CLEAN_ITEM_BUY){
			refreshData(this.cuid);
		}
	}
}
