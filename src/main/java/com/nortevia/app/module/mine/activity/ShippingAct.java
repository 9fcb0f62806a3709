/*
 * Shows the shipment tracking screen for one order. The order is read from the launching intent,
 * its fields fill the header views, and a tracking lookup is sent by HTTP GET with the carrier
 * code and the waybill number. The response entries are grouped by day, the days are sorted, and
 * the result goes to an expandable-list adapter that opens every group. The elapsed-shipping
 * summary is kept in the shared field dateCount. It is set before the adapter receives data, so
 * the first group header can show it.
 */
package com.nortevia.app.module.mine.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.HttpUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ShippingAct extends BaseActionBarReturnAct {

	private ExpandableListView list;
	private TextView shippingFee ;
	private TextView shipName ;
	private TextView shipNo ;
	private TextView carName;
	private String shippingName;
	private String shippingNo;
	private String dateCount;
	/**
	 * The currency pattern always shows two decimals, so 8.5 becomes "￥8.50".
	 */
	private DecimalFormat df = new DecimalFormat("￥0.00");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("订单跟踪");
		JSONObject obj = null;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			String dataStr = bundle.getString("data");
			// The extra is a JSON string whose "data" member is the order object. Without extras
			// obj stays null, so the header stays blank and the error toast is shown instead of a
			// lookup.
			obj = JSONObject.parseObject(dataStr).getJSONObject("data");
		}
		setContentView(R.layout.shipping);
		list = (ExpandableListView) findViewById(R.id.list);
		carName =(TextView) findViewById(R.id.car_name);
		shippingFee = (TextView) findViewById(R.id.shippingfee);
		shipName = (TextView) findViewById(R.id.shipping_name);
		shipNo = (TextView) findViewById(R.id.shipping_number);
		if(obj != null){
			carName.setText(obj.getString("CAR_NAME"));
			shipName.setText(obj.getString("SHIPPING_NAME"));
			// The fee is formatted with the ￥0.00 pattern, so 15 becomes "￥15.00".
			shippingFee.setText(df.format(obj.getDoubleValue("SHIPPING_FEE")));
			shipNo.setText(obj.getString("INVOICE_NO"));
		}
		
		// The adapter starts with no data, so the list is empty until the lookup succeeds and
		// calls setDatas.
		myAdapter = new MyAdapter();
		
		list.setAdapter(myAdapter);
		
		// A lookup is only started when the order has a non-empty INVOICE_NO, which is sent as the
		// postid parameter.
		if(obj != null && StringUtils.isNotEmpty(obj.getString("INVOICE_NO"))){
			initInfo(obj.getString("SHIPPING_PY"),obj.getString("INVOICE_NO"));
		}else{
			Toast.makeText(this, "订单号格式错误", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initInfo(String shippingPY,String shippingNo){
		// The mask stays up until handleMessage removes it.
		MaskHelper.mask(this, "正在为您查询物流信息....");
		Map<String,String> map = new HashMap<String, String> ();
		map.put("type", shippingPY);
		map.put("postid", shippingNo);
		
		HttpReq req = new HttpReq(MainApp.getEnvProp("server.shipping", "http://m.kuaidi100.com/query"), map);
		// A Handler built without a Looper binds to the calling thread. Here that is the UI thread
		// running onCreate, so the callback may touch views directly.
		HttpUtils.get(this, req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(ShippingAct.this);
				String rp = msg.getData().getString("response");
				JSONObject jsonObject = JSONObject.parseObject(rp);
				if(jsonObject.getIntValue("status") == 200){
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					// This is computed before setDatas, because binding group 0 reads dateCount.
					dateCount = getTimeCount(jsonArray);
					Map<String,List<JSONObject>> dateMap = new HashMap<String,List<JSONObject>>();
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject data = jsonArray.getJSONObject(i);
						String datetime = data.getString("time");
						String context = data.getString("context");
						
						
						// The day string is the grouping key, and the HH:mm time is shown on each
						// entry.
						String day = DateUtils.dateFormat(datetime);
						String time = DateUtils.dateFormat(datetime,"yyyy-MM-dd HH:mm:ss","HH:mm");
						
						// This local list hides the activity's ExpandableListView field inside the
						// loop. Entries keep their response order within each day.
						List<JSONObject> list = dateMap.get(day);
						if (list==null) {
							list = new ArrayList<JSONObject> ();
							dateMap.put(day, list);
						}
						// show_time is stored on the entry itself, and getChildView reads it back.
						data.put("show_time", time);
						list.add(data);
					}
					List<JSONObject> datas = new ArrayList<JSONObject>();
					// HashMap iteration order is arbitrary, so the days are only put in order by
					// the sort below.
					for (String day : dateMap.keySet()) {
						JSONObject date = new JSONObject();
						date.put("day", day);
						List<JSONObject> items =  dateMap.get(day);
						date.put("items", items);
						datas.add(date);
					}
					Collections.sort(datas, new Comparator<Object>() {
						@Override
						public int compare(Object o1, Object o2) {
							JSONObject j1 = (JSONObject) o1;
							JSONObject j2 = (JSONObject) o2;
							String d1 = j1.getString("day");
							String d2 = j2.getString("day");
							// The arguments are swapped, so the days sort in descending string
							// order: "2-10" comes before "2-09".
							return d2.compareTo(d1);
						}
					});
					myAdapter.setDatas(datas);
				}else{
					MaskHelper.unmask(ShippingAct.this);
					Toast.makeText(ShippingAct.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * The first array element is taken as the latest entry and the last as the earliest. A null
	 * or empty array returns the placeholder text.
	 */
	private String getTimeCount(JSONArray array){
		String str ="暂时没有该物流信息" ;
		if(array !=null && !array.isEmpty()){
			JSONObject endObject = array.getJSONObject(0);
			JSONObject startObject = array.getJSONObject(array.size()-1);
			long []timeCount =null;
			String timeEnd = endObject.getString("time");
			String timeStart = startObject.getString("time");
			try {
				timeCount = DateUtils.getIntervalTime(timeStart, timeEnd);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long dayCount = timeCount[0];
			long hourCount = timeCount[1];
			
			str = "已经发送 "+dayCount+" 天 "+hourCount+" 小时";
		}
		return str ;
	}
	
	private class MyAdapter extends BaseExpandableListAdapter {

		private List<JSONObject> datas;

		/**
		 * Groups are expanded only after notifyDataSetChanged, so the list already knows the new
		 * group count. The loop uses the activity's list field.
		 */
		public void setDatas(List<JSONObject> datas) {
			this.datas = datas;
			this.notifyDataSetChanged();
			for (int i = 0; i < getGroupCount(); i++) {
				list.expandGroup(i);
			}
		}

		@Override
		public int getGroupCount() {
			// A null list means no data yet, so the count is 0.
			return (datas == null ? 0 : datas.size());
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int i = 0;
			if (datas != null) {
				// Each group's "items" holds the entries for that day in response order.
				JSONArray items = datas.get(groupPosition).getJSONArray("items");
				if (items != null) {
					i = items.size();
				}
			}
			return i;
		}

		@Override
		public Object getGroup(int groupPosition) {

			JSONObject obj = this.datas.get(groupPosition);

			return obj;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			JSONArray items = datas.get(groupPosition).getJSONArray("items");
			return items.get(childPosition);
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			// For example, group 2, child 7 gives 2007. Ids stay distinct while every group has
			// fewer than 1000 children.
			int childId = groupPosition*1000 + childPosition;
			return childId;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public boolean isChildSelectable(final int groupPosition, final int childPosition) {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded,
				final View convertView, final ViewGroup parent) {

			final GroupHolder holder;

			View view = convertView;
			// A new row is inflated and its views are cached in the tag. A recycled row reuses its
			// holder.
			if (view == null) {
				holder = new GroupHolder();
				view = LayoutInflater.from(ShippingAct.this).inflate(R.layout.shipping_item_group, null);
				view.setTag(holder);

				holder.day = (TextView) view.findViewById(R.id.day);
				holder.datecoutLayout = (LinearLayout)view.findViewById(R.id.daycount_layout);
				holder.datecoutLayout.setVisibility(View.GONE);
				holder.dayCount = (TextView) view.findViewById(R.id.daycount);
			} else {
				holder = (GroupHolder) view.getTag();
			}
			holder.groupPosition = groupPosition;
			// Visibility is set on every bind because a recycled header may last have shown group
			// 0. Only the top group shows the elapsed-time layout.
			if(holder.groupPosition == 0){
				holder.datecoutLayout.setVisibility(View.VISIBLE);
			}else{
				holder.datecoutLayout.setVisibility(View.GONE);
			}
			JSONObject group = (JSONObject) getGroup(groupPosition);
			// substring(5) drops the first five characters, so a yyyy-MM-dd day shows as MM-dd.
			holder.day.setText(group.getString("day").substring(5));
			holder.dayCount.setText(dateCount);

			return view;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
				final View convertView, final ViewGroup parent) {
			final ChildHolder holder;

			View view = convertView;

			if (view == null) {
				holder = new ChildHolder();
				view = LayoutInflater.from(ShippingAct.this).inflate(R.layout.shipping_item, null);
				view.setTag(holder);

				holder.context = (TextView) view.findViewById(R.id.context);
				holder.point = (ImageView) view.findViewById(R.id.point);
			} else {
				holder = (ChildHolder) view.getTag();
			}
			holder.groupPosition = groupPosition;
			JSONObject group = (JSONObject) getGroup(groupPosition);
			JSONArray items = group.getJSONArray("items");
			JSONObject child = items.getJSONObject(childPosition);

			String time = child.getString("show_time");
			String context = child.getString("context");
			holder.context.setText(time +" "+ context);

			// Only the first entry of the first sorted day gets the light bubble and point. Every
			// other row is reset, because a recycled view keeps its last images.
			if(groupPosition == 0 && childPosition == 0){
				holder.context.setBackgroundResource(R.drawable.chat_bg_light);
				holder.point.setImageResource(R.drawable.point_light);
			}else{
				holder.point.setImageResource(R.drawable.point);
				holder.context.setBackgroundResource(R.drawable.chat_bg);
			}
			return view;
		}

	}

	MyAdapter myAdapter;

	/**
	 * Holds the header views cached on a recycled group row.
	 */
	private class GroupHolder {

		private TextView day;
		private int groupPosition;
		private LinearLayout datecoutLayout;
		private TextView dayCount ;

	}

	/**
	 * Holds the entry views cached on a recycled child row.
	 */
	private class ChildHolder {

		private TextView context;
		private ImageView point ;
		private int groupPosition;
		private int childPosition;

	}
}
