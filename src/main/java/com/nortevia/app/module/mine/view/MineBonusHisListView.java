/*
 * Lists the user's bonus history, such as coupons, red packets and labour vouchers, in a
 * pull-to-refresh list that pages through the server. Pulling down reloads from the first row, and
 * pulling up asks for the next rows. Both build a GET request whose response the handler field
 * routes by WHAT_INIT to onInit, which either replaces or extends the adapter data. The inner
 * adapter draws each row from its type class, amounts, validity window and status. Labels supplied
 * by the server take priority over the local ones.
 */
package com.nortevia.app.module.mine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.JsonHandler;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class MineBonusHisListView extends MyPullToRefreshListView {
	private final String modelName = "MineBonusHisListView";
	
	/**
	 * start and limit form the paging window sent with each request: start is the offset of the
	 * first row and limit is the row count.
	 */
	private int start=0;
	private int limit=10;
	
	/** WHAT_INIT */
	protected static final int WHAT_INIT = 0x0001;
	
	/** 适配器 */
	protected MyAdapter myAdapter;

	/**
	 * @param context
	 */
	public MineBonusHisListView(Context context) {
		super(context);
		initView();
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public MineBonusHisListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		myAdapter = new MyAdapter();
		setAdapter(myAdapter);
		setOnPull2RefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				doRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
	}
	
	/**
	 * 从第一页重新加载
	 */
	private void doRefresh(){
		start=0;
		limit=10;
		doLoad();
	}
	
	/**
	 * 加载更多
	 */
	private void loadMore(){
		// Moves past the rows already requested and switches to smaller pages. After the first
		// page (start 0, limit 10), the first pull-up sends start 10, limit 5, and the next one
		// sends start 15, limit 5.
		start=start+limit;
		limit=5;
		
		doLoad();
	}
	
	/**
	 * 重新加载数据
	 */
	private void doLoad(){
		setInitMsg();
		
		String url = MainApp.getAppCtx()+"/UserAction/auth/findUserBonusHisList.do";
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		
		HttpReq req = new HttpReq(url, params);
		req.setShowMask(false);
		// Caching is off and no mask is shown; WHAT_INIT tags the response so the handler passes
		// it to onInit.
		req.setShouldCache(false);
		req.setWhat(WHAT_INIT);
		
		HttpUtils.get(getContext(), req, handler);
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshData(){
		doRefresh();
	}
	
	/**
	 * 成功获取后，渲染视图
	 */
	protected void onInit(JSONObject response, JSONObject params) {
		if (response.getBooleanValue("success")) {
			JSONArray result = response.getJSONArray("result");
			// A later page is added to the rows; the first page replaces them. On failure the
			// previous rows stay visible.
			if (start > 0 && myAdapter.datas != null) {
				// The new rows are appended into the adapter's own array, and that same array is
				// then passed back to setDatas.
				myAdapter.datas.addAll(result);
				result = myAdapter.datas;
			}
			myAdapter.setDatas(result);
		} else {
			Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 视图容器
	 *
	 */
	private class ItemHolder {
		private ImageView iconView;
		private TextView nameView;
		private TextView typeClassView;
		private TextView noteView;
		private TextView timeRangeView;
		private TextView countDownView;
	}
	
	/**
	 * 本地Adapter
	 *
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Null until the first successful load; getCount reports that case as zero rows.
		 */
		private JSONArray datas;

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// A new row view gets its holder set as its tag, so recycled views skip the
			// findViewById lookups.
			if (convertView == null) {
				holder = new ItemHolder();
				
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.mine_bonus_his_list_item, null);
				convertView.setTag(holder);
				
				holder.iconView = (ImageView) convertView.findViewById(R.id.mine_bonus_his_list_item_icon);
				
				holder.nameView = (TextView) convertView.findViewById(R.id.mine_bonus_his_list_item_title);
				holder.nameView.getPaint().setFakeBoldText(true);
				
				holder.typeClassView = (TextView) convertView.findViewById(R.id.mine_bonus_his_list_item_type_class);
				
				holder.noteView = (TextView) convertView.findViewById(R.id.mine_bonus_his_list_item_note);
				
				holder.timeRangeView = (TextView) convertView.findViewById(R.id.mine_bonus_his_list_item_timerange);
				
				holder.countDownView = (TextView) convertView.findViewById(R.id.mine_bonus_his_list_item_countdown);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			
			JSONObject data = (JSONObject)getItem(position);
			
			int typeClass = data.getIntValue("TYPE_CLASS");
			float money = data.getFloatValue("MONEY");
			float minAmount = data.getFloatValue("MIN_GOODS_AMOUNT");
			int imgId = 0;
			String typeClassName = "";
			String note = "";
			// The type class picks the default icon, label and note. Class 3 and unknown classes
			// leave imgId at 0. Class 0 shows a note only when a minimum goods amount is set, e.g.
			// 100 gives (商品金额满100.00元可使用).
			switch (typeClass) {
			case 0:
				imgId = R.drawable.bonus_coupon_his;
				typeClassName = "优惠券";
				DecimalFormat df = new DecimalFormat("0.00元"); 
				if(minAmount>0){
					note = "(商品金额满"+ df.format(minAmount) +"可使用)";
				}
				break;
			case 1:
				imgId = R.drawable.bonus_red_packet_his;
				typeClassName = "红包";
				note = "(无限制，可累计使用)";
				break;
			case 2:
				imgId = R.drawable.bonus_service_his;
				typeClassName = "工时券";
				note = "(只用于抵扣工时费，不可累计使用)";
				break;
			case 3:
				typeClassName = "保养卡";
				note = "(无限制，可累计使用)";
				break;
			// 如果是定额券，默认为洗车
			case 4:
				imgId=R.drawable.bonus_wash_his;
				typeClassName="定额券";
				note = "(五元即可洗车)";
				break;
			case 99:
				imgId=R.drawable.bonus_coupon_his;
				typeClassName="支付测试";
				note = "(开发测试用，支付金额降至1分钱)";
				break;
			default:
				break;
			}
			
			String typeClassName_ = data.getString("TYPECLASSNAME");
			String note_ = data.getString("NOTE");
			// A non-null TYPECLASSNAME or NOTE from the server replaces the default chosen above.
			if(typeClassName_!=null){
				typeClassName = typeClassName_;
			}
			if(note_!=null){
				note = note_;
			}
			
			holder.iconView.setImageResource(imgId);
			holder.typeClassView.setText(typeClassName);
			String name = data.getString("TYPE_NAME");
			// For USE_TYPE 1 the remaining MONEY is appended to the name, e.g. 12.5 gives
			// name(余额：￥12.50元).
			if(data.getIntValue("USE_TYPE")==1){
				DecimalFormat df_ = new DecimalFormat("￥0.00元"); 
				name = name + "(余额："+df_.format(money)+")";
			}
			holder.nameView.setText(name);
			holder.noteView.setText(note);
			
			String timeRangeText = "";
			long startTime = data.getLongValue("USE_START_TIME");
			long endTime = data.getLongValue("USE_END_TIME");
			// Both times are treated as seconds and multiplied by 1000 before formatting; the
			// range is shown only when both are positive.
			if(startTime>0&&endTime>0){
				timeRangeText = timeRangeText + DateUtils.getDate(startTime*1000)+"~"+DateUtils.getDate(endTime*1000);
			}
			holder.timeRangeView.setText(timeRangeText);
			
			int status = data.getIntValue("STATUS");
			String countDown="";
			// Status 1 shows expired and status 2 shows used; any other status leaves the field
			// blank.
			if(status==1){
				countDown = "已过期";
			}else if(status == 2){
				countDown = "已使用";
			}
			holder.countDownView.setText(countDown);
			return convertView;
		}

		/**
		 * 设置数据
		 * @param datas
		 */
		public void setDatas(JSONArray datas) {
			// The array is kept by reference, which is what lets onInit append to it for later
			// pages.
			this.datas = datas;
			// 刷新ListView
			notifyDataSetChanged();
		}
	}
	
	/** 数据处理Handler */
	protected JsonHandler handler = new JsonHandler() {

		@Override
		public void handlerMessage(int what, JSONObject response, JSONObject params) {
			// Only WHAT_INIT responses are acted on; any other code is ignored.
			switch (what) {
			case WHAT_INIT:
				onInit(response, params);
				break;
			default:
				break;
			}
		}
	};
}
