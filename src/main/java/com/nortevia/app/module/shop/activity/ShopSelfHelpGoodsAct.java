/*
 * Shows the goods that fit a package, a mileage or a list of service items passed in the launching
 * intent, lets the user swap rows and pick a service station, keeps a running total, and creates
 * an order. initAct checks the extras and wires the views, then refreshData sends a GET whose
 * response reaches the handler as WHAT_INIT and fills the list through onInit. Selection and
 * station callbacks all feed refreshTotalCost, which reads goodsList as last reported by the list
 * view. The buy button goes through onClick and toBuy; the POST comes back as WHAT_BUY, and onBuy
 * opens the order form. Swapped goods and chosen stations come back through onActivityResult.
 */
package com.nortevia.app.module.shop.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.nortevia.app.module.mine.pojo.CartInfo;
import com.nortevia.app.module.shop.view.SelfHelpGoodsListView;
import com.nortevia.app.module.station.pojo.StationInfo;
import com.nortevia.app.module.station.view.StationSelectorView;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ShopSelfHelpGoodsAct extends BaseActionBarReturnAct implements
		View.OnClickListener {
	/**
	 * Request codes for startActivityForResult; ACT_REQ_CHANGE_STATION is also passed down by
	 * ShopSelfHelpStationAct so that the chain returns here with the same code.
	 */
	public static final int ACT_REQ_CHANGE_GOODS = 11;
	public static final int ACT_REQ_CHANGE_STATION = 12;

	/**
	 * Result codes share their values with the request codes; onActivityResult acts only on the
	 * matching pair.
	 */
	public static final int ACT_RES_CHANGE_GOODS = 11;
	public static final int ACT_RES_CHANGE_STATION = 12;

	public static final int ACT_RES_CONFIRM_ERROR = 20;
	public static final int ACT_RES_CONFIRM_CREATED = 21;

	/**
	 * Tags set on each HttpReq so the shared handler can tell the goods response from the order
	 * response.
	 */
	private static final int WHAT_INIT = 1;
	private static final int WHAT_BUY = 2;
	
	private SelfHelpGoodsListView goodsListView;
	private TextView goodsNumView;
	private TextView totalPriceView;
	private Button buyBtn;
	private StationSelectorView stationView;
	private LinearLayout tbarLayout;
	private LinearLayout bbarLayout;
	private TextView notifyView;
	private TextView serverPrice;

	/**
	 * Built on the first buy attempt without a station, then reused on later attempts.
	 */
	PopupWindow popp;
	private AlertDialog dlg;

	/**
	 * -1 marks an absent extra; refreshData picks the first source that is present, in the order
	 * pkg, mileage, itemIdList.
	 */
	private int pkg = -1;
	private int mileage = -1;
	private List<Integer> itemIdList;
	private Map<String, Object> ext = new HashMap<>();

	/**
	 * Selected rows as last reported by the list view; null until its first callback, and toBuy
	 * does nothing while it is null or empty.
	 */
	private List<JSONObject> goodsList;

	/**
	 * Replaced in refreshData by a key for the request kind, for example "GoodsPkg3", and sent as
	 * the "emm" parameter.
	 */
	private String modelName = "ShopSelfHelpGoodsAct";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initAct();

		ext.put("pkg", pkg);
		ext.put("mileage", mileage);
		ext.put("itemIdList", itemIdList);

	}

	private void initAct() {
		setContentView(R.layout.shop_selfhelp_goods);
		setTitle(R.string.shop_selfhelp_goods_title);

		// 参数解析
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			pkg = bundle.getInt("pkg", -1);
			mileage = bundle.getInt("mileage", -1);
			itemIdList = bundle.getIntegerArrayList("itemIdList");
		}
		// At least one source is needed: a positive pkg, a positive mileage or a non-empty item
		// list. Otherwise the activity toasts and finishes without looking up any views.
		if (pkg <= 0 && mileage <= 0
				&& (itemIdList == null || itemIdList.isEmpty())) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			tbarLayout = (LinearLayout) findViewById(R.id.shop_selfhelp_goods_tbar);
			ViewTreeObserver vto = tbarLayout.getViewTreeObserver();
			// Before a draw, the list header takes the top bar's measured height when it differs;
			// returning true lets the draw go on.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					int height = tbarLayout.getMeasuredHeight();
					int width = tbarLayout.getMeasuredWidth();
					// The listener is registered before goodsListView is assigned, so a draw that
					// runs earlier is skipped.
					if(goodsListView!=null){
						View headView = goodsListView.getHeaderView();
						ViewGroup.LayoutParams lp = headView.getLayoutParams();
						if (lp.height != height) {
							lp.height = height;
							headView.setLayoutParams(lp);
						}
					}
					return true;
				}
			});
			notifyView = (TextView) findViewById(R.id.shop_selfhelp_goods_notify);
			bbarLayout = (LinearLayout) findViewById(R.id.shop_selfhelp_goods_bbar);
			serverPrice = (TextView) findViewById(R.id.shop_selfhelp_goods_serverprice);
			goodsListView = (SelfHelpGoodsListView) findViewById(R.id.shop_selfhelp_goods_list);
			goodsListView.setOnSelectChangeListener(onSelectChangeListener);
			goodsListView.setOnGoodsToChangeListener(onGoodsToChangeListener);

			// refreshData runs before the views below are looked up. onInit and refreshTotalCost
			// use those views, so the response must arrive after initAct returns.
			refreshData();

			goodsNumView = (TextView) findViewById(R.id.shop_selfhelp_goods_goodsNum_value);
			stationView = (StationSelectorView) findViewById(R.id.shop_selfhelp_goods_station);
			stationView.setOnStationChangeListener(onStationChangeListener);
			stationView.setOnStationCheckChangeListener(onStationCheckChangeListener);
			stationView.setWinAnchor(bbarLayout);
			
			totalPriceView = (TextView) findViewById(R.id.shop_selfhelp_goods_totalprice_value);
			buyBtn = (Button) findViewById(R.id.shop_selfhelp_goods_bbar_buy);
			buyBtn.setOnClickListener(this);

		}
	}

	/**
	 * Needs both a location and a car. Without a location the screen finishes. Without a car it
	 * only toasts and stays open with an empty list.
	 */
	public void refreshData() {

		CarInfo car = MainApp.getCarInfo();
		if (MainApp.getLastLocationInfo() != null) {
			if (car != null) {
				String url = MainApp.getAppCtx() + "/SelfHelpAction";
				Map<String, String> params = new HashMap<String, String>();
				params.put("city", MainApp.getLastLocationInfo().getCityName());
				params.put("carId", car.getCuid());
				// Example: pkg 3 gives ".../SelfHelpAction/findGoodsByPkg.do" with pkg=3 and the
				// model name "GoodsPkg3".
				if (pkg != -1) {
					url += "/findGoodsByPkg.do";
					params.put("pkg", pkg + "");
					modelName = "GoodsPkg" + pkg;
				} else if (mileage != -1) {
					url += "/findGoodsByMileage.do";
					params.put("mileage", mileage + "");
					modelName = "GoodsMileage";
				} else if (!itemIdList.isEmpty()) {
					url += "/findGoodsByItem.do";
					// Item ids are sent comma-joined, for example 4, 7 and 9 become "4,7,9".
					params.put("itemIdList", StringUtils.join(itemIdList, ","));
					modelName = "GoodsItem";
				}
				
				params.put("emm", OperationLogMgr.getModelPath(modelName));

				HttpReq req = new HttpReq(url, params);
				req.setWhat(WHAT_INIT);
				req.setShowMask(true);
				HttpUtils.get(this, req, handler);
			} else {
				Toast.makeText(this, "还未设定车型！", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "无法获得当前城市的套餐列表，请确认定位是否开启!",
					Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/**
	 * Finishes the screen when the call fails or returns no goods. The notify bar is shown only
	 * for non-blank notify text.
	 */
	private void onInit(JSONObject jo) {
		if (jo.getBooleanValue("success")) {
			JSONObject result = jo.getJSONObject("result");
			JSONArray goodsList = result.getJSONArray("goodsList");

			if (goodsList != null && !goodsList.isEmpty()) {
				goodsListView.setDatas(goodsList);

				String notify = result.getString("notify");
				if (StringUtils.isNotBlank(notify)) {
					notifyView.setText(notify);
					tbarLayout.setVisibility(View.VISIBLE);
				} else {
					tbarLayout.setVisibility(View.GONE);
				}
			} else {
				Toast.makeText(this, "暂无适配商品在售！", Toast.LENGTH_LONG).show();
				this.finish();
			}
		} else {
			Toast.makeText(this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	/**
	 * The new order id is wrapped in a JSON string under "data" for the order form. This screen
	 * stays on the back stack, and a failure only shows the server's msg.
	 */
	private void onBuy(JSONObject jo) {
		if (jo.getBooleanValue("success")) {//成功
			String orderId = jo.getJSONObject("result").getString("orderId");
			Bundle bundle = new Bundle();
			JSONObject data = new JSONObject();
			data.put("orderId", orderId);
			bundle.putString("data", data.toJSONString());
			ActivityHelper.toAct(this, ShopOrderFormAct.class, bundle);
		} else {//失败
			Toast.makeText(this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case ACT_REQ_CHANGE_GOODS:
			switch (resultCode) {
			case ACT_RES_CHANGE_GOODS:
				JSONObject params = null;
				JSONObject goods = null;

				// Assumes a non-null result intent whenever these result codes come back.
				String paramsStr = data.getExtras().getString("params");
				String goodsStr = data.getExtras().getString("goods");

				// If parsing fails, params or goods stay null and the row is left unchanged.
				try {
					params = JSONObject.parseObject(paramsStr);
					goods = JSONObject.parseObject(goodsStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (params != null && goods != null) {
					int groupPosition = params.getIntValue("groupPosition");
					int childPosition = params.getIntValue("childPosition");

					// Maps the server's upper-case fields to the camelCase keys that
					// refreshTotalCost and toBuy read; for example, an IS_UNIT_PRICE of 2 becomes
					// unitPrice true.
					JSONObject obj = new JSONObject();
					obj.put("goodsId", goods.getString("CUID"));
					obj.put("goodsName", goods.getString("LABEL_CN"));
					obj.put("goodsImg", goods.getString("GOODS_IMG"));
					obj.put("goodsSn", goods.getString("GOODS_SN"));
					obj.put("goodsThumb", goods.getString("GOODS_THUMB"));
					obj.put("goodsPrice", goods.getString("SHOP_PRICE"));
					obj.put("marketPrice", goods.getString("MARKET_PRICE"));

					obj.put("serviceItemId",
							goods.getIntValue("SERVICE_ITEM_ID"));
					obj.put("serviceItemName",
							goods.getString("SERVICE_ITEM_NAME"));
					obj.put("serviceItemCost",
							goods.getFloatValue("SERVICE_ITEM_COST"));
					obj.put("unitPrice",
							goods.getIntValue("IS_UNIT_PRICE") > 0 ? true

							: false);
					obj.put("maxNumCode", goods.getString("MAX_NUM_CODE"));

					// The group and child positions are the ones sent out by
					// onGoodsToChangeListener and echoed back in params, so the same row is
					// replaced.
					goodsListView.changeData(groupPosition, childPosition, obj);

				}
				break;
			}
			break;
		case ACT_REQ_CHANGE_STATION:
			switch (resultCode) {
			case ACT_RES_CHANGE_STATION:
				JSONObject station = null;

				String stationStr = data.getExtras().getString("station");

				try {
					station = JSONObject.parseObject(stationStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (station != null) {
					StationInfo stationInfo = new StationInfo(station);
					stationView.setStation(stationInfo);
				}
				break;
			}
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v == buyBtn) {
			// A user who is not logged in is sent to login and no order is attempted.
			if (MainApp.getUserInfo() != null) {
				// 判断店铺数据
				StationInfo station = stationView.getStationInfo();
				// 未选择店铺时提示并引导选择
				if (station == null) {
					// 自定义布局
					if (popp == null) {
						View view = LayoutInflater.from(this).inflate(
								R.layout.confirm_station, null);

						// 定义PopupWindow
						popp = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						popp.setFocusable(true);
						popp.setOutsideTouchable(true);
						// 设置背景，使点击外部可关闭
						popp.setBackgroundDrawable(new BitmapDrawable());

						popp.update();

						// 定义popupWindow的控件
						TextView select = (TextView) view
								.findViewById(R.id.select_station_btn); // 选择站点
						TextView tobuy = (TextView) view
								.findViewById(R.id.tobuy_btn); // 直接购买

						// Tapping the dimmed background area also closes the prompt.
						View back = view.findViewById(R.id.background);
						
						back.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								popp.dismiss();
							}
						});
						

						// Choosing a station here only opens the selector. The user has to tap buy
						// again afterwards.
						select.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								stationView.selectStation();// 选择服务站
								popp.dismiss();

							}
						});
						tobuy.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								toBuy();
								popp.dismiss();
							}

						});
					}

					popp.showAsDropDown(findViewById(R.id.popupwindow_shop), -1, -1);

				} else {
					toBuy();
				}
			} else {
				ActivityHelper.toAct(this, LoginAct.class, null);
			}
		}
	}

	/**
	 * Each selected row becomes a CartInfo that carries only its count and goods id, and the whole
	 * list is sent as JSON under cartList. The location and car are read without checks: goodsList
	 * can only be filled after refreshData found both and the goods list loaded.
	 */
	private void toBuy() {
		if (goodsList != null && !goodsList.isEmpty()) {
			List<CartInfo> cartList = new ArrayList<CartInfo>();
			for (int i = 0; i < goodsList.size(); i++) {
				JSONObject obj = goodsList.get(i);
				CartInfo cart = new CartInfo();
				cart.setNum(obj.getIntValue("goodsNum"));
				GoodsInfo goods = new GoodsInfo();
				goods.setGoodsId(obj.getString("goodsId"));
				cart.setGoods(goods);
				cartList.add(cart);
			}
			String url = MainApp.getAppCtx()
					+ "/OrderAction/auth/createOrder.do";
			Map<String, String> params = new HashMap<String, String>();
			params.put("city", MainApp.getLastLocationInfo().getCityName());
			params.put("carId", MainApp.getCarInfo().getCuid());
			params.put("cartList", JSON.toJSONString(cartList));
			StationInfo station = stationView.getStationInfo();
			// stationId is sent only when a station has been chosen, so "buy directly" from the
			// prompt orders without one.
			if (station != null) {
				params.put("stationId", "" + station.getServiceId());
			}
			HttpReq req = new HttpReq(url, params);
			req.setWhat(WHAT_BUY);
			req.setParams(params);
			req.setShouldCache(false);
			req.setShowMask(true);
			req.setMaskText("");
			HttpUtils.post(ShopSelfHelpGoodsAct.this, req, handler);
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_INIT:
				onInit(jo);
				break;
			case WHAT_BUY:
				onBuy(jo);
				break;
			}
		}
	};

	/**
	 * args[0] is the list view's current selection, kept as goodsList before the totals are
	 * recomputed.
	 */
	private ICallback onSelectChangeListener = new ICallback() {

		@SuppressWarnings("unchecked")
		@Override
		public void onCallback(Object... args) {
			goodsList = (List<JSONObject>) args[0];
			// 触发重新计算
			refreshTotalCost();
		}
	};

	/**
	 * Arguments arrive as group position, child position, item name and current goods. The
	 * positions travel in params so that onActivityResult can put the replacement back in place.
	 */
	private ICallback onGoodsToChangeListener = new ICallback() {

		@SuppressWarnings("unchecked")
		@Override
		public void onCallback(Object... args) {
			int groupPosition = (Integer) args[0];
			int childPosition = (Integer) args[1];
			String itemName = (String) args[2];
			JSONObject goods = (JSONObject) args[3];

			JSONObject params = new JSONObject();
			params.put("groupPosition", groupPosition);
			params.put("childPosition", childPosition);
			params.put("goods", goods);

			Bundle bundle = new Bundle();
			bundle.putString("params", params.toJSONString());

			ArrayList<String> itemList = new ArrayList<String>();
			itemList.add(itemName);
			bundle.putStringArrayList("cat_name", itemList);
			ActivityHelper.toActForResult(ShopSelfHelpGoodsAct.this,
					ShopSelfHelpChangeGoodsAct.class, bundle,
					ACT_REQ_CHANGE_GOODS);

		}
	};

	/**
	 * A change of station changes the labour cost, so the totals are recomputed.
	 */
	private ICallback onStationChangeListener = new ICallback() {

		@SuppressWarnings("unchecked")
		@Override
		public void onCallback(Object... args) {
			// 触发重新计算
			refreshTotalCost();
		}
	};

	private ICallback onStationCheckChangeListener = new ICallback() {

		@SuppressWarnings("unchecked")
		@Override
		public void onCallback(Object... args) {
			// 触发重新计算
			refreshTotalCost();
		}
	};

	/**
	 * Goods total is the sum of count × price for rows with a positive goodsId. Each service item
	 * is counted once, taken from its first row. For example, rows 2 × 45.5 and 1 × 30 give 3
	 * items and "121.00" before any station cost. The bottom bar hides when the count is 0.
	 */
	private void refreshTotalCost() {
		float total = 0;
		int num = 0;

		List<JSONObject> itemList = new ArrayList<JSONObject>();
		Set<Integer> existsItemSet = new HashSet<Integer>();

		if (goodsList != null) {
			for (JSONObject goods : goodsList) {
				int goodsId = goods.getIntValue("goodsId");
				if (goodsId > 0) {
					int goodsNum = goods.getIntValue("goodsNum");
					num += goodsNum;
					float price = goods.getFloatValue("goodsPrice");
					total += goodsNum * price;

					int itemId = goods.getIntValue("serviceItemId");
					// The set keeps a service item that is shared by several rows from being
					// charged more than once.
					if (!existsItemSet.contains(itemId)) {
						String itemName = goods.getString("serviceItemName");
						float itemPrice = goods.getFloatValue("serviceItemCost");
						boolean isUnitPrice = goods.getBooleanValue("unitPrice");
						int itemNum = 1;
						if (isUnitPrice) {
							String maxNumCode = goods.getString("maxNumCode");
							// For a unit-priced item keyed on cylinder count, the quantity is the
							// smaller of the goods count and the car's cylinders, for example 6
							// goods and 4 cylinders give 4. In every other case it stays 1.
							if ("cylinder_count".equalsIgnoreCase(maxNumCode)) {
								CarInfo car = MainApp.getCarInfo();
								if (car != null) {
									int cylinderCount = car.getCylinderCount();
									itemNum = goodsNum >= cylinderCount ? cylinderCount
											: goodsNum;
								}
							}
						}

						JSONObject item = new JSONObject();
						item.put("id", itemId);
						item.put("name", itemName);
						item.put("price", itemPrice);
						item.put("num", itemNum);

						itemList.add(item);
						existsItemSet.add(itemId);
					}
				}
			}
		}

		String numText = num + "件商品";

		// The station view gets the service items to price. Its getCost below is added only when a
		// station is set, and that also hides the server-price hint.
		stationView.setItemPrice(itemList);

		StationInfo stationInfo = stationView.getStationInfo();
		if (stationInfo != null) {
			total += stationView.getCost();
			numText += "+工时费";
			serverPrice.setVisibility(View.GONE);
		} else {
			serverPrice.setVisibility(View.VISIBLE);
		}

		goodsNumView.setText(numText);
		DecimalFormat df = new DecimalFormat("0.00");
		totalPriceView.setText(df.format(total) + "");

		if (num > 0) {
			bbarLayout.setVisibility(View.VISIBLE);
		} else {
			bbarLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here. Every other key goes to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		boolean allowBack = true;
		// On the first back press, closing an open service-item window consumes the press.
		// Otherwise, and on repeated presses, the screen finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			boolean isClose = stationView.hideServiceItemWin();
			if(isClose){
				allowBack = false;
			}
		}
		
		if(allowBack){
			finish();
		}
		
		
		return allowBack;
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
