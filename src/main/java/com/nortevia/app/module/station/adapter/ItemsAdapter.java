/*
 * Backs a list of service items held in a fastjson array. Each row shows a name, a cost formatted
 * as "￥0.00", and a checkbox that mirrors whether the item is in the itemIds set. setDatas
 * replaces the data, selects the last item whose CHECKED flag is true as the only selection,
 * clears the last-reported snapshot, and refreshes. getView then passes the selected set to the
 * callback whenever it differs from that snapshot. Other code can read the selection through
 * getItems or getItemIds and can replace it through setItemIds.
 */
package com.nortevia.app.module.station.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

public class ItemsAdapter extends BaseAdapter {
	private JSONArray datas;
	private JSONObject itemId;
	/**
	 * Formats 12.5 as ￥12.50.
	 */
	DecimalFormat df=new DecimalFormat("￥0.00");
	/**
	 * Rows are matched to this set through JSONObject equals and hashCode, which compare the
	 * object's map content.
	 */
	private Set<JSONObject> itemIds=new HashSet<JSONObject>();
	/** 上次通知的选中项 */
	private Set<JSONObject> reported;
	
	/** 控制默认是否显示checkbox */
	private boolean show=true;
	private ICallback checkCallback;
	private Context context;
	public ItemsAdapter(Context context){
		this.context=context;
	}
	public void setDatas(JSONArray data){
		this.datas=data;
		// Clearing the snapshot makes the next getView report the selection even if it did not
		// change, because itemIds.equals(null) is false.
		reported=null;
		if(data!=null){//单选时,初始化默认值
			for(int i=0;i<data.size();i++){
				JSONObject obj=data.getJSONObject(i);
				if(obj.getBooleanValue("CHECKED")){
					// Clearing before adding keeps at most one item. If items 1 and 3 are both
					// CHECKED, item 3 ends up selected. If none is CHECKED, the earlier selection
					// stays.
					this.itemIds.clear();
					this.itemIds.add(obj);
				}
			}
		}
		this.notifyDataSetChanged();

	}
	public JSONObject getData(int position){
		
		return datas.getJSONObject(position);
	}
	@Override
	public int getCount() {
		return datas==null?0:datas.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject obj=(JSONObject)this.getItem(position);
		Holder holder=null;
		if(convertView==null){
			holder=new Holder();
			convertView=LayoutInflater.from(context).inflate(R.layout.service_itemlist_item, null);
			holder.checkView=convertView.findViewById(R.id.check_view);
			holder.checkBox=(CheckBox)convertView.findViewById(R.id.item_check);
			//checkbox不可单独点击
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
			holder.itemName=(TextView)convertView.findViewById(R.id.service_item_name);
			holder.itemCost=(TextView)convertView.findViewById(R.id.service_item_cost);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		final String itemName=obj.getString("SERVICE_ITEM_NAME");
		holder.itemName.setText(itemName);
		float cost=obj.getFloatValue("SERVICE_ITEM_COST");
		holder.itemCost.setText(df.format(cost));
		//如果为被选中的项
		final boolean check=holder.checkBox.isChecked();
		// The checked state is set on every call, because a recycled row keeps whatever state it
		// had for its last item.
		if(itemIds.contains(obj)){
			holder.checkBox.setChecked(true);
		}else{
			holder.checkBox.setChecked(false);
		}
		// This fires when the set differs from the one last reported (or new data came), not on
		// every redraw, which would tick again a voucher that the user has unticked.
		if(checkCallback!=null&&itemIds!=null&&!itemIds.equals(reported)){//通知当前选中的元素
			// A copy is stored so that later changes to the live set still count as different. The
			// callback gets the position of the row being drawn and the live set.
			reported=new HashSet<JSONObject>(itemIds);
			checkCallback.onCallback(position, itemIds);
		}

		if(show){
			holder.checkView.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE, unlike GONE, keeps the checkbox's space, so the row layout stays the same
			// either way.
			holder.checkView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	public Set<JSONObject> getItems(){

		return itemIds;
	}
	public JSONObject getItem(){
		return itemId;
	}

	
	private class Holder{
		private View checkView;
		private CheckBox checkBox;
		private TextView itemName;
		private TextView itemCost;
	}
	public void setShow(boolean show) {
		this.show = show;

	}
	public void setCheckCallBack(ICallback checkCallback){
		this.checkCallback=checkCallback;
	}
	public Set<JSONObject> getItemIds() {
		return itemIds;
	}
	public void setItemIds(Set<JSONObject> itemIds) {
		// This replaces the set reference without calling notifyDataSetChanged, so rows update
		// only on their next redraw.
		this.itemIds = itemIds;
	}
}
