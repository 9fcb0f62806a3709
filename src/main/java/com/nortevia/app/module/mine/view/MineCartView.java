/*
 * Shows the signed-in user's shopping cart, grouped by car, and turns the checked items into an
 * order. refreshData fetches the cart list over HTTP, and the shared handler routes each reply by
 * its what code to onInit, which groups the rows by car and passes them to the list view through
 * setDatas. Any change reported by the list adapter triggers refreshAmount, which recomputes the
 * item count, the total price including labour cost, and which layouts are visible. The buy button
 * either opens the login page, posts the order at once when a station is already chosen, or first
 * shows a popup for picking a station. onConfirm then opens the order form with the new order id.
 */
package com.nortevia.app.module.mine.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.nortevia.app.module.mine.pojo.CartInfo;
import com.nortevia.app.module.mine.pojo.CartItem;
import com.nortevia.app.module.shop.activity.ShopOrderFormAct;
import com.nortevia.app.module.station.pojo.StationInfo;
import com.nortevia.app.module.station.view.StationSelectorView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 购物车view
 */
public class MineCartView extends LinearLayout implements View.OnClickListener {
	/**
	 * Module keys passed to OperationLogMgr.getModelPath for the emm parameter: this one when
	 * creating an order, cartName when fetching the cart list.
	 */
	private final String moduleName = "cartSumbit";
	private final String cartName = "mineCart";
	// 一个标记。当前动作是否要执行
	private boolean isMask = false;
	private Button loginBtn;
	private Button confirmBtn;
	// listView的观察者
	private DataSetObserver dateChangeListener = new DataSetObserver() {
		// Runs whenever the list adapter reports changed data, so totals and layout visibility
		// follow check and quantity edits.
		public void onChanged() {
			refreshAmount();
		};
	};

	/**
	 * Visible only while MainApp has no user info; this is checked in initView and again on every
	 * refreshAmount.
	 */
	private View loginLayout; // 没有数据时，显示的view
	private View emptyLayout; // 没有数据时，显示的view
	private View listLayout; // 有数据时，显示的view
	/**
	 * Visible only while at least one item is checked; it is also given to the list view as the
	 * anchor for its service item window.
	 */
	private View bbarLayout; // 有数据时，显示的底部view

	private TextView goodsNumView;
	private TextView totalPriceView;

	private MineCartListView listView;

	private StationSelectorView stationView;
	
	/**
	 * Station prompt popup, built on first use in selectStation and reused afterwards.
	 */
	private PopupWindow popp;
	
