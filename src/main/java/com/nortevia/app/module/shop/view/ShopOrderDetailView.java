/*
 * Fills a fixed order-detail layout from one order JSON object. setData maps USER_ORDER_STATUS to
 * a status label and picks station or express delivery text. It shows or hides the service code,
 * invoice and car rows by their fields and formats the amounts with a ￥ prefix and two decimals.
 * It then hands GOODSLIST to an inner adapter that fills a nested list. Tapping a goods row opens
 * a package screen when IS_SPGOODS is true and a goods screen otherwise. Views are looked up once
 * in initView, so setData can run again on the same view.
 */
package com.nortevia.app.module.shop.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.activity.GoodsDetailAct;
import com.nortevia.app.module.shop.activity.PackageDetailAct;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.ImageUtils;
import com.lee.android.common.widget.list.NestListView;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

public class ShopOrderDetailView extends LinearLayout implements AdapterView.OnItemClickListener {

	private TextView stateView;
	private TextView orderNoView;
	private TextView serviceCodeView;
	private View serviceCodeLayout;
	private TextView carView;
	private NestListView goodsListView;
	private TextView shippingMethodView;
	private TextView receiverPersonView;
	private TextView receiverPhoneView;
	private TextView receiverAddressView;
	private TextView invoiceView;
	private TextView invoicePayeeView;
	private TextView invoiceContentView;
	private View invoiceLayout;
	private TextView orderAmountView;
	private TextView goodsAmountView;
	private TextView serviceAmountView;
	private TextView shippingAmountView;
	private TextView bonusView;
	/**
	 * Inner adapter over the order's GOODSLIST, given new data on each setData.
	 */
	private GoodsAdapter goodsListAdapter;

	public ShopOrderDetailView(Context context) {
		super(context);
		initView();
	}

