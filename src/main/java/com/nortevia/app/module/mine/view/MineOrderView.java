/*
 * Shows the signed-in user's orders of one type as a pull-to-refresh list, loading them page by
 * page from the order service and offering actions on each order. A caller picks the type with the
 * public refreshData(type); pulling down reloads page one and pulling up appends the next page,
 * and both reuse that stored type. All requests go through one lazily built Handler, which routes
 * each response by its what code: order pages go into the adapter's list, while successful cancel
 * and receive calls trigger a fresh reload. Each row's buttons and sections are chosen from the
 * order's status and fields, and clicks open detail, payment, shipping or review screens with the
 * order id.
 */
package com.nortevia.app.module.mine.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.mine.activity.MineOrderAct;
import com.nortevia.app.module.mine.activity.MineToCommentAct;
import com.nortevia.app.module.mine.activity.ShippingAct;
import com.nortevia.app.module.shop.activity.PayAct;
import com.nortevia.app.module.shop.activity.ShopOrderDetailAct;
import com.nortevia.app.module.station.activity.StationOrderDetailAct;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnItemClickListener itself, so a tap on a whole row opens the order detail screen;
 * taps on buttons and sections inside a row go to the separate listener fields below.
 */
public class MineOrderView extends FrameLayout implements AdapterView.OnItemClickListener{
	
	private final String modelName="MineOrderView";
	/**
	 * Both strings are passed to OperationLogMgr.getModelPath and sent as the "emm" parameter of
	 * the cancel and receive requests.
	 */
	private final String modelCancle="modelCancle";
	private final String modelReceive="modelReceive";
	
	/**
	 * Request codes set with setWhat and read back as msg.what, so the shared handler can tell an
	 * order page from a receive or cancel reply.
	 */
	private static final int WHAT_GETORDERS=1;
	private static final int WHAT_RECEIVE=2;
	private static final int WHAT_CANCEL=4;
	private MyPullToRefreshListView myListView;
	private Handler handler;
	/**
	 * Start index for the next pull-up page, set in setInfos from the start and limit the server
	 * returns, not from how many rows arrived.
	 */
	private int lastIndex;
	/**
	 * Order type of the most recent load; the private refreshData and loadMore read it, so the
	 * public refreshData(type) should run before the user can pull.
	 */
	private String type;
	private OtherAdapter otherAdapter;
	/**
	 * Always two decimals behind the currency sign, e.g. 12.5 becomes "￥12.50".
	 */
	private DecimalFormat df=new DecimalFormat("￥0.00");//设定保留小数点位数  
	
	public MineOrderView(Context context) {
		super(context);
		initView();
	}
	
	public MineOrderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView(){
		// Attaches the inflated layout to this frame, so the list is then found with findViewById
		// on this view.
		LayoutInflater.from(getContext()).inflate(R.layout.mine_order_info, this,true);
		myListView = (MyPullToRefreshListView) findViewById(R.id.mine_order_info_list);
		myListView.setNoDateText("暂无订单");
		myListView.setErrorText("获取订单失败，请稍后再试");
		otherAdapter = new OtherAdapter();
		myListView.setAdapter(otherAdapter);
		myListView.setOnItemClickListener(this);
		myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Builds an abbreviated date-and-time label for now and shows it as the
				// last-updated text before the reload starts.
				String label = DateUtils.formatDateTime(getContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"更新时间：" + label);
				refreshData();//刷新数据
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position,long arg3) {
		// Looks the row up through the adapter the AdapterView reports, whose positions match the
		// position argument, and reads ORDER_ID from its JSONObject.
		int orderId = ((JSONObject)((Adapter)parentView.getAdapter()).getItem(position)).getIntValue("ORDER_ID");
		Intent intent = new Intent(getContext(),ShopOrderDetailAct.class);
		Bundle bundle = new Bundle();
		bundle.putInt("orderId", orderId);
		intent.putExtras(bundle);
		// Opens the detail screen for a result with request code 10002, the same code the
		// goods-section listener uses.
		ActivityHelper.toActForResult(((Activity)getContext()), ShopOrderDetailAct.class, bundle,10002);//有刷新请求的拉起
	}
	