	public MineCartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MineCartView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Inflates the layout into this view and sets the starting visibility: the list is shown,
	 * while the empty state and bottom bar stay hidden until the first refreshAmount.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.mine_cart_view, this,
				true);
		setOrientation(LinearLayout.VERTICAL);

		loginLayout = findViewById(R.id.mine_cart_view_login);
		
		UserInfo userInfo = MainApp.getUserInfo();
		if (userInfo == null) {
			loginLayout.setVisibility(View.VISIBLE);
		} else {
			loginLayout.setVisibility(View.GONE);
		}
		loginBtn = (Button) findViewById(R.id.mine_cart_view_login_btn);
		loginBtn.setOnClickListener(this);		
		
		emptyLayout = findViewById(R.id.mine_cart_view_empty_layout);
		emptyLayout.setVisibility(View.GONE);

		listLayout = findViewById(R.id.mine_cart_view_list_layout);
		listLayout.setVisibility(View.VISIBLE);

		bbarLayout = findViewById(R.id.mine_cart_view_bottombar);
		bbarLayout.setVisibility(View.GONE);

		goodsNumView = (TextView) findViewById(R.id.mine_cart_view_goodsNum_value);
		totalPriceView = (TextView) findViewById(R.id.mine_cart_view_totalprice_value);

		listView = (MineCartListView) findViewById(R.id.mine_cart_view_list);
		// Registering the observer here is what later drives refreshAmount on every data change.
		listView.getAdapter().registerDataSetObserver(dateChangeListener);
		listView.setServiceItemViewAnchor(bbarLayout);

		confirmBtn = (Button) findViewById(R.id.mine_cart_view_bbar_buy);
		confirmBtn.setOnClickListener(this);
	}

	/**
	 * 获取目前的已选的购物车数据
	 * */
	public List<CartInfo> getSelectCartInfo() {
		// Walks every group in list order and keeps each checked child. Returns an empty list,
		// never null, when nothing is checked or the list has no data.
		List<CartInfo> sels = new ArrayList<CartInfo>();
		List<CartItem> groupList = listView.getDatas();
		if (groupList != null) {
			for (CartItem group : groupList) {
				List<CartInfo> children = group.getCartList();
				if (children != null) {
					for (CartInfo child : children) {
						if (child.isChecked()) {
							sels.add(child);
						}
					}
				}
			}
		}
		return sels;
	}

	/**
	 * 获取选中的购物车数据的车辆
	 * */
	public CarInfo getSelectCartCar() {
		// Returns the car of the first group in list order that holds a checked child, or null if
		// there is none. Checked items in later groups do not affect the result.
		CarInfo car = null;
		List<CartItem> groupList = listView.getDatas();
		if (groupList != null) {
			L1: for (CartItem group : groupList) {
				List<CartInfo> children = group.getCartList();
				if (children != null) {
					for (CartInfo child : children) {
						if (child.isChecked()) {
							car = group.getCar();
							break L1;
						}
					}
				}
			}
		}
		return car;
	}
	
	/**
	 * 获取目前选中购物车的服务站数据
	 * */
	public StationInfo getSelectStationInfo(){
		// Like getSelectCartCar, but a group counts only if its station is also checked. Returns
		// null when no such group has a checked child.
		StationInfo sel = null;
		List<CartItem> groupList = listView.getDatas();
		if (groupList != null) {
			L1: for (CartItem group : groupList) {
				List<CartInfo> children = group.getCartList();
				if (children != null) {
					for (CartInfo child : children) {
						if (child.isChecked() && group.isCheckedStation()) {
							sel = group.getStation();
							break L1;
						}
					}
				}
			}
		}		
		return sel;
	}

	
	/**
	 * 选择站点弹窗。
	 * */
	public void selectStation(){
		// The popup is built only once. Its click handlers capture popp and listView, so they stay
		// valid for later shows.
		if(popp==null) {
			LayoutInflater mLiInflater = (LayoutInflater) LayoutInflater.from(getContext());
			View view =mLiInflater.inflate(R.layout.confirm_station, null);
			popp = new PopupWindow(view,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			popp.setFocusable(true);
			popp.setOutsideTouchable(true);
			// A background drawable is set so that outside touches can dismiss the popup on older
			// Android versions.
			popp.setBackgroundDrawable(new BitmapDrawable());
			popp.update();
			TextView select = (TextView) view.findViewById(R.id.select_station_btn);
			TextView tobuy = (TextView) view.findViewById(R.id.tobuy_btn);
			View back = view.findViewById(R.id.background);
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popp.dismiss();
				}
			});
			select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 选择站点界面
					listView.getShopStationSelector().selectStation();
					popp.dismiss();
				}
			});
			tobuy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 确认下
					confirmCart();
					popp.dismiss();
				}
			});
		} 
		popp.showAsDropDown(findViewById(R.id.popupwindow_shop), LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				
	}
	
	
	@Override
	public void onClick(View v) {
		// Without a user, the buy button opens login. If the list's station selector already holds
		// a station, the order is posted at once; otherwise the popup lets the user pick a station
		// or buy anyway.
		if (v == confirmBtn) {
			if (MainApp.getUserInfo() == null) {
				// 到登录页面
				login();
			} else {
				// 开始确认生成订单,弹出站点选择界面
				if(listView.getShopStationSelector().getStationInfo()!=null){//有服务站了直接生成订单
					confirmCart();
				}else{//需要选服务站
					selectStation();					
				}
			}
		} else if (v == loginBtn) {
			// 到登录页面
			login();
		}

	}

	/**
	 * 到登录页面
	 * */
	private void login() {
		ActivityHelper.toAct((Activity) getContext(), LoginAct.class, null);
	}

	/**
	 * 刷新 数量，金额，列表数据，标题数据，
	 * */
	private void refreshAmount() {
		// Adds price times quantity for each checked child. For checked children in a group whose
		// station is checked, it adds labour cost once per distinct positive service item id
		// across all groups. Example: price 50, quantity 6, unit-priced labour cost 20, max-num
		// code cylinder_count, car with 4 cylinders: goods 300 plus labour 20 × 4 = 80, shown as
		// 380.00.
		List<CartItem> groupList = listView.getDatas();
		Set<Integer> existsServiceSet = new HashSet<Integer>();
		boolean hasData = false, hasChecked = false, hasServiceCost = false;
		float total = 0;
		int num = 0;
		if (groupList != null) {
			for (CartItem group : groupList) {
				List<CartInfo> children = group.getCartList();
				if (children != null) {
					for (CartInfo child : children) {
						hasData = true;
						if (child.isChecked()) {
							hasChecked = true;
							total += child.getNum() * child.getGoods().getPrice();
							num += child.getNum();
							if (group.isCheckedStation()) {
								GoodsInfo goods = child.getGoods();
								int serviceItemId = child.getGoods()
										.getServiceItemId();
								if (serviceItemId > 0
										&& !existsServiceSet
												.contains(serviceItemId)) {
									existsServiceSet.add(serviceItemId);
									if (goods.isUnitPrice()) {
										// Labour quantity is capped at 1 by default, or at the
										// car's cylinder count. With quantity 2 and a cap of 4,
										// the cost is multiplied by 2.
										int tNum = 1;
										if ("cylinder_count"
												.equalsIgnoreCase(goods
														.getMaxNumCode())) {
											tNum = group.getCar()
													.getCylinderCount();
										}
										if (child.getNum() > tNum) {
											total += (goods
													.getServiceItemCost() * tNum);
										} else {
											total += (goods
													.getServiceItemCost() * child
													.getNum());
										}
									} else {
										total += goods.getServiceItemCost(); // 一口价
									}

									hasServiceCost = true;
								}
							}
						}
					}
				}
			}
		}

		String numText = num + "件商品";
		if (hasServiceCost) {
			numText += "+工时费";
		}
		goodsNumView.setText(numText);

		DecimalFormat df = new DecimalFormat("0.00");
		totalPriceView.setText(df.format(total) + "");
		// hasData is true as soon as any group has at least one child, whether checked or not.
		if (hasData) {
			emptyLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.GONE);
		}

		if (hasChecked) {
			bbarLayout.setVisibility(View.VISIBLE);
		} else {
			bbarLayout.setVisibility(View.GONE);
		}
		
		// The login prompt is rechecked on every refresh, so signing in after initView hides it.
		UserInfo userInfo = MainApp.getUserInfo();
		if (userInfo == null) {
			loginLayout.setVisibility(View.VISIBLE);
		} else {
			loginLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 手动设置数据，并刷新数据。用于外部正式/手动刷新数据的时候。<br >
	 * 同时会移除掉一些空的数据
	 * 
	 * @param datas {@link CartItem }
	 */
	public void setDatas(List<CartItem> datas) {
		// Keeps only groups whose cart list is non-empty, in a new list. Null input gives an empty
		// list.
		List<CartItem> list = new ArrayList<CartItem>();
		if (datas != null) {
			for (CartItem item : datas) {
				if (item.getCartList() != null && !item.getCartList().isEmpty()) {
					list.add(item);
				}
			}
		}
		listView.setDatas(list);
	}

	/**
	 * 重新进行数据更新
	 */
	public void refreshData() {
		// While isMask is set, a call sends nothing and only clears the flag, so the next call
		// fetches again. Both this request and confirmCart set the flag.
		if (!isMask) {
			// Without a last known location, only a toast is shown and no request is sent.
			if (MainApp.getLastLocationInfo() != null) {
				String url = MainApp.getAppCtx()
						+ "/CartAction/findCartList.do";
				Map<String, String> params = new HashMap<String, String>();
				params.put("city", MainApp.getLastLocationInfo().getCityName());
				// mine cart页面
				params.put("emm", OperationLogMgr.getModelPath(cartName));

				HttpReq req = new HttpReq(url);
				req.setWhat(WHAT_INIT);
				req.setParams(params);
				req.setShouldCache(false);
				req.setShowMask(true);
				isMask = true;
				HttpUtils.get(getContext(), req, handler);
			} else {
				Toast.makeText(getContext(), "当前地理位置未开启，请开启！", Toast.LENGTH_SHORT).show();
			}
		} else {
			isMask = false;
		}
	}

	/**
	 * 确认
	 */
	private void confirmCart() {
		// Requires at least one checked item. cartList holds checked items from every group, while
		// carId comes from the first group with a checked child, and stationId from the first such
		// group whose station is checked.
		List<CartInfo> cartList = getSelectCartInfo();
		if (cartList.isEmpty()) {
			Toast.makeText(getContext(), "请先选择要购买的商品", Toast.LENGTH_SHORT).show();
		} else {
			StationInfo station = getSelectStationInfo();//选中的站点
			CarInfo carInfo = getSelectCartCar();//购物车中车

			String url = MainApp.getAppCtx()
					+ "/OrderAction/auth/createOrder.do";
			Map<String, String> params = new HashMap<String, String>();
			params.put("city", MainApp.getLastLocationInfo().getCityName());
			params.put("carId", carInfo.getCuid());
			// The selected items are serialized by fastjson into one JSON string parameter.
			params.put("cartList", JSON.toJSONString(cartList)); // json格式
			// 购物车路径
			params.put("emm", OperationLogMgr.getModelPath(moduleName));
			if (station != null) {
				params.put("stationId", station.getServiceId() + "");
			}
			HttpReq req = new HttpReq(url, params);
			req.setWhat(WHAT_CONFIRM);
			req.setParams(params);
			req.setShouldCache(false);
			req.setShowMask(true);
			req.setMaskText("");
			isMask = true;
			HttpUtils.post(getContext(), req, handler);
		}
	}

	/**
	 * Request codes set with setWhat. The handler switches on msg.what to route each reply.
	 */
	private static final int WHAT_INIT = 1;
	private static final int WHAT_CONFIRM = 2;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads the response body from the message bundle under the key response and parses it
			// as a JSON object before dispatch.
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);

			switch (msg.what) {
			case WHAT_INIT:
				onInit(jo);
				break;
			case WHAT_CONFIRM:
				onConfirm(jo);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 初始化
	 * */
	private void onInit(JSONObject jo) {
		// Each result row is one cart line. Rows sharing a CAR_ID go into one CartItem, created on
		// that car's first row, with car and station data taken from that row only. The group for
		// the user's current car is moved to the front and becomes the default selection;
		// otherwise the first group seen is used.
		if (jo.getBooleanValue("success")) {// 只要不报异常，就是0条数据以上
			boolean hasGoods = false;
			List<CartItem> datas = new ArrayList<CartItem>();
			Map<String, CartItem> dataMap = new HashMap<String, CartItem>();
			JSONArray result = jo.getJSONArray("result");
			CartItem defSelGroup = null;
			CarInfo myCar = MainApp.getCarInfo();

			for (int i = 0; i < result.size(); i++) {
				JSONObject obj = result.getJSONObject(i);

				String carId = obj.getString("CAR_ID");
				CartItem item = dataMap.get(carId);

				if (item == null) {// 无该车的购物车数据，则创建它
					item = new CartItem();

					CarInfo car = new CarInfo();
					car.setCuid(carId);
					car.setLabelCn(obj.getString("CAR_NAME"));
					car.setBrandName(obj.getString("CAR_BRAND"));
					car.setTypeName(obj.getString("CAR_TYPE"));
					car.setCylinderCount(obj.getIntValue("CYLINDER_COUNT"));
					item.setCar(car);
					if (defSelGroup == null) {
						defSelGroup = item;
					}

					JSONObject station = obj.getJSONObject("STATION");
					if (station != null) {
						StationInfo stationInfo = new StationInfo(station);
						item.setStation(stationInfo);
					}

					dataMap.put(carId, item);
					// 根据用户的默认车型决定一个默认的已选车型购物车项。
					if (myCar != null && myCar.getCuid().equals(carId)) {
						defSelGroup = item;
						datas.add(0, item);
					} else {
						datas.add(item);
					}
				}

				CartInfo cart = new CartInfo();
				cart.setCuid(obj.getString("REC_ID"));

				int num = obj.getIntValue("GOODS_NUMBER");
				// Quantities below 1 are stored as 1, so a 0 or missing GOODS_NUMBER still counts
				// as one unit.
				if (num < 1) {
					num = 1;
				}
				cart.setNum(num);

				GoodsInfo goods = new GoodsInfo();
				goods.setGoodsId(obj.getString("GOODS_ID"));
				goods.setName(obj.getString("GOODS_NAME"));
				goods.setPrice(obj.getDoubleValue("GOODS_PRICE"));
				goods.setImage(obj.getString("GOODS_IMG"));
				goods.setItemName(obj.getString("ITEM_NAME"));
				goods.setServiceItemId(obj.getIntValue("SERVICE_ITEM_ID"));
				goods.setServiceItemName(obj.getString("SERVICE_ITEM_NAME"));
				goods.setServiceItemCost(obj.getFloatValue("SERVICE_ITEM_COST"));
				goods.setMaxNumCode(obj.getString("MAX_NUM_CODE"));
				// Any positive IS_UNIT_PRICE makes the labour cost per unit; 0 or an absent value
				// means a flat price.
				goods.setUnitPrice(obj.getIntValue("IS_UNIT_PRICE") > 0 ? true
						: false);

				cart.setGoods(goods);

				item.addCart(cart);

				hasGoods = true;
			}

			// With no rows, setDatas(null) leaves the list empty.
			if (hasGoods) {
				setDatas(datas);
			} else {
				setDatas(null);
			}

			// The default group is selected only after the data is set, so it is already among the
			// list's groups.
			if (defSelGroup != null) {
				listView.selectGroup(defSelGroup);
			}

		} else {
			Toast.makeText(getContext(), jo.getString("msg"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 订单返回的
	 */
	private void onConfirm(JSONObject jo) {
		// Collects the ids of the items still checked, parsing each cuid as an integer. It passes
		// them with the new order id as one JSON string under data to the order form activity.
		if (jo.getBooleanValue("success")) {
			List<Integer> cartIdList = new ArrayList<Integer>();
			List<CartInfo> cartList = getSelectCartInfo();
			if (cartList != null && !cartList.isEmpty()) {
				for (CartInfo cart : cartList) {
					cartIdList.add(Integer.parseInt(cart.getCuid()));
				}
			}
			JSONObject result = jo.getJSONObject("result");
			String orderId = result.getString("orderId");

			Bundle bundle = new Bundle();
			JSONObject data = new JSONObject();
			data.put("orderId", orderId);
			data.put("cartIdList", cartIdList);

			bundle.putString("data", data.toJSONString());

			ActivityHelper.toAct((Activity) getContext(),
					ShopOrderFormAct.class, bundle);
		} else {
			Toast.makeText(getContext(), jo.getString("msg"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 设置服务站
	 */
	public void setStation(StationInfo stationInfo) {
		// Hands the station to the list view, then refetches the cart.
		listView.setStation(stationInfo);
		refreshData();
	}

	/**
	 * Returns whatever the list view reports when asked to collapse its service item window.
	 */
	public boolean hideServiceItemWin() {
		// 将服务项目收起
		return listView.hideServiceItemWin();
	}
}