	public ShopOrderDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		// attachToRoot is true, so the layout's children become this LinearLayout's children and
		// the findViewById calls below find them.
		LayoutInflater.from(getContext()).inflate(R.layout.shop_order_detail_view, this, true);
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.theme_bg);

		stateView = (TextView) findViewById(R.id.shop_order_detail_view_state_text);
		orderNoView = (TextView) findViewById(R.id.shop_order_detail_view_order_no_text);
		serviceCodeView = (TextView) findViewById(R.id.shop_order_detail_view_service_code_text);
		serviceCodeLayout = findViewById(R.id.shop_order_detail_view_service_code_layout);
		carView = (TextView) findViewById(R.id.shop_order_detail_view_car_text);
		goodsListView = (NestListView) findViewById(R.id.shop_order_detail_view_goods_list);
		goodsListAdapter = new GoodsAdapter();
		goodsListView.setAdapter(goodsListAdapter);
		goodsListView.setOnItemClickListener(this);
		shippingMethodView = (TextView) findViewById(R.id.shop_order_detail_view_shipping_method_text);
		receiverPersonView = (TextView) findViewById(R.id.shop_order_detail_view_receiver_person_text);
		receiverPhoneView = (TextView) findViewById(R.id.shop_order_detail_view_receiver_phone_text);
		receiverAddressView = (TextView) findViewById(R.id.shop_order_detail_view_receiver_address_text);

		invoiceLayout = findViewById(R.id.shop_order_detail_view_invoice_content);
		invoiceView = (TextView) findViewById(R.id.shop_order_detail_view_invoice_text);
		invoicePayeeView = (TextView) findViewById(R.id.shop_order_detail_view_invoice_payee_text);
		invoiceContentView = (TextView) findViewById(R.id.shop_order_detail_view_invoice_content_text);
		orderAmountView = (TextView) findViewById(R.id.shop_order_detail_view_order_amount_text);
		goodsAmountView = (TextView) findViewById(R.id.shop_order_detail_view_goods_amount_text);
		serviceAmountView = (TextView) findViewById(R.id.shop_order_detail_view_service_amount_text);
		shippingAmountView = (TextView) findViewById(R.id.shop_order_detail_view_shipping_amount_text);
		bonusView = (TextView) findViewById(R.id.shop_order_detail_view_bonus_text);
	}

	/**
	 * Public entry point; all the work is in setOrderData.
	 */
	public void setData(JSONObject order) {
		setOrderData(order);
	}

	private void setOrderData(JSONObject order) {
		String status = null;
		// A missing key reads as 0 and gets the first label. Values outside 0 to 7 leave status
		// null, which leaves the text blank.
		int orderStatus = order.getIntValue("USER_ORDER_STATUS");
		if (orderStatus == 0) {
			status = "待付款";
		} else if (orderStatus == 1) {
			status = "待发货";
		} else if (orderStatus == 2) {
			status = "待收货";
		} else if (orderStatus == 3) {
			status = "完成";
		} else if (orderStatus == 4) {
			status = "申请退换货";
		} else if (orderStatus == 5) {
			status = "已取消";
		} else if (orderStatus == 6) {
			status = "待服务";
		} else if (orderStatus == 7) {
			status = "服务中";
		}
		stateView.setText(status);

		orderNoView.setText(order.getString("ORDER_SN"));

		// The row is shown whenever the nested object has an ID and then displays its SERVICE_CODE
		// text, even if that text is null.
		JSONObject serviceCodeJSON = order.getJSONObject("SERVICE_CODE");
		String serviceCodeId=serviceCodeJSON.getString("ID");
		String serviceCode=serviceCodeJSON.getString("SERVICE_CODE");
		
		if (serviceCodeId!=null) {
			serviceCodeView.setText(serviceCode);
			serviceCodeLayout.setVisibility(View.VISIBLE);
		} else {
			serviceCodeLayout.setVisibility(View.GONE);
		}

		// Station delivery text needs both a positive SERVICE_ID and a nonzero
		// SHIPPING_SERVICE_STATION. For example, SERVICE_ID 5 with station 0 still shows express.
		int serviceId=order.getIntValue("SERVICE_ID");
		int shipping_num=order.getIntValue("SHIPPING_SERVICE_STATION");
		if(serviceId>0 && shipping_num!=0){
			shippingMethodView.setText(getResources().getString(R.string.shop_order_form_delivery_method_station));
		}else{
			shippingMethodView.setText(getResources().getString(R.string.shop_order_form_delivery_method_express));
		}
		
		receiverPersonView.setText(order.getString("CONSIGNEE"));
		receiverPhoneView.setText(order.getString("MOBILE"));
		receiverAddressView.setText(order.getString("ADDRESS"));

		String invoiceType=order.getString("INV_TYPE");
		
		// A blank value or a lone "-" both mean no invoice: the payee and content rows are hidden
		// and the label gets the fixed no-invoice text. Otherwise INV_TYPE itself becomes the
		// label.
		if(StringUtils.isBlank(invoiceType) || "-".equals(invoiceType)){
			invoiceView.setText("不开发票");
			invoiceLayout.setVisibility(View.GONE);
		}else{
			invoiceView.setText(invoiceType);
			invoicePayeeView.setText(order.getString("INV_PAYEE"));
			invoiceContentView.setText(order.getString("INV_CONTENT"));
			invoiceLayout.setVisibility(View.VISIBLE);
		}

		String carname = order.getString("CAR_NAME");
		// A null or empty car name hides the car row; a name made only of spaces is still shown.
		if(carname!=null && !carname.equals("")){
			carView.setText(carname);
			carView.setVisibility(View.VISIBLE);
		}else{
			carView.setVisibility(View.GONE);
		}
		
		// The shown total is ORDER_AMOUNT plus MONEY_PAID, with missing fields read as 0. For
		// example, 30.5 and 69.5 display as "￥100.00".
		float orderAmount = order.getFloatValue("ORDER_AMOUNT");
		float moneyPaid = order.getFloatValue("MONEY_PAID");
		DecimalFormat df = new DecimalFormat("￥0.00");
		orderAmountView.setText(df.format(orderAmount + moneyPaid));
		float goodsAmount=order.getFloatValue("GOODS_AMOUNT");
		
		goodsAmountView.setText(df.format(goodsAmount));
		
		float shippingAmount = order.getFloatValue("SHIPPING_FEE");
		shippingAmountView.setText(df.format(shippingAmount));
		float bonus=order.getFloatValue("BONUS");
		bonusView.setText(df.format(bonus));
		float serviceAmount=order.getFloatValue("SERVICE_ITEM_COST");
		serviceAmountView.setText(df.format(serviceAmount));

		// Swapping the array triggers a redraw; a null GOODSLIST gives zero rows because getCount
		// treats null as empty.
		goodsListAdapter.setData(order.getJSONArray("GOODSLIST"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
		boolean isSpgoods=data.getBooleanValue("IS_SPGOODS");
		Bundle bundle = new Bundle();
		// Package goods pass GOODS_ID and CATEGORY_ID as separate extras. Other goods wrap
		// GOODS_ID as "cuid" in a JSON string stored under "data".
		if(isSpgoods){
			bundle.putString("goodsId", data.getString("GOODS_ID"));
			bundle.putString("categoryId", data.getString("CATEGORY_ID"));
			// Opens on top of the hosting Activity; the cast needs the view's context to be one.
			ActivityHelper.toAct((Activity) getContext(), PackageDetailAct.class, bundle);
		}else{
			JSONObject json=new JSONObject();
			json.put("cuid", data.getString("GOODS_ID"));
			bundle.putString("data", json.toJSONString());
			ActivityHelper.toAct((Activity) getContext(), GoodsDetailAct.class, bundle);
		}
	}

	/**
	 * getItem reads datas directly; this holds because getCount returns 0 until setData supplies
	 * an array.
	 */
	private class GoodsAdapter extends BaseAdapter {
		private JSONArray datas;

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler looks rows up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodsHolder holder = null;
			// A new row inflates the layout and caches its views in the tag, while recycled rows
			// reuse them. The size check below therefore runs once per inflated row.
			if (convertView == null) {
				holder = new GoodsHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.shop_order_detail_goods_item, null);

				holder.imageView = (NetworkImageView) convertView.findViewById(R.id.shop_order_detail_goods_item_img);
				holder.imageView.setErrorImageResId(R.drawable.ico_err_picture);
				holder.imageView.setDefaultImageResId(R.drawable.ico_no_picture);

				// On screens narrower than 350dp (the first value from getSizeDip), the image is
				// set to 60dp square; wider screens keep the layout's size.
				if (DisplayUtils.getSizeDip(getContext())[0] < 350) {
					holder.imageView.getLayoutParams().width = DisplayUtils.dip2px(getContext(), 60);
					holder.imageView.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 60);
				}

				holder.goodsNameView = (TextView) convertView.findViewById(R.id.shop_order_detail_goods_item_name);
				holder.goodsNumberView = (TextView) convertView.findViewById(R.id.shop_order_detail_goods_item_number);
				holder.goodsPriceView = (TextView) convertView.findViewById(R.id.shop_order_detail_goods_item_price);
				convertView.setTag(holder);
			} else {
				holder = (GoodsHolder) convertView.getTag();
			}

			JSONObject data = (JSONObject) getItem(position);

			String imgSrc = data.getString("IMG");
			// Relative paths get the image server prefix, e.g. "/a.jpg" becomes the prefix
			// followed by "/a.jpg". Absolute http or https URLs and blank values pass through
			// unchanged.
			if (StringUtils.isNotBlank(imgSrc) && !imgSrc.startsWith("http://") && !imgSrc.startsWith("https://")) {
				imgSrc = MainApp.getImageServerCtx() + imgSrc;
			}
			holder.imageView.setImageUrl(imgSrc, ImageUtils.getInstance(getContext()).getImageLoader());

			holder.goodsNameView.setText(data.getString("GOODS_NAME"));
			// Read as a string; an int passed to setText would be taken as a string resource id.
			holder.goodsNumberView.setText(data.getString("GOODS_NUMBER"));

			DecimalFormat df = new DecimalFormat("￥0.00");
			holder.goodsPriceView.setText(df.format(data.getFloatValue("GOODS_PRICE")));
			return convertView;
		}

		public void setData(JSONArray datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}
	}

	/**
	 * Row views cached in each convertView's tag by getView.
	 */
	private class GoodsHolder {
		private NetworkImageView imageView;
		private TextView goodsNameView;
		private TextView goodsNumberView;
		private TextView goodsPriceView;
	}
}