	/**
	 * Pull-down reload: always page one, ten rows, no loading mask, using the stored type.
	 */
	private void refreshData(){
		loadData(type,0,10,false);//显示10条订单
	}
	
	/**
	 * Pull-up page starts at lastIndex, e.g. after pages at 0 and 10 with limit 10 it requests
	 * start 20.
	 */
	private void loadMore(){
		loadData(type,lastIndex,10,false);
	}
	
	/**
	 * Public entry point: sets a new type and loads its first ten orders, and unlike the pull
	 * gestures shows a loading mask.
	 */
	public void refreshData(String type){
		loadData(type,0,10,true);
	}
	
	/**
	 * Records the type before sending so later pulls reuse it; start and limit go as string
	 * parameters, while the type goes in the URL's query string.
	 */
	private void loadData(String type, int start, int limit, boolean hasMask) {
		myListView.setInitMsg();
		this.type = type;
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/OrderAction/auth/userOrders.do?type=" + type);
		req.setWhat(WHAT_GETORDERS);
		req.setShouldCache(false);
		req.setShowMask(hasMask);
		Map<String,String> params = new HashMap<String, String>();
		params.put("start", ""+start);
		params.put("limit", ""+limit);
		params.put("emm", OperationLogMgr.getModelPath(MineOrderAct.modelName));
		req.setParams(params);
		HttpUtils.get(getContext(), req, getMyHandler());
	}
	
	/**
	 * Creates the handler on first use and reuses it for every request; with no Looper given it is
	 * bound to the Looper of the thread that first calls this method, so responses are handled
	 * there.
	 */
	private Handler getMyHandler() {
		if(handler == null){
			handler = new Handler() {
				public void handleMessage(Message msg) {
					// The reply text is read from the "response" key of the message bundle; its
					// success flag decides between routing by what and showing the server's msg.
					String rp = msg.getData().getString("response");
					JSONObject jo = JSONObject.parseObject(rp);
					if (jo.getBooleanValue("success")) {
						switch (msg.what) {
						case WHAT_GETORDERS://获取订单列表
							setInfos(jo);
							break;
						case WHAT_RECEIVE://账单收货
							// Receive and cancel change an order's status, so after success the
							// list reloads page one of the stored type to show the new state.
							refreshData();
							break;
						case WHAT_CANCEL://账单取消
							refreshData();
							break;
						default:
							break;
						}
					} else {
						Toast.makeText(getContext(), "错误:" + jo.getString("msg"), Toast.LENGTH_SHORT).show();
						// Only a failed order-page request stops the pull indicator; receive and
						// cancel requests show a mask instead.
						if (msg.what == WHAT_GETORDERS) {
							myListView.onRefreshComplete();
						}
					}
				}
			};
		}
		return handler;
	}
	
	/**
	 * Ends the pull animation first, so it stops even when the success flag is false.
	 */
	private void setInfos(JSONObject jo) {
		myListView.onRefreshComplete();
		if (jo.getBooleanValue("success")) {
			// "params" holds a JSON string, not an object, so it is parsed separately; a start of
			// 0 means a reload that clears the old rows, while any other start appends.
			String jpStr = jo.getString("params");
			JSONObject jp = JSONObject.parseObject(jpStr);
			// When the adapter has no list yet, getDatas returns a fresh empty one without storing
			// it; setDatas below stores it, so the first page is what gives the adapter its list.
			List<JSONObject> datas = otherAdapter.getDatas();
			int start = jp.getIntValue("start");
			if(start==0){
				datas.clear();
			}
			// E.g. start 10 and limit 10 give lastIndex 20 even if only 4 rows came back.
			lastIndex = start+jp.getIntValue("limit");
			JSONArray array = jo.getJSONArray("result");
			for (int i = 0; i < array.size(); i++) {
				datas.add(array.getJSONObject(i));
			}
			otherAdapter.setDatas(datas);
		}
	}
	
