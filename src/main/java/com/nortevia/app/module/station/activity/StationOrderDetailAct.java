/*
 * Loads one service-store order by its "orderId" extra and fills a detail layout with it. onCreate
 * inflates the layout, initView reads the id and binds the views, and refreshData sends a GET
 * request. The reply comes back to the handler as a Message whose what is WHAT_INIT and whose data
 * holds a "response" string, and initData parses it into the views. The content stays hidden until
 * a successful reply; a failed reply shows the server's "msg" and closes. A missing or zero id
 * closes the screen before any request is sent.
 */
package com.nortevia.app.module.station.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;
import com.lee.android.common.widget.list.NestListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务店 订单详情
 */
public class StationOrderDetailAct extends BaseActionBarReturnAct{
	/**
	 * Tags the detail request so the handler sends its reply to initData; replies tagged WHAT_PAY
	 * either close the screen or show a toast.
	 */
	private static final int WHAT_INIT=1;

	private static final int WHAT_PAY = 11;
	private static final int WHAT_RECEIVE = 12;
	private View contentView;
	private NetworkImageView serviceImage;
	private TextView serviceName;
	private TextView serviceAddress;
	private TextView servicePhone;
	private TextView serviceNo;
	private TextView serviceDate;
	private TextView norteviaCost;
	private NestListView serviceContent;
	private ArrayList<HashMap<String, Object>> params;
	private DecimalFormat df=new DecimalFormat("0.00");
	/**
	 * 0 stands for no id, because Bundle.getInt returns 0 when the key is absent.
	 */
	private int orderId=0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("服务店");
		setContentView(R.layout.mine_order_item_service);
		initView();
	}

	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			orderId = bundle.getInt("orderId");
		}
		if(orderId==0){
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			contentView=findViewById(R.id.mine_order_item_service_layout);
			// Hidden so the empty template is not shown while the request is running; initData
			// makes it visible only on success.
			contentView.setVisibility(View.GONE);
			
			serviceImage=(NetworkImageView)findViewById(R.id.img);
			
			serviceName=(TextView)findViewById(R.id.name);
			serviceAddress=(TextView)findViewById(R.id.address);
			servicePhone=(TextView)findViewById(R.id.phone);
			serviceNo=(TextView)findViewById(R.id.service_number);
			serviceDate=(TextView)findViewById(R.id.service_datetime);
			norteviaCost=(TextView)findViewById(R.id.service_cost_nortevia);
			serviceContent=(NestListView)findViewById(R.id.service_content);
			// The views must be bound before the request goes out, since initData writes into them
			// when the reply arrives.
			refreshData();
		}
	}

	/** 刷新内容 */
	private void refreshData(){
		// The request carries the order id as a decimal string, plus a value from
		// OperationLogMgr.getModelPath for "StationDetail".
		String url = MainApp.getAppCtx() + "/OrderAction/auth/detail.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderId", orderId + "");
		params.put("emm", OperationLogMgr.getModelPath("StationDetail"));
		HttpReq req = new HttpReq(url);
		req.setWhat(WHAT_INIT);
		req.setShowMask(true);
		req.setParams(params);
		HttpUtils.get(this, req, handler);
	}

	/** 初始化activity内容 */
	private void initData(JSONObject jo){
		// Reads the fields from the "result" object, and nested fields from its "SERVICE_CODE"
		// object.
		if (jo.getBooleanValue("success")) {
			contentView.setVisibility(View.VISIBLE);
			JSONObject order = jo.getJSONObject("result");
			serviceName.setText(order.getString("SERVICE_NAME"));
			serviceAddress.setText(order.getString("SERVICE_ADDRESS"));
			servicePhone.setText(order.getString("SERVICE_PHONE"));
			// SERVICE_CODE is a nested object: its own SERVICE_CODE field is the number shown, and
			// its CODE_EXPIRED_TIME is the expiry.
			JSONObject service = order.getJSONObject("SERVICE_CODE");
			serviceNo.setText(service.getString("SERVICE_CODE"));
			String imageUrl = order.getString("SERVICE_IMG");
			if (StringUtils.isNotBlank(imageUrl)) {
				// A relative path gets the image server base as a prefix, so "/a.jpg" becomes that
				// base plus "/a.jpg". A full http or https URL, or a blank one, is passed on
				// unchanged.
				if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
					imageUrl = MainApp.getImageServerCtx() + imageUrl;
				}
			}
			serviceImage.setImageUrl(imageUrl, ImageUtils.getInstance(this).getImageLoader());
			serviceImage.setErrorImageResId(R.drawable.ico_err_picture);
			serviceImage.setDefaultImageResId(R.drawable.ico_no_picture);
			// The expiry is in seconds, so it is multiplied by 1000 to get Date's milliseconds:
			// 1,700,000,000 becomes 1,700,000,000,000. A missing or zero value shows the
			// placeholder text instead.
			long serviceExpiredTime = service.getLongValue("CODE_EXPIRED_TIME");
			if(serviceExpiredTime!=0){
				Date date = new Date(serviceExpiredTime * 1000);
				String serviceExpiredTimeStr = DateUtils.getFormatDate(date);
				serviceDate.setText(serviceExpiredTimeStr);
			}else{
				serviceDate.setText("暂无");
			}
			float serviceListAmount = order.getFloatValue("SERVICE_LIST_AMOUNT");
			// The sign picks the label. A positive amount is shown as a discount; a negative one
			// is shown as a reward with the sign dropped, so -12.5 prints 12.50. Zero falls back
			// to SERVICE_ITEM_COST, and df gives two decimals in each case.
			if(serviceListAmount!=0){
				if(serviceListAmount>0){
					norteviaCost.setText("活动优惠：￥" + df.format(serviceListAmount));
				}else{
					norteviaCost.setText("活动奖励：￥" + df.format(-serviceListAmount));
				}
			}else {
				float serviceItemCost = order.getFloatValue("SERVICE_ITEM_COST");
				norteviaCost.setText("￥"+df.format(serviceItemCost));
			}

			JSONArray contentArray = order.getJSONArray("SERVICE_LIST");
			// The row list is rebuilt on every reply. When SERVICE_LIST is absent, no adapter is
			// set.
			params = new ArrayList<HashMap<String, Object>>();
			if (contentArray != null) {
				for (int i = 0; i < contentArray.size(); i++) {
					JSONObject jsContent = contentArray.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("content", jsContent.getString("SERVICE_ITEM_NAME"));
					map.put("cost", jsContent.getString("SERVICE_PRICE"));
					params.add(map);
				}
				// For each row, the "content" value goes into R.id.service_content and the "cost"
				// value into R.id.service_money.
				SimpleAdapter mySimpleAdapter = new SimpleAdapter(this, params, R.layout.mine_order_item_service_item, new String[] { "content", "cost" },
						new int[] { R.id.service_content, R.id.service_money });
				serviceContent.setAdapter(mySimpleAdapter);
			}
			
			// The user-side status and the comment id decide which bottom-bar buttons apply.
			int orderStatus = order.getIntValue("ORDER_USER_STATUS");
			String commentId = order.getString("COMMENT_ID");
			refreshBbar(orderStatus,commentId);

		} else {// 未成功 取到详情
			Toast.makeText(this, jo.getString("msg"), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/** 初始化详情下方按钮菜单 */
	private void refreshBbar(int orderStatus,String commentId) {
		// Status mapping: 0 gives cancel and pay, 2 gives shipping and receive, and 3 gives assess
		// only when there is no comment yet. Statuses 1, 4 and -1, and any others, give no
		// buttons.
		List<Integer> showList = new ArrayList<Integer>();
		
		switch (orderStatus) {
		case 0: {
			showList.add(R.id.shop_order_detail_bbar_cancel);
			showList.add(R.id.shop_order_detail_bbar_pay);
		}
			break;
		case 1: {
		}
			break;
		case 2: {
			showList.add(R.id.shop_order_detail_bbar_shipping);
			showList.add(R.id.shop_order_detail_bbar_receive);
		}
			break;
		case 3:
			// isEmpty treats both null and "" as no comment.
			if(StringUtils.isEmpty(commentId)){
				showList.add(R.id.shop_order_detail_bbar_assess);
			}
			break;
		case 4:
			break;
		case -1:// 不显示按钮
			break;
		default:
			break;
		}

	}

	/** 消息处理 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message is expected to carry a "response" string, which is parsed before the
			// switch on what.
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_INIT:
				initData(jo);
				break;
			case WHAT_PAY:
				if (jo.getBooleanValue("success")) {
					finish();
				} else {
					Toast.makeText(StationOrderDetailAct.this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	private class ItemHolder {
		private TextView content;
		private TextView cost;
	}

	private class MyAdapter extends BaseAdapter {
		private List<JSONObject> datas;

		public void setDatas(List<JSONObject> data) {
			this.datas = data;
		}

		public List<JSONObject> getDatas() {
			// When no list was set, getDatas returns a fresh empty list that is not stored, so
			// anything added to it is lost. getCount and getItem read the field directly.
			return this.datas == null ? new ArrayList<JSONObject>() : this.datas;
		}

		@Override
		public int getCount() {
			return datas.size();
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
		public View getView(int position, View contentView, ViewGroup parent) {
			// On first use, a row is inflated and its two text views are cached in an ItemHolder
			// stored as the view's tag; a recycled row reads its holder back from the tag.
			if (contentView == null) {
				contentView = LayoutInflater.from(StationOrderDetailAct.this).inflate(R.layout.mine_order_item_service_item, null);
				ItemHolder holder = new ItemHolder();
				holder.content = (TextView) contentView.findViewById(R.id.service_content);
				holder.cost = (TextView) contentView.findViewById(R.id.service_money);
				contentView.setTag(holder);
			}else{
				ItemHolder holder = (ItemHolder) contentView.getTag();
			}
			return null;
		}
	}

}
