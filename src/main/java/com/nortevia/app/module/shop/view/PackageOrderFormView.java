/*
 * Builds and shows the order-confirmation form for a package of goods, then gathers the receiver,
 * invoice choice and buyer note back into one object for the caller. refreshData must be called
 * first: it posts the order-form request, and the shared handler passes the reply to onInit.
 * onInit fills the address, invoice defaults, goods list and costs, then makes the view visible.
 * The receiver's city drives a shipping-fee request whose result is cached per city in feeMap, and
 * setCost recomputes the displayed total whenever a cost part changes. Click handling opens
 * address screens, popup pickers for the invoice fields and a goods-list expander.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.nortevia.app.module.shop.activity.ShopOrderAddressAct;
import com.nortevia.app.module.shop.activity.ShopOrderAddressFormAct;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.popupwin.MyPopupWin;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车品订单生成页面
 * 
 */
public class PackageOrderFormView extends FrameLayout implements View.OnClickListener {

	/**
	 * Message code that sends the handler's reply to onInit; WHAT_SHIPPING_FEE (2) sends it to
	 * onShippingFee instead.
	 */
	private static final int WHAT_INIT = 1;

	private static final int WHAT_SHIPPING_FEE = WHAT_INIT + 1;

	/**
	 * Request code passed with both address activities; the result code has the same value (1), so
	 * callers can match either one.
	 */
	public static final int ACT_REQ_CHANGE_RECEIVER = 1;

	public static final int ACT_RES_CHANGE_RECEIVER = ACT_REQ_CHANGE_RECEIVER;

	private final String modelName = "orderDetail";

	/** 配送至门店标记 */
	private int shippingServiceStation = 0;

	/** 车型ID */
	private String categoryId;

	/**
	 * 当前订单信息
	 */
	private JSONObject order;

	/** 获取到的个人默认地址 */
	private JSONObject userAddress;

	/**
	 * 收货人信息，收货人地址用来请求邮费信息
	 */
	private JSONObject receiver;

	/**
	 * Invoice state holding INV_TYPE, INV_PAYEE, INV_CONTENT and a needInvoice copy; every picker
	 * writes into this same object and then redisplays it through setInvoice.
	 */
	private JSONObject invoice;

	/**
	 * 订单费用信息
	 */
	private JSONObject cost;

	/** 订单id */
	private String orderId;

	/**
	 * 订单备注/买家留言
	 */
	private EditText orderNoteView;

	/**
	 * 发票开出状态，默认为false
	 */
	private boolean needInvoice = false;

	/**
	 * 发票Type
	 */
	private JSONArray invoiceTypeList;

	/**
	 * 发票Content
	 */
	private JSONArray invoiceContentList;

	/**
	 * 门店自提地址布局
	 */
	private FrameLayout deliveryExpressLayout;

	/**
	 * 门店自提地址为空信息布局
	 */
	private LinearLayout deliveryExpressEmptyLayout;

	/**
	 * 门店自提地址信息布局
	 */
	private RelativeLayout deliveryExpressOwnerLayout;

	/**
	 * 门店自提地址收货人名
	 */
	private TextView deliverExpressReceiverNameView;

	/**
	 * 门店自提收货人电话
	 */
	private TextView deliverExpressReceiverPhoneView;

	/**
	 * 门店自提收货人地址
	 */
	private TextView deliverExpressReceiverAddressView;

	/**
	 * 订单开发票布局
	 */
	private RelativeLayout invoiceTitleLayout;

	/**
	 * 订单开发票对勾
	 */
	private FontAwesomeText invoiceCheckView;

	/**
	 * 订单开发票表格布局
	 */
	private LinearLayout invoiceFormLayout;

	/**
	 * 订单开发票类型
	 */
	private RelativeLayout invoiceTypeLayout;

	/**
	 * Shows the selected invoice type; setInvoice writes it from invoice.INV_TYPE.
	 */
	private TextView invoiceTypeTextView;

	/**
	 * Created on the first tap and reused after that, so its list and preselected type are set
	 * only once.
	 */
	private MyPopupWin invoiceTypeWin;

