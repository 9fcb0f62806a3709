/*
 * Shows a paged list of stations from search responses. Each row has a name, address, distance,
 * image, star rating and a recommended mark, drawn in either a normal or a big-picture layout.
 * setDatas appends the response's "docs", first clearing the list when the request's "start" was
 * 0. triggleViewType switches between the two layouts and redraws. Each field is read under its
 * lowercase key first and under the uppercase key as a fallback.
 */
package com.nortevia.app.module.station.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.view.StarView;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("ResourceAsColor")
public class StationListAdapter extends BaseAdapter{
	/** 列表正常样式 */
	public static final int TYPE_NORMAL=1;
	/** 列表大图样式 */
	public static final int TYPE_BIGPIC=2;
	
	private Context myContext;
	private List<JSONObject> datas;
	private int start;
	
	/**
	 * The layout starts as TYPE_NORMAL and changes only through triggleViewType.
	 */
	private int viewType=TYPE_NORMAL;

	
	public StationListAdapter(Context context) {
		myContext=context;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater myInflater=LayoutInflater.from(myContext);
		ItemHolder holder=null;
		// A new row is inflated on every call and convertView is ignored, so a row built with the
		// other layout is never reused after a switch.
		if(viewType==TYPE_BIGPIC){
			convertView=myInflater.inflate(R.layout.station_item_bigpic, null);
		}else{
			convertView=myInflater.inflate(R.layout.station_item_normal, null);
		}
		holder=new ItemHolder();
		holder.name=(TextView)convertView.findViewById(R.id.name);
		holder.address=(TextView)convertView.findViewById(R.id.address);
		holder.distance=(TextView)convertView.findViewById(R.id.distance);
		holder.img=(NetworkImageView)convertView.findViewById(R.id.img);
		holder.isBestView=(ImageView)convertView.findViewById(R.id.mark_isbest);
		holder.rating=(StarView)convertView.findViewById(R.id.rating);
		// Takes a color resource id, not a color value.
		holder.rating.setStarColor(R.color.theme_light);
		holder.rating.setStarSize(14);
		
		
		JSONObject obj=(JSONObject)this.getItem(position);
		//评分
		//obj有两种数据  传入的数据大小写不同
		Float score = obj.getFloatValue("rank") == 0 ? obj
				.getFloatValue("RANK") : obj.getFloatValue("rank");
		holder.rating.setScore(score);
		//店名
		String label;
		// For text fields only null counts as missing, so an empty lowercase value is used as it
		// is.
		if (obj.getString("label_cn") == null) {
			label = obj.getString("LABEL_CN");
		} else {
			label = obj.getString("label_cn");
		}
		holder.name.setText(label);
		//地址
		String adres;
		if (obj.getString("address") == null) {
			adres = obj.getString("ADDRESS");
		} else {
			adres = obj.getString("address");
		}
		holder.address.setText("地址:" + adres);
		//距离
		String dist;
		if (obj.getString("dist") == null) {
			dist = obj.getString("DIST");
		} else {
			dist = obj.getString("dist");
		}
		if(StringUtils.isNotBlank(dist)){
			// The distance is rounded half-up to two places, so "1.235" shows 1.24KM. A blank
			// distance hides the view.
			BigDecimal bg=new BigDecimal(dist);
			holder.distance.setText(bg.setScale(2, BigDecimal.ROUND_HALF_UP)+"KM");
			holder.distance.setVisibility(View.VISIBLE);
		}else{
			holder.distance.setVisibility(View.GONE);
		}
		//图片
		String img;
		if (obj.getString("img") == null) {
			img = obj.getString("IMG");
		} else {
			img = obj.getString("img");
		}
		if (StringUtils.isNotBlank(img)) {
			// A relative image path gets the image server base as a prefix; full http or https
			// URLs are kept as they are.
			if (!img.startsWith("http://") && !img.startsWith("https://")) {
				img = MainApp.getImageServerCtx() + img;
			}
		}
		ImageReq req = new ImageReq(holder.img, img);
		req.setErrorImgResId(R.drawable.ico_no_picture);
		req.setNoImgResId(R.drawable.ico_no_picture);
		// After the image request, the recommended mark is shown only when is_best is 1 and hidden
		// for any other or missing value.
		ImageUtils.get(myContext, req);
		//推荐标记
		if(obj.getIntValue("is_best")==1)
			holder.isBestView.setVisibility(View.VISIBLE);
		else
			holder.isBestView.setVisibility(View.GONE);
		return convertView;
	}
	
	/**
	 * Expects a "response" object holding "docs" and a "params" JSON string holding "start". A
	 * start of 0 means a first page and replaces the list; any other start appends, so start 20
	 * adds the docs after the rows already there.
	 */
	public void setDatas(JSONObject jo) {
		if(datas==null)datas=new ArrayList<JSONObject>();
		JSONObject response=jo.getJSONObject("response");//加载的数据
		String jpStr=jo.getString("params");//请求参数
		JSONObject jp=JSONObject.parseObject(jpStr);//解析为JSONObject
		response.getIntValue("numFound");
		this.start=jp.getIntValue("start");
		if(this.start==0){
			clearDatas();
		}
		JSONArray docs=response.getJSONArray("docs");
		if(docs!=null){
			for (int i = 0; i < docs.size(); i++) {
				datas.add(docs.getJSONObject(i));
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * 清空数据
	 */
	public void clearDatas(){
		if(datas!=null){
			datas.clear();
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return datas==null?0:datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	public List<JSONObject> getDatas(){
		return datas;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ItemHolder{
		public NetworkImageView img;
		public TextView name;
		public TextView address;
		public ImageView isBestView;
		public TextView distance;
		public StarView rating;
	}

	/**
	 * 切换view的显示类型(列表式/大图式)
	 */
	public int triggleViewType(){
		// Only a switch to the big-picture layout is logged, as "stationbig". The method returns
		// the new type.
		if(viewType==TYPE_NORMAL){
			viewType=TYPE_BIGPIC;
			OperationLogMgr.getInstance().logClientInfo("stationbig");
		}
		else
			viewType=TYPE_NORMAL;
		notifyDataSetChanged();
		return viewType;
	}
}
