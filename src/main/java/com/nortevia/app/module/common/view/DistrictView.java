/*
 * Shows the districts of a named city as a plain list loaded from the server. refreshData clears
 * the adapter and sends a GET request with the city name as a parameter. The reply passes through
 * a lazily created Handler to setInfos, which fills the inner adapter. The adapter draws each row
 * as an optional image plus a label. An empty view is shown whenever there are no rows. Row taps
 * are passed to an outside listener with the tapped row's own view.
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
 * 区域选择视图
 * 
 * 
 */
public class DistrictView extends FrameLayout implements AdapterView.OnItemClickListener {
	private ListView myListView;
	/**
	 * Holds the district rows; they are null until a successful reply, and getCount treats null as
	 * zero.
	 */
	private MyAdapter adapter;
	/**
	 * Created on first request and reused for every later reply.
	 */
	private Handler handler;
	private AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Set as the request's what code and matched in handleMessage to send the reply to setInfos.
	 */
	private static final int WHAT_GETINFOS = 1;

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public DistrictView(Context context) {
		super(context);

		// Inflated into this FrameLayout, so the list view becomes a child of this view.
		LayoutInflater.from(context).inflate(R.layout.common_list, this, true);
		myListView = (ListView) findViewById(R.id.common_list);
		myListView.setOnItemClickListener(this);

		adapter = new MyAdapter();
		myListView.setAdapter(adapter);

		LinearLayout emptyView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.widget_list_emptyview, null);
		emptyView.setVisibility(View.GONE);
		// The empty view is added to this FrameLayout itself, and setEmptyView shows it whenever
		// the adapter count is zero.
		addView(emptyView);
		myListView.setEmptyView(emptyView);
	}

	/**
	 * 通过地址名称刷新数据
	 * 
	 * @param cityName
	 */
	public void refreshData(String cityName) {
		// Clears the previous city's districts before the new request is sent.
		adapter.setDatas(null);
		getInfos(cityName);
	}

	/**
	 * item点击事件设置
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View tagView,
			int position, long id) {
		if (onItemClickListener != null) {
			// Passes the tapped row view unchanged, unlike a wrapper that puts itself in place of
			// the row; id equals position.
			onItemClickListener.onItemClick(adapterView, tagView, position, id);
		}
	}

	// 获取区域
	private void getInfos(String cityName) {
		HttpReq req = new HttpReq(MainApp.getAppCtx()
				+ "/LocationAction/getDistrcits.do");

		Map<String, String> params = new HashMap<String, String>();
		// The city name is sent as the cityName request parameter, not appended to the URL.
		params.put("cityName", cityName);

		req.setParams(params);
		req.setWhat(WHAT_GETINFOS);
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
					case WHAT_GETINFOS:
						setInfos(jo);
						break;
					default:
						break;
					}
				};
			};
		}
		return handler;
	}

	// 设置区域
	private void setInfos(JSONObject jo) {
		List<JSONObject> datas = new ArrayList<JSONObject>();
		// When success is false the adapter keeps its null rows, so the empty view stays visible.
		if (jo.getBooleanValue("success")) {
			JSONArray array = jo.getJSONArray("result");
			for (int i = 0; i < array.size(); i++) {
				datas.add(array.getJSONObject(i));
			}
			adapter.setDatas(datas);
		}
	}

	/**
	 * Caches the row's icon and title in the convertView tag for recycled rows.
	 */
	private class ItemHolder {
		private NetworkImageView imageView;
		private TextView textView;
	}

	private class MyAdapter extends BaseAdapter {
		private List<JSONObject> datas;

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			// A null convertView means a new row must be inflated; otherwise the holder is taken
			// from the recycled view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.com_widget_list_item, null);

				holder = new ItemHolder();
				holder.imageView = (NetworkImageView) convertView
						.findViewById(R.id.icon);
				holder.textView = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			JSONObject obj = (JSONObject) getItem(position);
			String image = obj.getString("IMG");
			// A blank IMG hides the icon; otherwise the icon loads from the image server context
			// plus IMG, with ico_no_picture as the fallback.
			if (StringUtils.isNotBlank(image)) {
				holder.imageView.setVisibility(View.VISIBLE);
				ImageReq req = new ImageReq(holder.imageView,
						MainApp.getImageServerCtx() + image);
				req.setErrorImgResId(R.drawable.ico_no_picture);
				req.setNoImgResId(R.drawable.ico_no_picture);
				ImageUtils.get(getContext(), req);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}

			holder.textView.setText(obj.getString("LABEL_CN"));

			return convertView;
		}
	}
}