	/**
	 * 订单开发票抬头
	 */
	private RelativeLayout invoicePayeeLayout;

	/**
	 * Built lazily like invoiceTypeWin, but it gets no data list; it only returns the text the
	 * user confirms.
	 */
	private MyPopupWin invoicePayeeWin;

	private TextView invoicePayeeTextView;

	/**
	 * 订单开发票内容
	 */
	private RelativeLayout invoiceContentLayout;

	/**
	 * Shows invoice.INV_CONTENT, refreshed through setInvoice.
	 */
	private TextView invoiceContentTextView;

	/**
	 * Built lazily; its list comes from invoiceContentList as it stood on first open.
	 */
	private MyPopupWin invoiceContentWin;

	/**
	 * 订单商品列表标题
	 */
	private TextView orderGoodsTitle;

	/**
	 * 订单商品列表副标题1
	 */
	private RelativeLayout orderGoodsSubTitle1;

	/**
	 * 订单商品列表副标题1Expander
	 */
	private FontAwesomeText orderGoodsSubTitleExpander;

	/**
	 * 订单商品列表内容布局
	 */
	private PackageOrderGoodsListView orderGoodsListView;

	/**
	 * 订单商品费用
	 */
	private TextView orderCostGoodsView;

	/**
	 * 服务费用
	 */
	private TextView orderCostServiceView;

	/**
	 * 邮费
	 */
	private TextView orderCostFreightView;

	/**
	 * 余额
	 */
	private TextView orderCostBonusView;

	/**
	 * 总金额
	 */
	private TextView orderCostTotalView;

	/**
	 * 配送费异步数据存储
	 */
	private Map<String, JSONObject> feeMap = new HashMap<String, JSONObject>();

