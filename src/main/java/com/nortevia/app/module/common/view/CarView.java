/*
 * Shows a brand's logo and name above a list of specific car models for one car type, grouped by
 * year. A caller passes refreshData the brand for the header and the type whose CUID selects the
 * cars. refreshData clears the list and sends a GET request. The reply goes through a lazily
 * created Handler to setCars, which gives the rows to the inner adapter. The adapter draws each
 * row with its image always hidden and puts a year header on the first row of each YEAR_ID. Row
 * taps are passed to the outside listener with this view as the view argument.
 */
package com.nortevia.app.module.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 车辆具体型号选择视图
 */
public class CarView extends FrameLayout implements AdapterView.OnItemClickListener{
	private NetworkImageView brandImageView;
	private TextView brandTextView;
	private ListView myListView;
	
	/**
	 * Holds the current rows; they are null from refreshData until a successful reply, which
	 * getCount reports as zero rows.
	 */
	private MyAdapter adapter;
	private Handler handler;
	/**
	 * Outside listener; while it is null, taps do nothing.
	 */
	private AdapterView.OnItemClickListener onItemClickListener;
	
	/**
	 * Set as the request's what code and checked in handleMessage to send the reply to setCars.
	 */
	private static final int WHAT_GETCARS = 1;

	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public CarView(Context context) {
		super(context);
		
		// Uses the same layout as the type view, so the brand header and the list ids match it.
		LayoutInflater.from(context).inflate(R.layout.common_cartype, this, true);		
		
		brandImageView = (NetworkImageView) findViewById(R.id.car_brand_icon);
		brandImageView.setVisibility(View.GONE);
		brandTextView = (TextView) findViewById(R.id.car_brand_text);
		myListView = (ListView) findViewById(R.id.common_cartype_list);
		myListView.setOnItemClickListener(this);
		
		adapter = new MyAdapter();
		myListView.setAdapter(adapter);
		
		// The empty view goes into the list's parent and is shown whenever the adapter has no
		// rows.
		LinearLayout emptyView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.widget_list_emptyview, null);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) myListView.getParent()).addView(emptyView);
        myListView.setEmptyView(emptyView);
	}
	public void refreshData(JSONObject carBrand, JSONObject carType){
		// Clears the old rows before the new request, so the previous type's cars are not shown
		// while waiting.
		adapter.setDatas(null);
		
		String image = carBrand.getString("IMG");
    	if(StringUtils.isNotBlank(image)){
    		brandImageView.setVisibility(View.VISIBLE);
    		// The URL is the image server context followed directly by IMG; ico_no_picture is used
    		// both on error and when there is no image.
    		ImageReq req = new ImageReq(brandImageView, MainApp.getImageServerCtx()+image);
        	req.setErrorImgResId(R.drawable.ico_no_picture);
        	req.setNoImgResId(R.drawable.ico_no_picture);
        	ImageUtils.get(getContext(), req);
    	}else{
    		brandImageView.setVisibility(View.GONE);
    	}
    	brandTextView.setText(carBrand.getString("LABEL_CN"));
    	// Only the car type's CUID reaches the request; the brand object is used only for the
    	// header.
    	getCars(carType.getString("CUID"));
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View tagView, int position,
			long id) {
		if(onItemClickListener != null){
			// Passes this whole view instead of the tapped row; position and id still identify the
			// row, and id equals position.
			onItemClickListener.onItemClick(adapterView, CarView.this, position, id);
		}
	}
	
	//获取车具体型号
	private void getCars(String typeId){
    	HttpReq req = new HttpReq(MainApp.getAppCtx()+"/CarAction/getCars.do?typeId="+typeId);
    	Map<String, String>params = new HashMap<String, String>();
    	// The emm parameter carries the operation-log model path for "CarSelect".
    	params.put("emm", OperationLogMgr.getModelPath("CarSelect"));
    	req.setShowMask(true);
    	req.setWhat(WHAT_GETCARS);
    	req.setParams(params);
    	HttpUtils.get(getContext(), req, getMyHandler());
    }
    private Handler getMyHandler() {
		if (handler == null) {
			// The no-argument Handler binds to the looper of the thread that first calls
			// getMyHandler.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					String rp = msg.getData().getString("response");
					JSONObject jo = JSONObject.parseObject(rp);
					switch (msg.what) {
					case WHAT_GETCARS:
						setCars(jo);
						break;
					default:
						break;
					}
				};
			};
		}
		return handler;
	}
    
    //设置具体车辆型号
    @SuppressWarnings("unchecked")
    private void setCars(JSONObject jo) {
		List<JSONObject>datas = new ArrayList<JSONObject>();
		// When success is false the list keeps the null rows from refreshData and the empty view
		// shows.
		if (jo.getBooleanValue("success")) {
		    JSONArray array = jo.getJSONArray("result");
		    for(int i = 0; i < array.size(); i++){
		    	datas.add(array.getJSONObject(i));
		    }
		    adapter.setDatas(datas);
		}
	}
	/**
	 * Caches the row's subviews in the convertView tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	private class ItemHolder{
		private TextView groupView;
		private NetworkImageView imageView;
		private TextView textView;
	}
	
	private class MyAdapter extends BaseAdapter {
    	private List<JSONObject>datas;
    	public void setDatas(List<JSONObject>datas){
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			// A null convertView means a new row must be inflated; otherwise the holder is taken
			// from the recycled view's tag.
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.com_widget_group_list_item, null);
				
				holder = new ItemHolder();
				holder.groupView = (TextView) convertView.findViewById(R.id.group);
    			holder.imageView = (NetworkImageView) convertView.findViewById(R.id.icon);
    			holder.textView = (TextView) convertView.findViewById(R.id.title);
    			
    			convertView.setTag(holder);
			}else{
				holder = (ItemHolder) convertView.getTag();
			}
			
			JSONObject obj = (JSONObject) getItem(position);
			//图片不显示
			obj.getString("IMG");
    		// The image view is hidden on every row, whatever IMG holds.
    		holder.imageView.setVisibility(View.GONE);

    		//设置分组
			String year = obj.getString("YEAR_ID");
			// The year header shows only on the first row of each YEAR_ID; for years 2010, 2010,
			// 2012, headers appear at positions 0 and 2.
			if(position == getPositionForGroup(year)){
				holder.groupView.setVisibility(View.VISIBLE);
				holder.groupView.setText(year);
			}else{
				holder.groupView.setVisibility(View.GONE);
			}
    		//设置值
			holder.textView.setText(obj.getString("LABEL_CN"));

			return convertView;
		}
		public int getPositionForGroup(String group){
			// This is a linear scan through all rows on every getView call; it returns -1 when no
			// row has the year, so no header is shown.
			for(int i = 0; i < datas.size(); i++){
				String groupSr = datas.get(i).getString("YEAR_ID");
				if(group.equals(groupSr)){
					return i;
				}
			}
			return -1;
		}
    }

}
