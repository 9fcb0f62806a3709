/*
 * Shows a chosen car brand's logo and name above a list of that brand's car types loaded from the
 * server, with rows grouped under manufacturer headers. A caller passes a brand object to
 * refreshData. It clears the list, draws the header and sends a GET request. The reply reaches the
 * lazily created Handler, then setTypes, which gives the parsed rows to the inner adapter. That
 * adapter holds the only copy of the rows and uses it both to draw each row and to find each
 * manufacturer's first row. Row taps are passed to the outside listener, with this view as the
 * view argument.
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
 * 车辆型号选择视图
 */
public class CarTypeView extends FrameLayout implements AdapterView.OnItemClickListener{
	private NetworkImageView brandImageView;
	private TextView brandTextView;
	private ListView myListView;
	
	/**
	 * Holds the current rows; they are null from refreshData until a successful reply, which
	 * getCount reports as zero rows.
	 */
	private MyAdapter adapter;
	/**
	 * Created on first use and then reused, so every reply for this view arrives at the same
	 * handler.
	 */
	private Handler handler;
	private AdapterView.OnItemClickListener onItemClickListener;
	
	/**
	 * Set on the request as its what code and checked in handleMessage to send the reply to
	 * setTypes.
	 */
	private static final int WHAT_GETTYPES = 1;
	
	public CarTypeView(Context context) {
		super(context);
		
		// Attaching to this view makes the layout's children part of this FrameLayout, so the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.common_cartype, this, true);		
		
		brandImageView = (NetworkImageView) findViewById(R.id.car_brand_icon);
		// Stays hidden until refreshData finds a non-blank IMG value.
		brandImageView.setVisibility(View.GONE);
		brandTextView = (TextView) findViewById(R.id.car_brand_text);
		myListView = (ListView) findViewById(R.id.common_cartype_list);
		myListView.setOnItemClickListener(this);
		
		adapter = new MyAdapter();
		myListView.setAdapter(adapter);
		
		// The empty view is added to the list's own parent, and setEmptyView shows it whenever the
		// adapter count is zero, including while a request is pending.
		LinearLayout emptyView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.widget_list_emptyview, null);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) myListView.getParent()).addView(emptyView);
        myListView.setEmptyView(emptyView);
	}
	public void refreshData(JSONObject carBrand){
		// Clearing first means the previous brand's types are not shown while the new request is
		// running.
		adapter.setDatas(null);
		
		String image = carBrand.getString("IMG");
    	if(StringUtils.isNotBlank(image)){
    		brandImageView.setVisibility(View.VISIBLE);
    		// The URL is the image server context, a slash, then IMG; for example "ctx" and
    		// "a.png" give "ctx/a.png".
    		ImageReq req = new ImageReq(brandImageView, MainApp.getImageServerCtx()+"/"+image);
        	ImageUtils.get(getContext(), req);
    	}else{
    		brandImageView.setVisibility(View.GONE);
    	}
    	
    	brandTextView.setText(carBrand.getString("LABEL_CN"));
    	// The brand's CUID becomes the brandId query parameter of the types request.
    	getCarTypes(carBrand.getString("CUID"));
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View tagView, int position,
			long id) {
		if(onItemClickListener != null){
			// Passes this whole view instead of the tapped row view; position and id still
			// identify the row, and id equals position.
			onItemClickListener.onItemClick(adapterView, CarTypeView.this, position, id);
		}
	}
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	private void getCarTypes(String brandId){
    	HttpReq req = new HttpReq(MainApp.getAppCtx()+"/CarAction/getTypes.do?brandId="+brandId);
    	Map<String, String>params = new HashMap<String, String>();
    	// The emm parameter carries the operation-log model path for "CarSelectType".
    	params.put("emm", OperationLogMgr.getModelPath("CarSelectType"));
    	req.setWhat(WHAT_GETTYPES);
		req.setShowMask(true);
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
					// The reply text is read from the "response" entry of the message bundle and
					// parsed as a JSON object.
					String rp = msg.getData().getString("response");
					JSONObject jo = JSONObject.parseObject(rp);
					switch (msg.what) {
					case WHAT_GETTYPES:
						setTypes(jo);
						break;
					default:
						break;
					}
				};
			};
		}
		return handler;
	}
    //设置车辆型号
    @SuppressWarnings("unchecked")
	private void setTypes(JSONObject jo) {
		List<JSONObject>datas = new ArrayList<JSONObject>();
		// When success is false the adapter keeps the null rows set by refreshData, so the empty
		// view stays visible.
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
			// ListView asks only for positions below getCount, so datas is non-null whenever this
			// runs.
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
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.com_widget_group_list_item48h, null);
				
				holder = new ItemHolder();
				holder.groupView = (TextView) convertView.findViewById(R.id.group);
    			holder.imageView = (NetworkImageView) convertView.findViewById(R.id.icon);
    			holder.textView = (TextView) convertView.findViewById(R.id.title);
    			
    			convertView.setTag(holder);
			}else{
				holder = (ItemHolder) convertView.getTag();
			}
			
			JSONObject obj = (JSONObject) getItem(position);
			//分组
			String vendor = obj.getString("MANUFACTURER");
			// The header shows only on the first row of each manufacturer; for rows from A, A, B,
			// headers appear at positions 0 and 2. A manufacturer that appears again later gets no
			// second header.
			if(position == getPositionForGroup(vendor)){
				holder.groupView.setVisibility(View.VISIBLE);
				holder.groupView.setText(vendor);
			}else{
				holder.groupView.setVisibility(View.GONE);
			}
			
			//图片
			String image = obj.getString("IMG");
    		if(StringUtils.isNotBlank(image)){
    			holder.imageView.setVisibility(View.VISIBLE);
    			// Here the context and IMG are joined with no slash; ico_no_picture is shown both
    			// when loading fails and when there is no image.
    			ImageReq req = new ImageReq(holder.imageView, MainApp.getImageServerCtx()+image);
        		req.setErrorImgResId(R.drawable.ico_no_picture);
        		req.setNoImgResId(R.drawable.ico_no_picture);
        		ImageUtils.get(getContext(), req);
    		}else{
    			holder.imageView.setVisibility(View.GONE);
    		}
    		//设置值
			holder.textView.setText(obj.getString("LABEL_CN"));

			return convertView;
		}
		//查找分组首项的位置
		public int getPositionForGroup(String group){
			// This is a linear scan, so each getView call costs time in proportion to the list
			// length.
			for(int i = 0; i < datas.size(); i++){
				String groupSr = datas.get(i).getString("MANUFACTURER");
				if(group.equals(groupSr)){
					return i;
				}
			}
			// No match returns -1, which never equals a position, so the header stays hidden.
			return -1;
		}
    }
}
