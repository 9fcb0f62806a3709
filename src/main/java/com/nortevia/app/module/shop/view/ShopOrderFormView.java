/*
 * Drives an order confirmation form: it inflates a layout, fetches the order from the server and
 * fills sections for delivery method, receiver, invoice, goods, service station, coupons and cost
 * totals. refreshData posts a request whose reply returns through the handler to onInit, which
 * sets the user address, invoice defaults, goods list, station and base cost in that order. Each
 * receiver change looks up a shipping fee per city, cached in feeMap and folded into the cost
 * object that setCost totals and displays. Callers read the outcome through getOrderInfo and
 * getBonusList and push address and coupon choices back through setUserAddress and setUseBonus.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.nortevia.app.module.shop.activity.ShopOrderAddressAct;
import com.nortevia.app.module.shop.activity.ShopOrderAddressFormAct;
import com.nortevia.app.module.shop.activity.ShopOrderBonusAct;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;
import com.lee.android.common.widget.popupwin.MyPopupWin;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Stays hidden until a successful onInit, and handles clicks on its own child views and changes on
 * its delivery radio group.
 */
public class ShopOrderFormView extends FrameLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Value of HttpReq.setWhat for the order-form request; the handler routes replies carrying it
	 * to onInit.
	 */
	private static final int WHAT_INIT = 1;
	
	/**
	 * Value of HttpReq.setWhat for shipping-fee requests; the handler routes replies carrying it
	 * to onShippingFee.
	 */
	private static final int WHAT_SHIPPING_FEE = 2;
	
	/**
	 * Request code used when starting either address activity, so the host can match the returned
	 * receiver to this form.
	 */
	public static final int ACT_REQ_CHANGE_RECEIVER = 1;

	public static final int ACT_RES_CHANGE_RECEIVER = 1;
	
	private LinearLayout deliveryMethodLayout;
	private RadioGroup deliveryMethodRadioGroupView;
	
	private FrameLayout deliveryExpressLayout;
	private RelativeLayout deliveryExpressOwnerLayout;
	
	private TextView deliverExpressReceiverNameView;
	private TextView deliverExpressReceiverPhoneView;
	private TextView deliverExpressReceiverAddressView;
	
	private FrameLayout deliveryStationLayout;
	private TextView deliverStationReceiverNameView;
	private TextView deliverStationReceiverPhoneView;
	private TextView deliverStationReceiverAddressView;
	private LinearLayout deliveryExpressEmptyLayout;
	
	private RelativeLayout invoiceTitleLayout;
	private FontAwesomeText invoiceCheckView;
	private LinearLayout invoiceFormLayout;
	private RelativeLayout invoiceTypeLayout;
	private TextView invoiceTypeTextView;
	private RelativeLayout invoicePayeeLayout;
	private TextView invoicePayeeTextView;
	private RelativeLayout invoiceContentLayout;
	private TextView invoiceContentTextView;

	private TextView orderGoodsTitle;
	private RelativeLayout orderGoodsSubTitle1;
	private FontAwesomeText orderGoodsSubTitleExpander;
	private OrderGoodsListView orderGoodsListView;
	
	private LinearLayout orderStationLayout;
	private NetworkImageView orderStationImageView;
	private TextView orderStationNameView;
	private StarView orderStationScoreView;
	private TextView orderStationAddressView;
	private TextView orderStationPriceView;
	
	private View orderBonusExpandView;
	private TextView orderBonusTipView;
	private TextView orderBonusInfoView;
	private Button orderBonusCancelBtn;
	
	private EditText orderNoteView;
	
	private TextView orderCostGoodsView;
	private TextView orderCostServiceView;
	private TextView orderCostFreightView;
	private TextView orderCostBonusView;
	private TextView orderCostTotalView;
	
	private MyPopupWin invoiceTypeWin;
	private JSONArray invoiceTypeList;
	private MyPopupWin invoicePayeeWin;
	private MyPopupWin invoiceContentWin;
	private JSONArray invoiceContentList;
	
	/**
	 * Current delivery receiver, or null when none can be built; its CITY value is the key into
	 * feeMap.
	 */
	private JSONObject receiver;
	/**
	 * Invoice state with keys INV_TYPE, INV_PAYEE, INV_CONTENT and needInvoice; the popups edit it
	 * in place.
	 */
	private JSONObject invoice;
	private String orderId;
	private JSONObject order;
	private JSONObject userAddress;
	private JSONObject station;
	/**
	 * Cost figures keyed GOODS_AMOUNT, SERVICE_ITEM_COST, SHIPPING_FEE and BONUS, plus the
	 * ORDER_AMOUNT that setCost derives; keys that are absent read as 0.
	 */
	private JSONObject cost;
	private JSONArray bonusList;
	/**
	 * Shipping-fee replies keyed by city id as a string, so each city is requested at most once
	 * per view unless its request fails.
	 */
	private Map<String, JSONObject> feeMap = new HashMap<String, JSONObject>();
	
	private boolean needInvoice = false;
	
	/**
	 * 0 for delivery to the user address, 1 for pickup at the station; getOrderInfo sends it
	 * unchanged.
	 */
	private int shippingServiceStation = 0;
	
	/**
	 * Receives HTTP replies as a JSON string under "response" and dispatches them by message what;
	 * since it is created with the view, its callbacks run on that thread's looper.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			
			switch (msg.what) {
			case WHAT_INIT:
				onInit(jo);
				break;
			case WHAT_SHIPPING_FEE:
				onShippingFee(jo);
				break;
			default:
				break;
			}
		};
	};
	
	public ShopOrderFormView(Context context) {
		super(context);
		initView();
	}
	
	public ShopOrderFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
    /**
     * Inflates with attachToRoot true, so the layout becomes this FrameLayout's child;
     * findViewById then resolves every widget once and stores it in the fields.
     */
    private void initView() {
    		// GONE until onInit succeeds, so a half-filled form is never shown.
    		LayoutInflater.from(getContext()).inflate(R.layout.shop_order_form_view, this, true);
    		setVisibility(View.GONE);
    		
    		{
    			deliveryMethodLayout = (LinearLayout) findViewById(R.id.shop_order_form_delivery_method);
    			deliveryMethodRadioGroupView = (RadioGroup) findViewById(R.id.shop_order_form_delivery_method_group);
    			
    			// Programmatic check() calls in setDeliveryMethod also reach this listener
    			// whenever the checked id actually changes.
    			deliveryMethodRadioGroupView.setOnCheckedChangeListener(this);
    		}
    		
    		{
    			deliveryExpressLayout = (FrameLayout) findViewById(R.id.shop_order_form_delivery_express);
			deliveryStationLayout = (FrameLayout) findViewById(R.id.shop_order_form_delivery_station);
			
			deliveryExpressEmptyLayout = (LinearLayout) findViewById(R.id.shop_order_form_delivery_express_empty); {
				deliveryExpressEmptyLayout.setOnClickListener(this);
			}
			
			deliveryExpressOwnerLayout = (RelativeLayout) findViewById(R.id.shop_order_form_delivery_express_owner); {
				deliveryExpressOwnerLayout.setOnClickListener(this);
			}
			
			deliverExpressReceiverNameView = (TextView) findViewById(R.id.shop_order_form_delivery_express_receiver_name);
			deliverExpressReceiverPhoneView = (TextView) findViewById(R.id.shop_order_form_delivery_express_receiver_phone);
			deliverExpressReceiverAddressView = (TextView) findViewById(R.id.shop_order_form_delivery_express_address_name);
			
			deliverStationReceiverNameView = (TextView) findViewById(R.id.shop_order_form_delivery_station_receiver_name);
			deliverStationReceiverPhoneView = (TextView) findViewById(R.id.shop_order_form_delivery_station_receiver_phone);
			deliverStationReceiverAddressView = (TextView) findViewById(R.id.shop_order_form_delivery_station_address_name);
    		}
    		
    		{
    			invoiceTitleLayout = (RelativeLayout) findViewById(R.id.shop_order_form_invoice_title_layout); {
    				invoiceTitleLayout.setOnClickListener(this);
    			}
    			
    			invoiceCheckView = (FontAwesomeText) findViewById(R.id.shop_order_form_invoice_check);
    			
    			invoiceFormLayout = (LinearLayout) findViewById(R.id.shop_order_form_invoice_form);
    			
    			invoiceTypeLayout = (RelativeLayout) findViewById(R.id.shop_order_form_invoice_type_layout); {
    				invoiceTypeLayout.setOnClickListener(this);
    			}
    			invoiceTypeTextView = (TextView) findViewById(R.id.shop_order_form_invoice_type);
    			
    			invoicePayeeLayout = (RelativeLayout) findViewById(R.id.shop_order_form_invoice_payee_layout); {
    				invoicePayeeLayout.setOnClickListener(this);
    			}
    			invoicePayeeTextView = (TextView) findViewById(R.id.shop_order_form_invoice_payee);
    			
    			invoiceContentLayout = (RelativeLayout) findViewById(R.id.shop_order_form_invoice_content_layout); {
    				invoiceContentLayout.setOnClickListener(this);
    			}
    			invoiceContentTextView = (TextView) findViewById(R.id.shop_order_form_invoice_content);
    		}
    		
    		{
			orderGoodsTitle = (TextView) findViewById(R.id.shop_order_form_goods_title);
		
			orderGoodsSubTitle1 = (RelativeLayout) findViewById(R.id.shop_order_form_goods_subtitle_1); {
				orderGoodsSubTitle1.setOnClickListener(this);
			}
			orderGoodsSubTitleExpander = (FontAwesomeText) findViewById(R.id.shop_order_form_goods_expander);
			
			orderGoodsListView = (OrderGoodsListView) findViewById(R.id.shop_order_form_goods_list);
    		}
    		
    		{
    			orderStationLayout = (LinearLayout) findViewById(R.id.shop_order_form_station);
    			
    			orderStationImageView = (NetworkImageView) findViewById(R.id.shop_order_form_station_img);
    			if(DisplayUtils.getSizeDip(getContext())[0] < 350){
    				// 小屏调整图片大小
    				orderStationImageView.getLayoutParams().width = DisplayUtils.dip2px(getContext(), 60);
    				orderStationImageView.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 60);
    			}
    			orderStationNameView = (TextView) findViewById(R.id.shop_order_form_station_name);
    			orderStationScoreView = (StarView) findViewById(R.id.shop_order_form_station_score);	{
				orderStationScoreView.setStarSize(12);
			}
    			orderStationAddressView = (TextView) findViewById(R.id.shop_order_form_station_address);
    			
    			orderStationPriceView = (TextView) findViewById(R.id.shop_order_form_station_price);
    		}
    		
    		{
			orderNoteView = (EditText) findViewById(R.id.shop_order_form_note_text);
		}
    		
    		{
    			orderBonusExpandView = findViewById(R.id.shop_order_form_bonus_expand); {
    				orderBonusExpandView.setOnClickListener(this);
    			}
    			orderBonusTipView = (TextView) findViewById(R.id.shop_order_form_bonus_tip);
    			orderBonusInfoView = (TextView) findViewById(R.id.shop_order_form_bonus_info);
    			orderBonusCancelBtn = (Button) findViewById(R.id.shop_order_form_bonus_cancel);
    			orderBonusCancelBtn.setOnClickListener(this);
    		}
    		
    		{
    			orderCostGoodsView = (TextView) findViewById(R.id.shop_order_form_cost_goods);
    			orderCostServiceView = (TextView) findViewById(R.id.shop_order_form_cost_service);
    			orderCostFreightView = (TextView) findViewById(R.id.shop_order_form_cost_freight);
    			orderCostBonusView = (TextView) findViewById(R.id.shop_order_form_cost_bonus);
    			orderCostTotalView = (TextView) findViewById(R.id.shop_order_form_cost_total);
    		}
	}
    
    /**
     * 刷新数据
     * @param orderId
     */
    public void refreshData(String orderId){
    		this.orderId = orderId;
    		
    		String url = MainApp.getAppCtx() + "/OrderAction/auth/orderForm.do";
		Map<String, String> params = new HashMap<String, String>(); 
		params.put("orderId", orderId);
		params.put("emm", OperationLogMgr.getModelPath("orderDetail")); //运营标记
		HttpReq req = new HttpReq(url, params);
		req.setWhat(WHAT_INIT);
		req.setShouldCache(false);
		req.setShowMask(true);
		HttpUtils.post(getContext(), req, handler);
    }
    
    /**
     * The order of steps matters: userAddress must be set before setStation, because setStation
     * picks the default delivery method from whether userAddress is null. On failure only the
     * server message is toasted and the view stays hidden.
     */
    private void onInit(JSONObject jo){
    		if(jo.getBooleanValue("success")){
    			JSONObject result = jo.getJSONObject("result");
    			
    			userAddress = result.getJSONObject("address");
    			setUserAddress(userAddress);
    			
    			invoice = new JSONObject();
    			invoice.put("INV_PAYEE", getResources().getString(R.string.shop_order_form_invoice_payee_default));
    			
    			invoiceTypeList = result.getJSONArray("invoiceTypeList");
    			// A missing or empty list falls back to a one-item list holding the resource
    			// default, so getString(0) below always has an element.
    			if(invoiceTypeList == null || invoiceTypeList.isEmpty()){
    				invoiceTypeList = new JSONArray();
    				invoiceTypeList.add(getResources().getString(R.string.shop_order_form_invoice_type_default));
    			}
    			invoice.put("INV_TYPE", invoiceTypeList.getString(0));
    			
    			invoiceContentList = result.getJSONArray("invoiceContentList");
    			if(invoiceContentList == null || invoiceContentList.isEmpty()){
    				invoiceContentList = new JSONArray();
    				invoiceContentList.add(getResources().getString(R.string.shop_order_form_invoice_content_default));
    			}
    			invoice.put("INV_CONTENT", invoiceContentList.getString(0));
    			
    			setInvoice(invoice);
    			
    			order = result.getJSONObject("order");
    			{
    				List<GoodsInfo> goodsList = new ArrayList<GoodsInfo>();
    				{
    					JSONArray goodsArr = order.getJSONArray("GOODSLIST");
    					if(goodsArr != null){
    						// Maps each GOODSLIST entry to a GoodsInfo; fastjson's getIntValue,
    						// getFloatValue and getDoubleValue give 0 for absent fields, and the
    						// quantity is stored as a string.
    						for(int i=0; i<goodsArr.size(); i++){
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
        						
        						goods.setSaleNum(num+"");
        						goodsList.add(goods);
        					}
					}
    				}
    				orderGoodsListView.setDatas(goodsList);
    			}
    			// Runs after order is assigned, because setStation reads the order's
    			// SERVICE_ITEM_COST for the station price.
    			setStation(order.getJSONObject("STATION"));
    			orderGoodsTitle.setText(order.getString("CAR_NAME"));
    			
    			// 订单费用
    			cost = new JSONObject();
    			cost.put("BONUS", 0f);
    			cost.put("GOODS_AMOUNT", order.getFloatValue("GOODS_AMOUNT"));
    			// 服务费用
    			if(station != null){
    				cost.put("SERVICE_ITEM_COST", order.getFloatValue("SERVICE_ITEM_COST"));
    			}
    			setCost(cost);
    			if(receiver != null){
    				setShippingFee();
    			}
    			
    			// 初始化完毕后显示
    			setVisibility(View.VISIBLE);
    		}else{
    			Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
    		}
    }

    /**
     * The server echoes the request parameters as a JSON string under "params", and its cityId
     * becomes the cache key. A reply is therefore stored under its own city even if the receiver
     * changed meanwhile, and setShippingFee applies it only if it matches the current receiver's
     * city.
     */
    private void onShippingFee(JSONObject jo){
    		if(jo.getBooleanValue("success")){
    			JSONObject fee = jo.getJSONObject("result");
    			
    			String paramStr = jo.getString("params");
    			JSONObject params = JSON.parseObject(paramStr);
    			feeMap.put(params.getString("cityId"), fee);
    			
    			setShippingFee();
    		}else{
    			Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
    		}
    }
    
    /**
     * Has no effect until the current receiver's city is in feeMap. The receiver stores CITY as an
     * int, and getString turns it into text: CITY 5 gives the key "5", the same string sent as the
     * cityId parameter.
     */
    private void setShippingFee(){
    		String cityId = receiver.getString("CITY");
		JSONObject fee = feeMap.get(cityId);
		if(fee != null){
			if(cost == null) cost = new JSONObject();
			cost.put("SHIPPING_FEE", fee.getFloatValue("SHIPPING_FEE"));
			setCost(cost);
		}
    }
    
	@Override
	public void onClick(View v) {
		if(v == deliveryExpressOwnerLayout){
			// 选择地址
			Bundle bundle = new Bundle();
			if(receiver != null){
				bundle.putString("receiver", receiver.toJSONString());
			}
			ActivityHelper.toActForResult((Activity)getContext(), ShopOrderAddressAct.class, bundle, ACT_REQ_CHANGE_RECEIVER);
		}else if(v == invoiceTitleLayout){
			// 切换是否开发票
			toggleInvoice();
		}else if(v == invoiceTypeLayout){
			// 更改发票明细
			changeInvoiceType();
		}else if(v == invoicePayeeLayout){
			// 更改发票抬头
			changeInvoicePayee();
		}else if(v == invoiceContentLayout){
			// 更改发票内容
			changeInvoiceContent();
		}else if(v == orderGoodsSubTitle1){
			// 切换商品列表
			toggleGoodsList();
		}else if(v == deliveryExpressEmptyLayout){
			// 新增地址
			ActivityHelper.toActForResult((Activity)getContext(), ShopOrderAddressFormAct.class, null, ACT_REQ_CHANGE_RECEIVER);
		}else if(v == orderBonusExpandView){
			// 使用优惠券
			Bundle bundle = new Bundle();
			bundle.putString("orderId", orderId);
			if(bonusList != null){
				bundle.putString("bonusList", bonusList.toJSONString());
			}
			// Request code 10001 differs from ACT_REQ_CHANGE_RECEIVER, so the host can tell coupon
			// results from address results.
			ActivityHelper.toActForResult((Activity)getContext(), ShopOrderBonusAct.class, bundle, 10001);
		}else if(v == orderBonusCancelBtn){
			// 取消优惠券
			setUseBonus(null);
		}
	}
	
	
	/**
	 * Visibility and icon are chosen from the old flag, the flag is flipped afterwards, and
	 * setInvoice then writes the new value into the invoice object.
	 */
	private void toggleInvoice(){
		if(needInvoice){
			// 隐藏
			invoiceFormLayout.setVisibility(View.GONE);
			invoiceCheckView.setIcon("fa-square-o");
		}else{
			// 显示
			invoiceFormLayout.setVisibility(View.VISIBLE);
			invoiceCheckView.setIcon("fa-check-square-o");
		}
		needInvoice = needInvoice ? false : true;
		setInvoice(invoice);
	}
	
	/**
	 * The popup and its list are built once, on the first tap, and reused. The preselected item
	 * comes from INV_TYPE at that moment only, and later confirms update invoice through the
	 * callback.
	 */
	private void changeInvoiceType(){
		if(invoiceTypeWin == null){
			invoiceTypeWin = new MyPopupWin(getContext());
			
			InvoiceTypeSelectView contentView = new InvoiceTypeSelectView(getContext()); {
				contentView.setOnConfirmListener(new ICallback() {
					@Override
					public void onCallback(Object... args) {
						String text = (String) args[0];
						invoice.put("INV_TYPE", text);
						setInvoice(invoice);
						invoiceTypeWin.dismiss();
					}
				});
				contentView.setOnCancelListener(new ICallback() {
					@Override
					public void onCallback(Object... args) {
						invoiceTypeWin.dismiss();							
					}
				});
				contentView.setDatas(invoiceTypeList, invoice.getString("INV_TYPE"));
			}
			
			{
				int[] size = DisplayUtils.getSizePx(getContext());
				int width = size[0];
				// Makes the popup 100 pixels narrower than the screen width reported by
				// DisplayUtils.getSizePx; the payee and content popups use the same sizing.
				invoiceTypeWin.setWidth(width - 100);
				invoiceTypeWin.setHeight(LayoutParams.WRAP_CONTENT);
				invoiceTypeWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.com_border));
				invoiceTypeWin.setContentView(contentView);
			}
		}
		
		invoiceTypeWin.showAtLocation(this, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * A null argument gives a fresh invoice filled from the default resource strings. Every call
	 * stamps the current needInvoice flag and refreshes all three labels, so the popups call this
	 * after each edit.
	 */
	private void setInvoice(JSONObject invoice){
		if(invoice == null){
			this.invoice = new JSONObject();
			this.invoice.put("INV_TYPE", getResources().getString(R.string.shop_order_form_invoice_type_default));
			this.invoice.put("INV_PAYEE", getResources().getString(R.string.shop_order_form_invoice_payee_default));
			this.invoice.put("INV_CONTENT", getResources().getString(R.string.shop_order_form_invoice_content_default));
		}else{
			this.invoice = invoice;
		}
		
		// 是否开发票
		this.invoice.put("needInvoice", needInvoice);
		
		invoiceTypeTextView.setText(this.invoice.getString("INV_TYPE"));
		invoicePayeeTextView.setText(this.invoice.getString("INV_PAYEE"));
		invoiceContentTextView.setText(this.invoice.getString("INV_CONTENT"));
	}
	
	/**
	 * Follows the same build-once pattern as the type popup, but no list or current value is
	 * passed to the content view.
	 */
	private void changeInvoicePayee(){
		if(invoicePayeeWin == null){
			invoicePayeeWin = new MyPopupWin(getContext());
			
			InvoicePayeeSelectView contentView = new InvoicePayeeSelectView(getContext()); {
				contentView.setOnConfirmListener(new ICallback() {
					@Override
					public void onCallback(Object... args) {
						String text = (String) args[0];
						invoice.put("INV_PAYEE", text);
						setInvoice(invoice);
						invoicePayeeWin.dismiss();
					}
				});
				contentView.setOnCancelListener(new ICallback() {
					@Override
					public void onCallback(Object... args) {
						invoicePayeeWin.dismiss();							
					}
				});
			}
			
			{
				int[] size = DisplayUtils.getSizePx(getContext());
				int width = size[0];
				invoicePayeeWin.setWidth(width - 100);
				invoicePayeeWin.setHeight(LayoutParams.WRAP_CONTENT);
				invoicePayeeWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.com_border));
				invoicePayeeWin.setContentView(contentView);
			}
		}
		
		invoicePayeeWin.showAtLocation(this, Gravity.CENTER, 0, 0);
	}
	
	
	/**
	 * The option list is the invoiceContentList prepared in onInit, so this must not run before
	 * the first successful load.
	 */
	private void changeInvoiceContent(){
		if(invoiceContentWin == null){
			invoiceContentWin = new MyPopupWin(getContext());
			
			InvoiceContentSelectView contentView = new InvoiceContentSelectView(getContext()); {
				contentView.setOnConfirmListener(new ICallback() {
					@Override
					public void onCallback(Object... args) {
						String text = (String) args[0];
						invoice.put("INV_CONTENT", text);
						setInvoice(invoice);
						invoiceContentWin.dismiss();
					}
				});
				contentView.setOnCancelListener(new ICallback() {
					@Override
					public void onCallback(Object... args) {
						invoiceContentWin.dismiss();							
					}
				});
				contentView.setDatas(invoiceContentList, invoice.getString("INV_CONTENT"));
			}
			
			{
				int[] size = DisplayUtils.getSizePx(getContext());
				int width = size[0];
				invoiceContentWin.setWidth(width - 100);
				invoiceContentWin.setHeight(LayoutParams.WRAP_CONTENT);
				invoiceContentWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.com_border));
				invoiceContentWin.setContentView(contentView);
			}
		}
		
		invoiceContentWin.showAtLocation(this, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Uses the list's current visibility as the state, so no separate flag can fall out of step
	 * with it.
	 */
	private void toggleGoodsList(){
		if(orderGoodsListView.getVisibility() == View.VISIBLE){
			// 隐藏
			orderGoodsListView.setVisibility(View.GONE);
			orderGoodsSubTitleExpander.setIcon("fa-angle-right");
		}else{
			// 显示
			orderGoodsListView.setVisibility(View.VISIBLE);
			orderGoodsSubTitleExpander.setIcon("fa-angle-down");
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group == deliveryMethodRadioGroupView){
			setDeliveryMethod(checkedId);
		}
	}
	
	/**
	 * Switches panels, sets the mode flag and rebuilds the receiver for that mode. The final
	 * check() keeps the radio group in step when called in code; if the id is already checked, as
	 * when reached from onCheckedChanged, RadioGroup.check returns without notifying, so there is
	 * no loop.
	 */
	private void setDeliveryMethod(int id){
		switch (id) {
		case R.id.shop_order_form_delivery_method_express:
			deliveryExpressLayout.setVisibility(View.VISIBLE);
			deliveryStationLayout.setVisibility(View.GONE);
			shippingServiceStation = 0;
			setReceiverByUser();
			break;
		case R.id.shop_order_form_delivery_method_station:
			deliveryStationLayout.setVisibility(View.VISIBLE);
			deliveryExpressLayout.setVisibility(View.GONE);
			shippingServiceStation = 1;
			setReceiverByStation();
			break;
		default:
			break;
		}
		deliveryMethodRadioGroupView.check(id);
	}
	
	/**
	 * 设置地址为用户地址
	 */
	private void setReceiverByUser(){
		JSONObject receiver = null;
		if(userAddress != null){
			receiver = new JSONObject();
			receiver.put("CONSIGNEE", userAddress.getString("CONSIGNEE"));
			receiver.put("ADDRESS", userAddress.getString("ADDRESS"));
			receiver.put("CITY", userAddress.getIntValue("CITY"));
			receiver.put("DISTRICT", userAddress.getIntValue("DISTRICT"));
			receiver.put("MOBILE", userAddress.getString("MOBILE"));
			receiver.put("ZIPCODE", userAddress.getString("ZIPCODE"));
			receiver.put("SIGN_BUILDING", userAddress.getString("SIGN_BUILDING") + "");
			receiver.put("BEST_TIME", userAddress.getString("BEST_TIME") + "");
		}
		setReceiver(receiver);
	}
	
	/**
	 * 设置地址为门店地址
	 */
	private void setReceiverByStation(){
		JSONObject receiver = null;
		if(station != null && order != null){
			receiver = new JSONObject();
			receiver.put("CONSIGNEE", station.getString("SERVICE_NAME"));
			receiver.put("ADDRESS", station.getString("SERVICE_ADDRESS"));
			receiver.put("CITY", station.getIntValue("CITY_ID"));
			receiver.put("DISTRICT", station.getIntValue("DISTRICT_ID"));
			receiver.put("MOBILE", station.getString("SERVICE_PHONE"));
		}
		setReceiver(receiver);
	}
	
	/**
	 * Total = goods + service + freight − bonus, floored at 0. For example, 100 + 20 + 10 − 150
	 * gives −20, which is shown as 0.00. The result is also stored as ORDER_AMOUNT.
	 */
	private void setCost(JSONObject cost){
		this.cost = cost;
		float goods = cost.getFloatValue("GOODS_AMOUNT");
		float service = cost.getFloatValue("SERVICE_ITEM_COST");
		float freight = cost.getFloatValue("SHIPPING_FEE");
		float bonus = cost.getFloatValue("BONUS");
		
		float total = goods + service + freight - bonus;
		if(total < 0) total = 0;
		
		this.cost.put("ORDER_AMOUNT", total);
		
		DecimalFormat df = new DecimalFormat("0.00");
		orderCostGoodsView.setText(df.format(goods));
		orderCostServiceView.setText(df.format(service));
		orderCostFreightView.setText(df.format(freight));
		orderCostBonusView.setText(df.format(bonus));
		orderCostTotalView.setText(df.format(total));
	}
	
	/**
	 * 修改用户地址
	 * @param obj
	 */
	public void setUserAddress(JSONObject obj){
		if(obj != null){
			deliverExpressReceiverNameView.setText(obj.getString("CONSIGNEE"));
			deliverExpressReceiverPhoneView.setText(obj.getString("MOBILE"));
			deliverExpressReceiverAddressView.setText(obj.getString("ADDRESS"));
			
			deliveryExpressEmptyLayout.setVisibility(View.GONE);
			deliveryExpressOwnerLayout.setVisibility(View.VISIBLE);
			
			// 原始用户地址
			JSONObject jo = obj.getJSONObject("userAddress");
			if(jo != null){
				userAddress = jo;
			}
		}else{
			deliveryExpressEmptyLayout.setVisibility(View.VISIBLE);
			deliveryExpressOwnerLayout.setVisibility(View.GONE);
		}
		
		if(shippingServiceStation == 0){
			// 若默认为送货上门 使用新的用户地址
			setReceiverByUser();
		}
	}
	
	/**
	 * A cached fee for the city is applied at once. Otherwise a request is posted, and its reply
	 * reaches onShippingFee through the handler, which stores it and applies it.
	 */
	private void setReceiver(JSONObject receiver){
		this.receiver = receiver;
		if(this.receiver != null){
			String cityId = this.receiver.getString("CITY");
			JSONObject fee = feeMap.get(cityId);
			if(fee == null){
				// 执行运费查询
				String url = MainApp.getAppCtx() + "/OrderAction/auth/getShippingFee.do";
				Map<String, String> params = new HashMap<String, String>(); 
				params.put("orderId", orderId+"");
				params.put("cityId", receiver.getString("CITY"));
				HttpReq req = new HttpReq(url, params);
				req.setWhat(WHAT_SHIPPING_FEE);
				req.setShowMask(true); req.setMaskText("");
				req.setShouldCache(false);
				HttpUtils.post(getContext(), req, handler);
			}else{
				setShippingFee();
			}
		}
	}
	
	/**
	 * Fills the pickup and station sections and sets the default delivery method: pickup only when
	 * there is no user address. Without a station, both sections are hidden and delivery is
	 * forced.
	 */
	private void setStation(JSONObject data){
		station = data;
		
		if(station != null){
			deliverStationReceiverNameView.setText(station.getString("SERVICE_NAME"));
			deliverStationReceiverPhoneView.setText(station.getString("SERVICE_PHONE"));
			deliverStationReceiverAddressView.setText(station.getString("SERVICE_ADDRESS"));
			
			String imgSrc = station.getString("IMG");
			// Relative image paths get the image server prefix; absolute http or https URLs and
			// blank values pass through unchanged.
			if(StringUtils.isNotBlank(imgSrc) && !imgSrc.startsWith("http://") && !imgSrc.startsWith("https://")){
				imgSrc = MainApp.getImageServerCtx() + imgSrc;
			}
			orderStationImageView.setImageUrl(imgSrc, ImageUtils.getInstance(getContext()).getImageLoader());
			orderStationNameView.setText(station.getString("SERVICE_NAME"));
			orderStationScoreView.setScore(station.getFloatValue("SERVICE_SCORE"));
			orderStationAddressView.setText(station.getString("SERVICE_ADDRESS"));
			
			DecimalFormat df = new DecimalFormat("0.00");
			orderStationPriceView.setText(df.format(order.getFloatValue("SERVICE_ITEM_COST")));
			
			orderStationLayout.setVisibility(View.VISIBLE);
			deliveryMethodLayout.setVisibility(View.VISIBLE);
			if(userAddress == null){
				// 若没有用户地址 默认为到店自取
				setDeliveryMethod(R.id.shop_order_form_delivery_method_station);
			}else{
				// 若有则 默认为送货上门
				setDeliveryMethod(R.id.shop_order_form_delivery_method_express);
			}
		}else{
			orderStationLayout.setVisibility(View.GONE);
			deliveryMethodLayout.setVisibility(View.GONE);
			setDeliveryMethod(R.id.shop_order_form_delivery_method_express);
		}

		// Sets the receiver a second time after setDeliveryMethod, choosing the station only in
		// pickup mode with no user address, and the user address otherwise.
		if(shippingServiceStation == 1 && userAddress == null){
			// 到店自取
			setReceiverByStation();
		}else{
			// 送货上门
			setReceiverByUser();
		}
	}
	
	/**
	 * Builds a fresh object each call from the current mode, receiver, invoice and note text;
	 * receiver may be null when no address is available.
	 */
	public JSONObject getOrderInfo(){
		JSONObject order = new JSONObject();
		order.put("shippingServiceStation", shippingServiceStation);
		order.put("receiver", receiver);
		order.put("invoice", invoice);
		order.put("note", orderNoteView.getText().toString());
		return order;
	}
	
	public JSONArray getBonusList(){
		return bonusList;
	}
	
	/**
	 * Each coupon's usable amount is capped by its TYPE_CLASS and added to bonusAmount; when the
	 * order amount is 0 or less, nothing is counted. cost must already exist, so this must follow
	 * a successful onInit.
	 */
	public void setUseBonus(JSONArray bonusList){
		this.bonusList = bonusList;
		float bonusAmount = 0;
		if(bonusList == null || bonusList.isEmpty()){
			orderBonusInfoView.setText(getResources().getString(R.string.shop_order_form_bonus_empty));
			orderBonusTipView.setText("");
			orderBonusCancelBtn.setVisibility(View.GONE);
		}else{
			String infoText = "共省：";
			float goods = cost.getFloatValue("GOODS_AMOUNT");
			float service = cost.getFloatValue("SERVICE_ITEM_COST");
			float freight = cost.getFloatValue("SHIPPING_FEE");
			float orderAmount = goods + service + freight;
			//优惠券可用金额
			float goodsAmount = cost.getFloatValue("GOODS_AMOUNT");
			float serviceAmount = cost.getFloatValue("SERVICE_ITEM_COST");
			if(orderAmount > 0) {
				for(int i=0; i<bonusList.size(); i++){
					JSONObject bonus = bonusList.getJSONObject(i);
					int typeClass = bonus.getIntValue("TYPE_CLASS");//优惠券分类
					float money = bonus.getFloatValue("MONEY");//优惠券面值
					float useMoney = 0;
					// Class 2 is capped at the service amount. Classes 0 and 3 are each capped at
					// the goods amount on their own, without subtracting earlier coupons.
					if(typeClass ==2) {
						if(serviceAmount>money){
							useMoney = money;
						}else{
							useMoney = serviceAmount;
						}
					}else if(typeClass ==1) {
						if(goodsAmount > (money + bonusAmount)){
							useMoney = money;
						}else{
							useMoney = goodsAmount - bonusAmount;
						}
					}else if(typeClass ==0) {
						if(goodsAmount>money){
							useMoney = money;
						}else{
							useMoney = goodsAmount;
						}
					}else if(typeClass ==3) {
						if(goodsAmount>money){
							useMoney = money;
						}else{
							useMoney = goodsAmount;
						}
					}else if(typeClass ==99) {
						useMoney = orderAmount-0.01f;
					}else if(typeClass ==4) {
						useMoney = orderAmount - money;
					}
					bonusAmount = bonusAmount + useMoney;
				}
			}
			// Characters outside the 0.00 pattern are printed as literal prefix and suffix around
			// the formatted amount.
			DecimalFormat df = new DecimalFormat("￥0.00元");
			infoText = infoText+df.format(bonusAmount);
			orderBonusInfoView.setText(infoText);
			orderBonusTipView.setText("使用"+bonusList.size()+"张");
			orderBonusCancelBtn.setVisibility(View.VISIBLE);
		}
		cost.put("BONUS", bonusAmount);
		setCost(cost);
	}
}