	/**
	 * Code-created instance; it gets the same inflation and wiring as the XML constructor.
	 */
	public PackageOrderFormView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Inflation constructor; initView runs here, so all child views exist before any other method
	 * is called.
	 */
	public PackageOrderFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Inflates the layout straight into this FrameLayout and caches each child the other methods
	 * use. Every clickable section routes to onClick.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.shop_package_order, this, true);

		// Kept hidden until onInit gets a successful reply, so a half-filled form is never shown.
		this.setVisibility(View.GONE);

		deliveryExpressLayout = (FrameLayout) findViewById(R.id.shop_order_form_delivery_express);
		deliveryExpressEmptyLayout = (LinearLayout) findViewById(R.id.shop_order_form_delivery_express_empty);
		deliveryExpressEmptyLayout.setOnClickListener(this);
		deliveryExpressOwnerLayout = (RelativeLayout) findViewById(R.id.shop_order_form_delivery_express_owner);
		deliveryExpressOwnerLayout.setOnClickListener(this);
		deliverExpressReceiverNameView = (TextView) findViewById(R.id.shop_order_form_delivery_express_receiver_name);
		deliverExpressReceiverPhoneView = (TextView) findViewById(R.id.shop_order_form_delivery_express_receiver_phone);
		deliverExpressReceiverAddressView = (TextView) findViewById(R.id.shop_order_form_delivery_express_address_name);

		invoiceTitleLayout = (RelativeLayout) findViewById(R.id.shop_order_form_invoice_title_layout);
		invoiceTitleLayout.setOnClickListener(this);
		invoiceCheckView = (FontAwesomeText) findViewById(R.id.shop_order_form_invoice_check);
		invoiceFormLayout = (LinearLayout) findViewById(R.id.shop_order_form_invoice_form);
		invoiceTypeLayout = (RelativeLayout) findViewById(R.id.shop_order_form_invoice_type_layout);
		invoiceTypeLayout.setOnClickListener(this);
		invoiceTypeTextView = (TextView) findViewById(R.id.shop_order_form_invoice_type);
		invoicePayeeLayout = (RelativeLayout) findViewById(R.id.shop_order_form_invoice_payee_layout);
		invoicePayeeLayout.setOnClickListener(this);
		invoicePayeeTextView = (TextView) findViewById(R.id.shop_order_form_invoice_payee);
		invoiceContentLayout = (RelativeLayout) findViewById(R.id.shop_order_form_invoice_content_layout);
		invoiceContentLayout.setOnClickListener(this);
		invoiceContentTextView = (TextView) findViewById(R.id.shop_order_form_invoice_content);

		orderGoodsTitle = (TextView) findViewById(R.id.shop_order_form_goods_title);
		orderGoodsSubTitle1 = (RelativeLayout) findViewById(R.id.shop_order_form_goods_subtitle_1);
		orderGoodsSubTitle1.setOnClickListener(this);
		orderGoodsSubTitleExpander = (FontAwesomeText) findViewById(R.id.shop_order_form_goods_expander);
		orderGoodsListView = (PackageOrderGoodsListView) findViewById(R.id.shop_order_form_goods_list);
		orderNoteView = (EditText) findViewById(R.id.shop_order_form_note_text);

		orderCostGoodsView = (TextView) findViewById(R.id.shop_order_form_cost_goods);
		orderCostServiceView = (TextView) findViewById(R.id.shop_order_form_cost_service);
		orderCostFreightView = (TextView) findViewById(R.id.shop_order_form_cost_freight);
		orderCostBonusView = (TextView) findViewById(R.id.shop_order_form_cost_bonus);
		orderCostTotalView = (TextView) findViewById(R.id.shop_order_form_cost_total);
	}

	/**
	 * Stores orderId for the later shipping-fee request and categoryId for the goods list, then
	 * posts the order-form request with the mask shown and caching off. The reply reaches onInit
	 * through the handler.
	 */
	public void refreshData(String orderId, String categoryId) {
		this.orderId = orderId;
		this.categoryId = categoryId;
		String url = MainApp.getAppCtx() + "/OrderAction/auth/orderForm.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderId", orderId);
		// Sent exactly as the server request expects; its value matches modelName.
		params.put("emm", "orderDetail");

		HttpReq req = new HttpReq(url, params);
		req.setWhat(WHAT_INIT);
		req.setShouldCache(false);
		req.setShowMask(true);
		HttpUtils.post(getContext(), req, handler);
	}

	/**
	 * Parses the "response" string from the message bundle and dispatches on msg.what. Any other
	 * code is ignored. The handler is bound to the looper of the thread that builds the view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String rp = data.getString("response");
			JSONObject jo = JSONObject.parseObject(rp);

			switch (msg.what) {
			case WHAT_INIT:
				onInit(jo);
				break;
			case WHAT_SHIPPING_FEE:
				onShippingFee(jo);
				break;
			}
		}
	};

	/**
	 * On success, fills the form in this order: address (which may start a fee request), invoice
	 * defaults, goods list, costs, and finally visibility. On failure it only toasts the server's
	 * msg, and the view stays hidden.
	 */
	private void onInit(JSONObject jo) {
		if (jo.getBooleanValue("success")) {
			JSONObject result = jo.getJSONObject("result");

			// 订单的默认地址
			userAddress = result.getJSONObject("address");
			// The address may be null; setUserAddress then shows the empty-address layout and
			// clears the receiver.
			setUserAddress(userAddress);

			// 默认的发票信息：默认不需要发票
			invoice = new JSONObject();
			// The payee always starts at the resource default, while type and content start at the
			// first entry of their server lists.
			invoice.put("INV_PAYEE", getResources().getString(R.string.shop_order_form_invoice_payee_default));// 发票抬头
			invoiceTypeList = result.getJSONArray("invoiceTypeList");// 发票类型选择列表
			// A missing or empty server list is replaced by a one-item list holding the resource
			// default, so getString(0) always has an entry and the popup has something to show.
			if (invoiceTypeList == null || invoiceTypeList.isEmpty()) {
				invoiceTypeList = new JSONArray();
				invoiceTypeList.add(getResources().getString(R.string.shop_order_form_invoice_type_default));
			}
			invoice.put("INV_TYPE", invoiceTypeList.getString(0));// 发票类型
			invoiceContentList = result.getJSONArray("invoiceContentList");// 发票内容选择列表
			if (invoiceContentList == null || invoiceContentList.isEmpty()) {
				invoiceContentList = new JSONArray();
				invoiceContentList.add(getResources().getString(R.string.shop_order_form_invoice_content_default));
			}
			invoice.put("INV_CONTENT", invoiceContentList.getString(0));// 发票内容
			setInvoice(invoice);

			// 订单商品列表
			order = result.getJSONObject("order");
			// Each GOODSLIST entry becomes one GoodsInfo. Missing numeric fields read as 0, and
			// the count is stored as text, e.g. 3 becomes "3".
			List<GoodsInfo> goodsList = new ArrayList<GoodsInfo>();

			JSONArray goodsArr = order.getJSONArray("GOODSLIST");
			if (goodsArr != null) {
				for (int i = 0; i < goodsArr.size(); i++) {
					JSONObject obj = goodsArr.getJSONObject(i);
					GoodsInfo goods = new GoodsInfo();
					int num = obj.getIntValue("GOODS_NUMBER");

					goods.setGoodsId(obj.getString("GOODS_ID"));
					goods.setImage(obj.getString("IMG"));
					goods.setName(obj.getString("GOODS_NAME"));
					goods.setPrice(obj.getDoubleValue("GOODS_PRICE"));
					goods.setOrigPrice(obj.getDoubleValue("marketPrice"));
					goods.setServiceItemId(obj.getIntValue("SERVICE_ITEM_ID"));
					goods.setServiceItemName(obj.getString("SERVICE_ITEM_NAME"));
					goods.setServiceItemCost(obj.getFloatValue("SERVICE_PRICE"));
					goods.setSaleNum(num + "");
					goodsList.add(goods);
				}
			}
			// A null or absent GOODSLIST still passes an empty list, so the goods view is always
			// reset.
			orderGoodsListView.setDatas(goodsList, categoryId);
			orderGoodsTitle.setText(order.getString("CAR_NAME"));

			// 订单费用设置
			cost = new JSONObject();
			// Starts a new cost object, which drops any SHIPPING_FEE that setUserAddress may
			// already have applied to the old one.
			cost.put("BONUS", 0f);
			cost.put("GOODS_AMOUNT", order.getFloatValue("GOODS_AMOUNT"));
			setCost(cost);
			// Re-applies a fee already cached for the receiver's city onto the new cost. If the
			// fee request is still pending, onShippingFee applies it when it arrives.
			if (receiver != null) {
				setShippingFee();
			}

			this.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Caches the fee under the cityId taken from the reply's "params" JSON, not from the current
	 * receiver, then recomputes from whatever city the receiver now has. A reply for a city the
	 * user already left is therefore cached but not shown.
	 */
	private void onShippingFee(JSONObject jo) {
		if (jo.getBooleanValue("success")) {
			JSONObject fee = jo.getJSONObject("result");
			String paramStr = jo.getString("params");
			JSONObject params = JSON.parseObject(paramStr);
			feeMap.put(params.getString("cityId"), fee);
			setShippingFee();
		} else {
			Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Requires receiver to be non-null, because it reads its CITY. It does nothing while no fee is
	 * cached for that city, and creates cost if onInit has not made one yet.
	 */
	private void setShippingFee() {
		String cityId = receiver.getString("CITY");
		JSONObject fee = feeMap.get(cityId);
		if (fee != null) {
			if (cost == null) {
				cost = new JSONObject();
			}
			cost.put("SHIPPING_FEE", fee.getFloatValue("SHIPPING_FEE"));
			setCost(cost);
		}
	}

	/**
	 * Total = goods + service + freight − bonus, and it never goes below 0. Example: 120.5 + 0 +
	 * 10 − 0 = 130.5, shown as "130.50". With goods 5 and bonus 8 the result is −3, so 0.00 is
	 * shown. Any key not set counts as 0.
	 */
	private void setCost(JSONObject cost) {
		this.cost = cost;

		float goods = cost.getFloatValue("GOODS_AMOUNT");
		float service = cost.getFloatValue("SERVICE_ITEM_COST");
		float freight = cost.getFloatValue("SHIPPING_FEE");
		float bonus = cost.getFloatValue("BONUS");
		float total = goods + service + freight - bonus;
		if (total < 0) {
			total = 0;
		}

		// The clamped total is written back into cost as ORDER_AMOUNT, so the stored value matches
		// the displayed one.
		this.cost.put("ORDER_AMOUNT", total);
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0
		orderCostGoodsView.setText(df.format(goods));
		orderCostServiceView.setText(df.format(service));
		orderCostFreightView.setText(df.format(freight));
		orderCostBonusView.setText(df.format(bonus));
		orderCostTotalView.setText(df.format(total));
	}

	/**
	 * 设置订单上的送货地址
	 * 
	 * @param obj
	 */
	public void setUserAddress(JSONObject obj) {
		// A non-null address fills the owner layout; a null one shows the empty layout, whose tap
		// opens the address form instead.
		if (obj != null) {
			// 设置显示
			deliverExpressReceiverNameView.setText(obj.getString("CONSIGNEE"));
			deliverExpressReceiverPhoneView.setText(obj.getString("MOBILE"));
			deliverExpressReceiverAddressView.setText(obj.getString("ADDRESS"));

			deliveryExpressEmptyLayout.setVisibility(View.GONE);
			deliveryExpressOwnerLayout.setVisibility(View.VISIBLE);

			// A nested "userAddress" object, when present, replaces the field used to build the
			// receiver, so the fee lookup uses that address rather than the displayed one.
			JSONObject jo = obj.getJSONObject("userAddress");
			if (jo != null) {// 配送地址将来会用来获取邮费，不可以是门店地址
				userAddress = jo;
			}
		} else {
			deliveryExpressEmptyLayout.setVisibility(View.VISIBLE);
			deliveryExpressOwnerLayout.setVisibility(View.GONE);
		}

		// The receiver follows the user address only while the station-delivery flag is 0.
		if (shippingServiceStation == 0) {
			setReceiverByUser();
		}
	}

	/**
	 * 设置个人地址给收货地址
	 */
	private void setReceiverByUser() {
		// With no user address the receiver becomes null. setReceiver then clears it and sends no
		// fee request.
		JSONObject receiver = null;
		// 如果有个人地址，保存个人地址到收货地址变量中，用来获取邮费
		if (userAddress != null) {
			receiver = new JSONObject();
			receiver.put("CONSIGNEE", userAddress.getString("CONSIGNEE"));
			receiver.put("ADDRESS", userAddress.getString("ADDRESS"));
			// CITY and DISTRICT are stored as ints; missing values become 0, so the fee lookup
			// then runs for city "0".
			receiver.put("CITY", userAddress.getIntValue("CITY"));
			receiver.put("DISTRICT", userAddress.getIntValue("DISTRICT"));
			receiver.put("MOBILE", userAddress.getString("MOBILE"));
			receiver.put("ZIPCODE", userAddress.getString("ZIPCODE"));
			// Appending "" turns a missing value into the text "null", not a JSON null.
			receiver.put("SIGN_BUILDING", userAddress.getString("SIGN_BUILDING") + "");
			receiver.put("BEST_TIME", userAddress.getString("BEST_TIME") + "");
		}
		setReceiver(receiver);
	}

	/**
	 * 设置收货人信息，用来请求邮费信息，构建订单参数时候使用
	 * 
	 * @param receiver
	 */
	private void setReceiver(JSONObject receiver) {
		// A fee is requested from the server only once per city. Later calls for a cached city go
		// straight to setShippingFee. The reply is handled by onShippingFee.
		this.receiver = receiver;
		if (this.receiver != null) {
			// 请求邮费信息
			String cityId = this.receiver.getString("CITY");
			JSONObject fee = feeMap.get(cityId);
			if (fee == null) {
				String url = MainApp.getAppCtx() + "/OrderAction/auth/getShippingFee.do";
				Map<String, String> params = new HashMap<String, String>();
				// Appending "" sends the text "null" when refreshData has not set orderId yet.
				params.put("orderId", orderId + "");
				params.put("cityId", this.receiver.getString("CITY"));
				HttpReq req = new HttpReq(url, params);
				req.setWhat(WHAT_SHIPPING_FEE);
				req.setShowMask(true);
				req.setMaskText("");
				req.setShouldCache(false);
				HttpUtils.post(getContext(), req, handler);
			} else {
				setShippingFee();
			}
		}
	}

	/**
	 * 设置发票信息
	 * 
	 * @param invoice
	 */
	private void setInvoice(JSONObject invoice) {
		// A null argument rebuilds every field from the resource defaults, while a non-null one is
		// adopted as-is. In both cases the current needInvoice flag is copied in before the three
		// labels are refreshed.
		if (invoice == null) {
			this.invoice = new JSONObject();
			this.invoice.put("INV_TYPE", getResources().getString(R.string.shop_order_form_invoice_type_default));
			this.invoice.put("INV_PAYEE", getResources().getString(R.string.shop_order_form_invoice_payee_default));
			this.invoice.put("INV_CONTENT", getResources().getString(R.string.shop_order_form_invoice_content_default));
		} else {
			this.invoice = invoice;
		}

		this.invoice.put("needInvoice", needInvoice);

		invoiceTypeTextView.setText(this.invoice.getString("INV_TYPE"));
		invoicePayeeTextView.setText(this.invoice.getString("INV_PAYEE"));
		invoiceContentTextView.setText(this.invoice.getString("INV_CONTENT"));
	}

	/**
	 * Builds a new object on each call from the current receiver, invoice and note text. The
	 * receiver may be null when no address is set. The invoice is put in by reference.
	 */
	public JSONObject getOrderInfo() {
		JSONObject order = new JSONObject();

		order.put("shippingServiceStation", shippingServiceStation);
		order.put("receiver", receiver);
		order.put("invoice", invoice);
		order.put("note", orderNoteView.getText().toString());

		return order;
	}

	@Override
	public void onClick(View v) {
		// Passes the current receiver, if any, as a JSON string so the address list can start from
		// it. The result comes back to the hosting Activity under ACT_REQ_CHANGE_RECEIVER.
		if (v == deliveryExpressOwnerLayout) {
			Bundle bundle = new Bundle();
			if (receiver != null) {
				bundle.putString("receiver", receiver.toJSONString());
			}
			// The cast requires the view's context to be an Activity.
			ActivityHelper.toActForResult((Activity) getContext(), ShopOrderAddressAct.class, bundle,
					ACT_REQ_CHANGE_RECEIVER);
		} else if (v == invoiceTitleLayout) {
			toggleInvoice();
		} else if (v == invoiceTypeLayout) {
			changeInvoiceType();
		} else if (v == invoicePayeeLayout) {
			changeInvoicePayee();
		} else if (v == invoiceContentLayout) {
			changeInvoiceContent();
		} else if (v == orderGoodsSubTitle1) {
			toggleGoodsList();
		} else if (v == deliveryExpressEmptyLayout) {
			// 收货人信息为空
			ActivityHelper.toActForResult((Activity) getContext(), ShopOrderAddressFormAct.class, null,
					ACT_REQ_CHANGE_RECEIVER);
		}
	}

	/**
	 * The form and icon are switched by the old flag value, then the flag is flipped. setInvoice
	 * must run after the flip so invoice.needInvoice records the new state.
	 */
	private void toggleInvoice() {
		if (needInvoice) {
			invoiceFormLayout.setVisibility(View.GONE);
			invoiceCheckView.setIcon("fa-square-o");
		} else {
			invoiceFormLayout.setVisibility(View.VISIBLE);
			invoiceCheckView.setIcon("fa-check-square-o");
		}

		needInvoice = !needInvoice;
		setInvoice(invoice);
	}

	/**
	 * Confirm stores the chosen text as INV_TYPE and redisplays it, then closes the popup; cancel
	 * only closes it. The popup is as wide as the screen minus 100 px and is centered over this
	 * view.
	 */
	private void changeInvoiceType() {
		if (invoiceTypeWin == null) {
			invoiceTypeWin = new MyPopupWin(getContext());

			InvoiceTypeSelectView contentView = new InvoiceTypeSelectView(getContext());
			contentView.setOnConfirmListener(new ICallback() {
				@Override
				public void onCallback(Object... arg0) {
					String text = (String) arg0[0];
					invoice.put("INV_TYPE", text);
					setInvoice(invoice);
					invoiceTypeWin.dismiss();
				}
			});
			contentView.setOnCancelListener(new ICallback() {
				@Override
				public void onCallback(Object... arg0) {
					invoiceTypeWin.dismiss();
				}
			});
			// Runs only when the popup is first built, so the preselected entry is the type
			// current at the first open.
			contentView.setDatas(invoiceTypeList, invoice.getString("INV_TYPE"));

			int[] size = DisplayUtils.getSizePx(getContext());
			int width = size[0];
			invoiceTypeWin.setWidth(width - 100);
			invoiceTypeWin.setHeight(LayoutParams.WRAP_CONTENT);
			invoiceTypeWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.com_border));
			invoiceTypeWin.setContentView(contentView);
		}

		invoiceTypeWin.showAtLocation(this, Gravity.CENTER, 0, 0);
	}

	/**
	 * Same lazy popup pattern as the type picker, but it gets no choice list. The confirmed text
	 * becomes INV_PAYEE.
	 */
	private void changeInvoicePayee() {
		if (invoicePayeeWin == null) {
			invoicePayeeWin = new MyPopupWin(getContext());

			InvoicePayeeSelectView contentView = new InvoicePayeeSelectView(getContext());
			contentView.setOnConfirmListener(new ICallback() {
				@Override
				public void onCallback(Object... arg0) {
					String text = (String) arg0[0];
					invoice.put("INV_PAYEE", text);
					setInvoice(invoice);
					invoicePayeeWin.dismiss();
				}
			});
			contentView.setOnCancelListener(new ICallback() {
				@Override
				public void onCallback(Object... arg0) {
					invoicePayeeWin.dismiss();
				}
			});

			int[] size = DisplayUtils.getSizePx(getContext());
			int width = size[0];
			invoicePayeeWin.setWidth(width - 100);
			invoicePayeeWin.setHeight(LayoutParams.WRAP_CONTENT);
			invoicePayeeWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.com_border));
			invoicePayeeWin.setContentView(contentView);
		}

		invoicePayeeWin.showAtLocation(this, Gravity.CENTER, 0, 0);
	}

	/**
	 * Same pattern for INV_CONTENT. Its options come from invoiceContentList, which always has at
	 * least the default entry.
	 */
	private void changeInvoiceContent() {
		if (invoiceContentWin == null) {
			invoiceContentWin = new MyPopupWin(getContext());

			InvoiceContentSelectView contentView = new InvoiceContentSelectView(getContext());
			contentView.setOnConfirmListener(new ICallback() {
				@Override
				public void onCallback(Object... arg0) {
					String text = (String) arg0[0];
					invoice.put("INV_CONTENT", text);
					setInvoice(invoice);
					invoiceContentWin.dismiss();
				}
			});
			contentView.setOnCancelListener(new ICallback() {
				@Override
				public void onCallback(Object... arg0) {
					invoiceContentWin.dismiss();
				}
			});
			contentView.setDatas(invoiceContentList, invoice.getString("INV_CONTENT"));

			int[] size = DisplayUtils.getSizePx(getContext());
			int width = size[0];
			invoiceContentWin.setWidth(width - 100);
			invoiceContentWin.setHeight(LayoutParams.WRAP_CONTENT);
			invoiceContentWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.com_border));
			invoiceContentWin.setContentView(contentView);
		}

		invoiceContentWin.showAtLocation(this, Gravity.CENTER, 0, 0);
	}

	/**
	 * Collapses or expands the goods list based on its current visibility and updates the arrow
	 * icon to match.
	 */
	private void toggleGoodsList() {
		if (orderGoodsListView.getVisibility() == View.VISIBLE) {
			orderGoodsListView.setVisibility(View.GONE);
			orderGoodsSubTitleExpander.setIcon("fa-angle-right");
		} else {
			orderGoodsListView.setVisibility(View.VISIBLE);
			orderGoodsSubTitleExpander.setIcon("fa-angle-down");
		}
	}
}