	//订单状态的设置
	private void setBtnStatus(OtherItemHolder holder,JSONObject order){
		// Chooses the status label and which of the five action buttons show for one order row.
		int orderstatus = order.getIntValue("USER_ORDER_STATUS");
		String commentId = order.getString("COMMENT_ID");
		int shippingServiceStation = order.getIntValue("SHIPPING_SERVICE_STATION");
		// All five buttons are hidden first because rows are recycled; without this a reused row
		// would keep buttons shown for an earlier order.
		holder.btn_cancle.setVisibility(View.GONE);
		holder.btn_pay.setVisibility(View.GONE);
		holder.btn_delevery.setVisibility(View.GONE);
		holder.btn_recever.setVisibility(View.GONE);
		holder.btn_comment.setVisibility(View.GONE);
//		0：待付款、1：待发货、2：待收货、3：待评价、4：申请退货、5：取消、6：预约待服务 7：服务中
		if(orderstatus==0){//待付款
			holder.status_text.setText("待付款");
			holder.btn_cancle.setVisibility(View.VISIBLE);
			holder.btn_pay.setVisibility(View.VISIBLE);
		}else if(orderstatus==1){//待发货
			holder.status_text.setText("待发货");
		}else if(orderstatus==2){//待收货
			holder.status_text.setText("待收货");
			holder.btn_delevery.setVisibility(View.VISIBLE);//物流信息
			// Status 2 always shows the logistics button, and the receive button is withheld when
			// SHIPPING_SERVICE_STATION is 1.
			if(shippingServiceStation!=1){//服务站,如果是服务站的则不能确认收货
				holder.btn_recever.setVisibility(View.VISIBLE);
			}
		}else if(orderstatus==3){//待评价
			// Status 3 splits on COMMENT_ID: null or empty shows "待评价" with the review button, any
			// value shows "已完成" with no buttons.
			if(StringUtils.isEmpty(commentId)){
				holder.status_text.setText("待评价");
				holder.btn_comment.setVisibility(View.VISIBLE);
			}else{
				holder.status_text.setText("已完成");
			}
		}else if(orderstatus==4){//申请退货
			holder.status_text.setText("申请退换货");
		}else if(orderstatus==5){//已取消
			holder.status_text.setText("已取消");
		}else if(orderstatus==6){//待服务
			holder.status_text.setText("待服务");
		}else if(orderstatus==7){//服务中
			holder.status_text.setText("服务中");
		}else{
			holder.status_text.setText("未知");
		}
	}
	
	private class OtherAdapter extends BaseAdapter{
		private List<JSONObject> datas;
		public void setDatas(List<JSONObject> data) {
			datas = data;
			notifyDataSetChanged();
		}
		public List<JSONObject> getDatas(){
			return datas==null?new ArrayList<JSONObject>():datas;
		}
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
			return position;
		}

