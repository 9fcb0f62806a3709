/*
 * Lists the user's cars, one MineCarItemView row per JSON object. Each row shows the brand, type
 * and car names joined together and an image from the image server. It marks the car whose CAR_ID
 * equals the app's current car. Two panels, delete and default, report the row position to
 * separate listeners. The data arrives through setDatas, and the count is 0 until then.
 */
package com.nortevia.app.module.mine.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.mine.view.MineCarItemView;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

import java.util.List;

public class MineCarListAdapter extends BaseAdapter{

	private List<JSONObject> datas;
	
	private int mRightWidth = 0;
	
	private Context myContext;
	// 单击事件监听器
	private onRightItemClickListener deleteListener = null;
	private onDefaultItemClickListener defaultListener = null;
	
	public MineCarListAdapter(Context context) {
		this.myContext =  context;
	}
	
	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.deleteListener = listener;
    }
	
	public void setOnDefaultItemClickListener(onDefaultItemClickListener listener) {
		this.defaultListener = listener;
    }

	/**
	 * Replaces the list and redraws. The adapter reads this list directly, so later changes to it
	 * show on the next redraw.
	 */
	public void setDatas(List<JSONObject> datas) {
		this.datas = datas;
		notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		
		// New rows are MineCarItemView instances, and the ids below are looked up inside that
		// view. Recycled rows reuse the holder cached in the tag.
		if (convertView == null) {
			convertView = new MineCarItemView(myContext);
			holder = new ItemHolder();
			holder.item_contexnt = (RelativeLayout) convertView.findViewById(R.id.item_contexnt);
			holder.item_delete = (RelativeLayout) convertView.findViewById(R.id.item_delete);
			holder.item_default = (RelativeLayout) convertView.findViewById(R.id.item_default);
			holder.img = (NetworkImageView)convertView.findViewById(R.id.icon);
			holder.title =(TextView)convertView.findViewById(R.id.title);
			holder.isDefault = (FontAwesomeText)convertView.findViewById(R.id.is_default);
			convertView.setTag(holder);
		}else{
			holder = (ItemHolder) convertView.getTag();
		}
		
		// The content panel is set to fill the row on every bind.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_contexnt.setLayoutParams(lp1);
        
		// Both click handlers are replaced on every bind, so a recycled row reports its current
		// position. A listener is checked only at click time, so a missing one makes the tap do
		// nothing.
		holder.item_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(deleteListener != null){
					deleteListener.onRightItemClick(v, position);
				}
			}
		}); 
		holder.item_default.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(defaultListener != null){
					defaultListener.onDelaultItemClick(v, position);
				}
			}
		});
		JSONObject obj = (JSONObject)getItem(position);
		String brandName = obj.getString("BRAND_NAME");
		String typeName = obj.getString("TYPE_NAME");
		String carName = obj.getString("CAR_NAME");
		String carId = obj.getString("CAR_ID");
		boolean isDefault = false;
		CarInfo defaultCar = MainApp.getCarInfo();
		// The default mark is recomputed from the app's current car on every bind. With no current
		// car, or with a different cuid, the mark is hidden.
		if(defaultCar != null && defaultCar.getCuid().equals(carId)){
			isDefault = true;
		}

		// Visibility is set both ways because a recycled row may have shown the mark before.
		if(isDefault){
			holder.isDefault.setVisibility(View.VISIBLE);
		}else{
			holder.isDefault.setVisibility(View.GONE);
		}
		
		
		String img = obj.getString("IMG");
		
		
		
		holder.title.setText(brandName+typeName+carName);
		// The image address is the image server context, a slash and the IMG value. Both the error
		// image and the no-image case use the same placeholder drawable.
		ImageReq req = new ImageReq(holder.img, MainApp.getImageServerCtx()+"/"+img);
		req.setErrorImgResId(R.drawable.ico_no_picture);
		req.setNoImgResId(R.drawable.ico_no_picture);
		ImageUtils.get(myContext, req);
		
		return convertView;
	}
	
	private class ItemHolder {
		private NetworkImageView img;
		private TextView title;
		private FontAwesomeText isDefault;
		RelativeLayout item_contexnt;
        RelativeLayout item_delete;
        RelativeLayout item_default;
	}
	
	/**
	 * The callback for the delete panel, with the tapped view and the row position.
	 */
	public interface onRightItemClickListener {  
        void onRightItemClick(View v, int position);  
    }
	/**
	 * The callback for the default panel. The method name is spelled as declared, and implementers
	 * must match it.
	 */
	public interface onDefaultItemClickListener {  
		void onDelaultItemClick(View v, int position);  
	}
	
}
