/*
 * Fetches the signed-in user's bonus list once from the server and shows each entry as a styled
 * row in a list where pull-to-refresh is turned off. refreshData sends a GET whose reply reaches
 * onInit through the shared handler. On success onInit hands the JSON array to MyAdapter, and
 * MyAdapter.getView calls back into getItemView for every row. getItemView picks an icon, label,
 * colour and note from TYPE_CLASS, lets server fields override the label and note, and fills in
 * the balance, date range and a day countdown.
 */
package com.nortevia.app.module.mine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.util.JSMgr;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.JsonHandler;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class MineBonusListView extends MyPullToRefreshListView {
	/**
	 * Passed to OperationLogMgr.getModelPath to build the "emm" parameter sent with the list
	 * request.
	 */
	private final String modelName = "MineBonusListView";

	protected static final int WHAT_INIT = 1;

	protected MyAdapter myAdapter;

	public MineBonusListView(Context context) {
		super(context);
		initView();
	}

	public MineBonusListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		// Pull gestures are disabled, so the list only changes when refreshData is called.
		setMode(PullToRefreshBase.Mode.DISABLED);
		myAdapter = new MyAdapter();
		setAdapter(myAdapter);
	}

	public void refreshData() {
		setInitMsg();
		String url = MainApp.getAppCtx() + "/UserAction/auth/findUserBonusList.do";
		Map<String, String> params = new HashMap<String, String>();
		// Only the "emm" value is sent as a parameter, so the server decides which user's bonuses
		// to return.
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		HttpReq req = new HttpReq(url, params);
		req.setShowMask(false);
		req.setShouldCache(false);
		// The reply is routed by this code, so it must match a case in the handler below.
		req.setWhat(WHAT_INIT);
		HttpUtils.get(getContext(), req, handler);
	}

	protected JsonHandler handler = new JsonHandler() {
		@Override
		public void handlerMessage(int what, JSONObject response, JSONObject params) {
			// A reply whose what code has no case is silently ignored.
			switch (what) {
				case WHAT_INIT: onInit(response, params); break;
			}
		}
	};

	protected void onInit(JSONObject response, JSONObject params) { // 逻辑处理放于这里
		// On success the adapter's whole array is replaced; on failure the server's msg is toasted
		// and the rows already shown are kept.
		if (response.getBooleanValue("success")) {
			JSONArray result = response.getJSONArray("result");
			myAdapter.setDatas(result);
		} else {
			Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the view-holder pattern: a row is inflated and its child views are looked up only when
	 * no recycled convertView is passed in. Otherwise the holder stored in the row's tag is
	 * reused.
	 */
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		final ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.mine_bonus_list_item, null);
			convertView.setTag(holder);
			holder.iconView = (ImageView) convertView.findViewById(R.id.mine_bonus_list_item_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.mine_bonus_list_item_title);
			holder.nameView.getPaint().setFakeBoldText(true);
			holder.typeClassView = (TextView) convertView.findViewById(R.id.mine_bonus_list_item_type_class);
			holder.noteView = (TextView) convertView.findViewById(R.id.mine_bonus_list_item_note);
			holder.timeRangeView = (TextView) convertView.findViewById(R.id.mine_bonus_list_item_timerange);
			holder.countDownView = (TextView) convertView.findViewById(R.id.mine_bonus_list_item_countdown);
			holder.usePath = (TextView) convertView.findViewById(R.id.mine_bonus_list_item_use);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		// Everything below rebinds the row, whether it is new or recycled, so each field must be
		// set on every call.
		final JSONObject data = (JSONObject) myAdapter.getItem(position);
		int typeClass = data.getIntValue("TYPE_CLASS"); // 类型分类
		float money = data.getFloatValue("MONEY"); // 卡余额
		float minAmount = data.getFloatValue("MIN_GOODS_AMOUNT"); // 最小可用消费金额
		// These defaults stay in place for a TYPE_CLASS with no case, and imgId also stays 0 for
		// case 3.
		int imgId = 0;
		String typeClassName = "";
		int typeColor = 0;
		String note = "";
		switch (typeClass) {
			case 0: imgId = R.drawable.bonus_coupon; typeClassName = "优惠券"; typeColor = 0xffe75428;
					DecimalFormat df = new DecimalFormat("0.00元");
					// A minimum of 0 leaves the note empty; for example, 50 gives
					// "(商品金额满50.00元可使用)".
					if (minAmount > 0.0f) {
						note = "(商品金额满"+df.format(minAmount)+"可使用)";
					}
		break;
			case 1: imgId = R.drawable.bonus_red_packet; typeClassName = "红包"; typeColor = 0xffd30505;
					note = "(无限制，可累计使用)";
		break;
			case 2: imgId = R.drawable.bonus_service; typeClassName = "工时券"; typeColor = 0xff1662a0;
					note = "(只用于抵扣工时费，不可累计使用)";
		break;
			case 3: typeClassName = "保养卡"; typeColor = 0xffe75428;
					note = "(无限制，可累计使用)";
		break;
			case 4: imgId = R.drawable.bonus_wash; typeClassName = ""; typeColor = 0xffe75428;
		break;
			case 99: typeClassName = "支付测试"; imgId = R.drawable.bonus_coupon; typeColor = 0xffe75428;
					note = "(开发测试用，支付金额降至1分钱)";
		break;
		}
		String typeClassName_ = data.getString("TYPECLASSNAME");
		String note_ = data.getString("NOTE");
		// Any non-null server value, even an empty string, replaces the label or note chosen by
		// the switch.
		if (typeClassName_ != null) typeClassName = typeClassName_;
		if (note_ != null) note = note_;
		final String path = data.getString("PATH");
		String params = data.getString("PARAMS");
		// Only rows with a non-empty PATH show the use label and open a screen when clicked. JSMgr
		// receives the path and the whole row object, and any exception is only printed.
		if (path != null && !path.isEmpty()) {
			holder.usePath.setVisibility(View.VISIBLE);
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						new JSMgr(getContext()).toAct(path, data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			holder.usePath.setVisibility(View.GONE);
			convertView.setClickable(false);
		}
		holder.iconView.setImageResource(imgId);
		holder.typeClassView.setText(typeClassName);
		holder.typeClassView.setTextColor(typeColor);
		String name = data.getString("TYPE_NAME");
		int isUse = data.getIntValue("USE_TYPE");
		// When USE_TYPE is 1 the balance is appended to the name; for example, MONEY 12.5 gives
		// "(余额：￥12.50元)".
		if (isUse == 1) {
			DecimalFormat df = new DecimalFormat("￥0.00元");
			name += "(余额："+df.format(money)+")";
		}
		holder.nameView.setText(name);
		// The name uses the same colour as the type label.
		holder.nameView.setTextColor(typeColor);
		holder.noteView.setText(note);
		String timeRangeText = "";
		long startTime = data.getLongValue("USE_START_TIME"); // 使用开始时间
		long endTime = data.getLongValue("USE_END_TIME"); // 使用结束时间
		// Start and end come in seconds and are multiplied by 1000 for DateUtils; the range is
		// shown only when both are positive.
		if (startTime > 0 && endTime > 0) timeRangeText += DateUtils.getDate(startTime*1000) + "~" + DateUtils.getDate(endTime*1000);
		holder.timeRangeView.setText(timeRangeText);
		long nowTime = System.currentTimeMillis();
		// The countdown is computed from USE_END_TIME and left empty when there is none.
		if (endTime > 0) {
			// Both instants are reduced to dates before DateUtils counts the days, so the time of
			// day does not affect the count.
			long days = DateUtils.getIntervalDays(DateUtils.getDate(nowTime), DateUtils.getDate(endTime*1000));
			holder.countDownView.setText(days+"");
		} else {
			holder.countDownView.setText("");
		}
		return convertView;
	}
	private class ItemHolder {
		private ImageView iconView;
		private TextView nameView;
		private TextView typeClassView;
		private TextView noteView;
		private TextView timeRangeView;
		private TextView countDownView;
		private TextView usePath;
	}

	/**
	 * Holds the server's JSON array as is; a null array counts as zero rows.
	 */
	protected class MyAdapter extends BaseAdapter {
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
			return getItemView(position, convertView, parent);
		}

		/**
		 * Stores the new array and makes the list rebind every visible row.
		 */
		public void setDatas(JSONArray datas) {
			this.datas = datas;
			this.notifyDataSetChanged();
		}
	}
}