		@Override
		public View getView(final int position, View contentView, ViewGroup parent) {
			OtherItemHolder holder;
			if (contentView == null) {
				contentView = LayoutInflater.from(getContext()).inflate(R.layout.mine_order_item, null);
				holder = new OtherItemHolder();
				holder.status_text = (TextView) contentView.findViewById(R.id.mineorderitem_status);
				holder.allMoney = (TextView) contentView.findViewById(R.id.mineorderitem_acount);
				holder.orderNum = (TextView) contentView.findViewById(R.id.mineorder_num);
				holder.orderDate = (TextView) contentView.findViewById(R.id.mineorder_date);
				holder.orderServiceCode = (TextView) contentView.findViewById(R.id.mineorder_service_code);
				holder.orderServiceCodeView =  contentView.findViewById(R.id.mineorder_service_code_view);
				holder.carType = (TextView) contentView.findViewById(R.id.mineorder_carname);
				holder.serviceName = (TextView) contentView.findViewById(R.id.mineorder_service_name);
				
				holder.serviceAcount = (TextView) contentView.findViewById(R.id.mineorderitem_serviceacout);
				holder.serviceMoney = (TextView) contentView.findViewById(R.id.mineorderitem_servicemoney);
				holder.servicePhone = (TextView) contentView.findViewById(R.id.mineorderitem_phonenum);
				
				holder.goodsAcount = (TextView) contentView.findViewById(R.id.mineorderitem_goodsacount);
				holder.goodsMoney = (TextView) contentView.findViewById(R.id.mineorderitem_goodsmoney);
				holder.expressMoney = (TextView) contentView.findViewById(R.id.mineorderitem_expressmoney);
				
				holder.serviceLayout =  (LinearLayout) contentView.findViewById(R.id.servicelayout);
				// Each clickable part carries the holder as its tag, and the shared listeners read
				// holder.location from it to find the order.
				holder.serviceLayout.setTag(holder);
				holder.serviceLayout.setOnClickListener(toServerClickListener);
				holder.goodsLayout =  (LinearLayout) contentView.findViewById(R.id.goodslayout);
				holder.goodsLayout.setTag(holder);
				holder.goodsLayout.setOnClickListener(toGoodsClickListener);
				
				holder.btn_cancle = (Button) contentView.findViewById(R.id.btn_cancle);
				holder.btn_cancle.setTag(holder);
				holder.btn_cancle.setOnClickListener(toCancelListener);
				
				holder.btn_pay = (Button) contentView.findViewById(R.id.btn_pay);
				holder.btn_pay.setTag(holder);
				holder.btn_pay.setOnClickListener(toPayListener);
				holder.btn_delevery = (Button) contentView.findViewById(R.id.btn_delevery);
				holder.btn_delevery.setTag(holder);
				holder.btn_delevery.setOnClickListener(toDeleveryListener);
				holder.btn_recever = (Button) contentView.findViewById(R.id.btn_recever);
				holder.btn_recever.setTag(holder);
				holder.btn_recever.setOnClickListener(toRecevierListener);
				holder.btn_comment = (Button) contentView.findViewById(R.id.btn_comment);
				holder.btn_comment.setTag(holder);
				holder.btn_comment.setOnClickListener(toCommentListener);
				holder.serviceIcon = (ImageView) contentView.findViewById(R.id.order_service_icon);
				contentView.setTag(holder);
			} else {
				holder = (OtherItemHolder) contentView.getTag();
			}
			JSONObject obj = (JSONObject)getItem(position);
			
			setBtnStatus(holder,obj);//处理按钮状态
			// Type 2 picks the wash icon and hides the goods section; other types use the general
			// service icon.
			int orderTypeId = obj.getIntValue("ORDERTYPE_ID"); //1:商品,2:洗车 3:预约
			holder.goodsMoney.setText(df.format(obj.getFloatValue("GOODS_AMOUNT")));//设置保留两位小数
			float orderAmount =	obj.getFloatValue("ORDER_AMOUNT");
			float moneyPaid =	obj.getFloatValue("MONEY_PAID");
			// The shown total is ORDER_AMOUNT plus MONEY_PAID, e.g. 30.5 and 20 show "￥50.50".
			holder.allMoney.setText(df.format(orderAmount+moneyPaid));//设置订单金额
			holder.orderNum.setText(obj.getString("ORDER_SN"));
			int serviceId = obj.getIntValue("SERVICE_ID");
			// A SERVICE_ID of 0, which getIntValue also returns when the key is absent, hides the
			// service section.
			if(serviceId!=0){
				if(orderTypeId == 2){
					holder.serviceIcon.setImageResource(R.drawable.service_icon_wash);
				}else{
					holder.serviceIcon.setImageResource(R.drawable.service_icon);
				}
				holder.serviceLayout.setVisibility(View.VISIBLE);
				holder.serviceAcount.setText(obj.getIntValue("SERVICE_NUM")+"项服务");//服务数量
				holder.serviceMoney.setText(df.format(obj.getFloatValue("SERVICE_ITEM_COST")));//服务金额
			}else{
				holder.serviceLayout.setVisibility(View.GONE);
			}
 			holder.serviceName.setText(obj.getString("SERVICE_NAME"));
			holder.servicePhone.setText(obj.getString("SERVICE_PHONE"));
			// ADD_TIME is in seconds; getLongValue makes the multiply long, so 1500000000 becomes
			// 1500000000000 ms without int overflow.
			long addTime = obj.getLongValue("ADD_TIME")*1000;//时间要乘以1000变成毫秒
			Date date = new Date(addTime);
			String addTimeStr = com.lee.android.common.utils.DateUtils.getFormatTime(date);
			holder.orderDate.setText(addTimeStr);
			String serviceCode = obj.getString("SERVICE_CODE");
			// A null or empty SERVICE_CODE hides its whole row, not just the text.
			if(serviceCode == null || serviceCode.isEmpty()){
				holder.orderServiceCodeView.setVisibility(View.GONE);
			}else{
				holder.orderServiceCode.setText(serviceCode);
				holder.orderServiceCodeView.setVisibility(View.VISIBLE);
			}
			String carName = obj.getString("CAR_NAME");
			if(StringUtils.isNotEmpty(carName)){
				holder.carType.setText(carName);
				holder.carType.setVisibility(View.VISIBLE);
			}else{
				holder.carType.setVisibility(View.GONE);
			}
			int goodsNum = obj.getIntValue("GOODS_NUM");
			// The goods section needs at least one item and an order type other than 2.
			if(goodsNum>0&&orderTypeId!=2){
				holder.goodsLayout.setVisibility(View.VISIBLE);
				holder.goodsAcount.setText(goodsNum+"件商品");
				holder.expressMoney.setText(df.format(obj.getDoubleValue("SHIPPING_FEE")));
			}else{
				holder.goodsLayout.setVisibility(View.GONE);
			}
			// Rewritten on every bind so a recycled row's buttons act on the order now shown, not
			// the one first inflated there.
			holder.location = position;
			return contentView;
		}
	}
	
	//去服务
	private android.view.View.OnClickListener toServerClickListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OtherItemHolder handHolder = (OtherItemHolder)v.getTag();
			JSONObject data = (JSONObject)otherAdapter.getItem(handHolder.location);
			int orderId = data.getIntValue("ORDER_ID");
			int orderTypeId = data.getIntValue("ORDERTYPE_ID");
			// Opens the station order detail with a plain startActivity, so unlike the goods
			// section no request code is used.
			Intent intent = new Intent(getContext(),StationOrderDetailAct.class);
			Bundle bundle = new Bundle();
			bundle.putInt("orderId", orderId);
			intent.putExtras(bundle);
			getContext().startActivity(intent);
		}
	};
	
	//去商品详情
	private android.view.View.OnClickListener toGoodsClickListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OtherItemHolder handHolder = (OtherItemHolder)v.getTag();
			JSONObject data = (JSONObject)otherAdapter.getItem(handHolder.location);
			int orderId = data.getIntValue("ORDER_ID");
			Bundle bundle = new Bundle();
			bundle.putInt("orderId", orderId);
			ActivityHelper.toActForResult((Activity) getContext(), ShopOrderDetailAct.class, bundle,10002);
		}
	};
	
	//取消按钮
	private android.view.View.OnClickListener toCancelListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OtherItemHolder handHolder = (OtherItemHolder)v.getTag();
			JSONObject data = (JSONObject)otherAdapter.getItem(handHolder.location);
			toCancel(data);
		}
	};
	
	//去支付
	private android.view.View.OnClickListener toPayListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OtherItemHolder handHolder = (OtherItemHolder)v.getTag();
			JSONObject data = (JSONObject)otherAdapter.getItem(handHolder.location);
			toPay(data);
		}
	};
	//物流信息
	private android.view.View.OnClickListener toDeleveryListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OtherItemHolder handHolder = (OtherItemHolder)v.getTag();
			JSONObject data = (JSONObject)otherAdapter.getItem(handHolder.location);
			shippingInfo(data);
		}
	};
	//确认收货
	private android.view.View.OnClickListener toRecevierListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OtherItemHolder handHolder = (OtherItemHolder)v.getTag();
			final JSONObject data = (JSONObject)otherAdapter.getItem(handHolder.location);
			// Asks for confirmation first; only the positive button calls recever, and the
			// negative one just closes the dialog.
			new AlertDialog.Builder(getContext()).setTitle("此订单是否已经收货？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					recever(data);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			}).show();
		}
	};
	//评价
	private android.view.View.OnClickListener toCommentListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OtherItemHolder handHolder = (OtherItemHolder)v.getTag();
			JSONObject data = (JSONObject)otherAdapter.getItem(handHolder.location);
			comment(data);
		}
	};
	private class OtherItemHolder {
		private TextView serviceName;//服务名称
		private TextView status_text;//状态
		private TextView allMoney;//钱数
		private TextView orderNum;//订单号
		private TextView orderDate;//日期
		private TextView orderServiceCode;//预约号
		private View orderServiceCodeView;//预约号的显示布局
		private TextView carType;//车型
		private TextView serviceAcount;//服务数量
		private TextView serviceMoney;//服务金额
		private TextView servicePhone;//服务电话
		private TextView goodsAcount; //商品数量
		private TextView goodsMoney;  //商品金额
		private TextView expressMoney;   //快递金额
		private LinearLayout serviceLayout;//服务布局
		private LinearLayout goodsLayout;//商品布局
		
		private  Button btn_cancle;//订单取消
		private  Button btn_pay;//去支付
		private  Button btn_delevery;//物流信息
		private  Button btn_recever;//确认收货
		private  Button btn_comment;//去评价
		private ImageView serviceIcon;//服务图标
		
		private int location;//列表位置
	}
	//取消订单
	private void toCancel(final JSONObject obj){
		// The id is read as a string and appended to the URL; the request goes out only from the
		// dialog's positive button, and "再想想" does nothing.
		final String orderId = obj.getString("ORDER_ID");
		new AlertDialog.Builder(getContext()).setTitle("确认取消订单？")
		.setPositiveButton("取消订单", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Map<String,String> params = new HashMap<String, String>();
				params.put("emm", OperationLogMgr.getModelPath(modelCancle));
				HttpReq req = new HttpReq(MainApp.getAppCtx() + "/OrderAction/auth/cancle.do?orderId=" + orderId);
				req.setParams(params);
				req.setWhat(WHAT_CANCEL);
				req.setShouldCache(false);
				req.setShowMask(true);
				HttpUtils.get(getContext(), req, getMyHandler());
			}
		}).setNegativeButton("再想想", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	//去付款
	private void toPay(JSONObject obj){
		String orderId = obj.getString("ORDER_ID");
		Bundle bundle = new Bundle();
		// Passes the id as a string plus a "from" marker of "orderView" to the payment screen,
		// whereas the detail screens get an int.
		bundle.putString("orderId", orderId);
		bundle.putString("from", "orderView");
		ActivityHelper.toAct(((Activity)getContext()), PayAct.class, bundle);
	}
	//物流信息
	private void shippingInfo(JSONObject obj){
		// Copies six order fields into a map, wraps it as {"data": map}, and hands the serialized
		// string to the shipping screen under the "data" key.
		String carName = obj.getString("CAR_NAME");
		String shippingName = obj.getString("SHIPPING_NAME");
		double shippingFee = obj.getDoubleValue("SHIPPING_FEE");
		String invoiceNo = obj.getString("INVOICE_NO");
		String ShippingPY = obj.getString("SHIPPING_PY");
		double goodsamount = obj.getDoubleValue("GOODS_AMOUNT");
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CAR_NAME", carName);//商品信息
		map.put("GOODS_AMOUNT", goodsamount);
		map.put("SHIPPING_NAME", shippingName);
		map.put("SHIPPING_FEE", shippingFee);
		map.put("INVOICE_NO", invoiceNo);
		map.put("SHIPPING_PY", ShippingPY);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("data", map);
		String data = jsonObject.toJSONString();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		ActivityHelper.toAct(((Activity)getContext()), ShippingAct.class, bundle);
	}
	//收货
	private void recever(JSONObject obj){
		// Sends the receive call without a dialog of its own, since the confirmation lives in
		// toRecevierListener; a successful WHAT_RECEIVE reply reloads the list.
		Map<String,String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath(modelReceive));
		String orderId = obj.getString("ORDER_ID");
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/OrderAction/auth/receive.do?orderId=" + orderId);
		req.setParams(params);
		req.setWhat(WHAT_RECEIVE);
		req.setShouldCache(false);
		req.setShowMask(true);
		HttpUtils.get(getContext(), req, getMyHandler());
	}
	//去评价页面
	private void comment(JSONObject obj){
		// Opens the review screen with the order id as a string through plain toAct, so no result
		// code is requested.
		String orderId = obj.getString("ORDER_ID");
		Bundle bundle = new Bundle();
		bundle.putString("orderId", orderId);
		ActivityHelper.toAct((Activity)getContext(), MineToCommentAct.class, bundle);
	}
}
