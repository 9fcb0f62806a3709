/*
 * Lists saved addresses, one swipe-style row per JSON object, with a left content panel and a
 * right action panel. The left panel is stretched to full width. The right panel gets the fixed
 * width given to the constructor. A tap on the right panel reports the row position to the
 * registered listener. The data arrives through setDatas, and the count is 0 until then.
 */
package com.nortevia.app.module.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;

import java.util.List;

public class MineAddressAdapter extends BaseAdapter{

	private List<JSONObject> datas;
	/**
	 * The right panel's width in pixels, applied as LayoutParams width on every bind.
	 */
	private int mRightWidth = 0;
	private Context myContext;
	// 单击事件监听器
	private onRightItemClickListener mListener = null;
	
	public MineAddressAdapter(Context context,int rightWidth) {
		this.myContext = context;
		mRightWidth = rightWidth;
	}
	@Override
	public int getCount() {
		// A null data list counts as empty, so no row is requested before setDatas.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		JSONObject obj = (JSONObject)getItem(position);
		obj.getString("CUID");
		// Only a new row inflates the layout and caches its views in the tag. A recycled row
		// reuses its holder.
		if(null==convertView){
			holder = new ItemHolder();
			convertView = LayoutInflater.from(myContext).inflate(R.layout.mine_address_item, null);
			holder.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
            holder.item_right = (RelativeLayout)convertView.findViewById(R.id.item_right);
			holder.consignee = (TextView) convertView.findViewById(R.id.mine_address_consignee);
			holder.district = (TextView) convertView.findViewById(R.id.mine_address_district);
			holder.address = (TextView) convertView.findViewById(R.id.mine_address_address);
			
			convertView.setTag(holder);
		}else{
			holder = (ItemHolder) convertView.getTag();
		}
		holder.location = position;
		
		
		
		holder.consignee.setText(obj.getString("CONSIGNEE"));
		String province = obj.getString("PROVINCE_NAME");
		String city = obj.getString("CITY_NAME");
		String disrict = obj.getString("DISTRICT_NAME");
		// The three region names are joined with no separator. A missing name appears as the text
		// "null".
		holder.district.setText(province+city+disrict);
		holder.address.setText(obj.getString("ADDRESS"));
		
		// Layout params are reapplied on every bind, so recycled rows keep a full-width left panel
		// and a right panel of mRightWidth.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.item_left.setLayoutParams(lp1);
        
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.item_right.setLayoutParams(lp2);
        
        // A new click handler is attached on every bind, so a recycled row reports its current
        // position. mListener is checked at click time, so it may be set after the rows are bound.
        holder.item_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightItemClick(v, position);
                }
            }
        });
		return convertView;
	}
	
	public void setDatas(List<JSONObject> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	
	private class ItemHolder {
		private TextView consignee;
		private TextView district;
		private TextView address;
		private TextView zipcode;
		private TextView mobile;
		private int location;
		RelativeLayout item_right;
        RelativeLayout item_left;
	}
	
	/**
	 * The callback for taps on a row's right panel. It receives the tapped view and the row
	 * position.
	 */
	public interface onRightItemClickListener {  
        void onRightItemClick(View v, int position);  
    }
	
	/**
	 * Passing null stops click reports, because the handler skips a null listener.
	 */
	public void setOnRightItemClickListener(onRightItemClickListener listener) {
        mListener = listener;
    }

}
