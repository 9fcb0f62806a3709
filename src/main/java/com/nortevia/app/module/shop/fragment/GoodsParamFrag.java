/*
 * Fetches a goods item's parameter list and shows each entry as a name/value row. onCreateView
 * reads the "cuid" argument and, if present, loadData sends it as goodsId in a GET request. The
 * response returns through handler as a JSON string, is parsed, and setDatas fills MyAdapter's
 * list and refreshes it. Without a "cuid" argument no request is made and the list stays empty.
 */
package com.nortevia.app.module.shop.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 商品参数Frag */
public class GoodsParamFrag extends Fragment {
	private String cuid;
	private MyAdapter myAdapter;
	private ListView myListView;
	/**
	 * Request code set on the HttpReq and matched against msg.what in handler.
	 */
	private static final int	WHAT_INIT		= 1;
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shop_goods_param, container, false);
		myListView = (ListView) view.findViewById(R.id.shop_goods_param_list);
		myAdapter = new MyAdapter();
		myListView.setAdapter(myAdapter);
		Bundle bundle = getArguments();
		if (bundle != null) {
			cuid = bundle.getString("cuid");
		}
		if (cuid != null) {
			loadData();
		}
		return view;
	}
	
	/** 加载数据 */
	public void loadData() {
		// The path is appended to whatever MainApp.getAppCtx() returns; the method is public, so
		// it can be called again to reload with the stored cuid.
		String url = MainApp.getAppCtx() + "/GoodsAction/getGoodsParam.do";
		HttpReq req = new HttpReq(url);
		req.setWhat(WHAT_INIT);
		req.setShowMask(false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("goodsId", this.cuid);
		req.setParams(params);
		HttpUtils.get(getActivity(), req, handler);
	}
	
	/** 设置加载的数据 */
	private void setDatas(JSONObject jo) {
		// A fresh list replaces the old one on each response, so a reply without success clears
		// the rows instead of keeping stale ones.
		List<JSONObject> datas = new ArrayList<JSONObject>();
		if (jo.getBooleanValue("success")) {
			JSONArray list = jo.getJSONArray("result");
			for (int i = 0; i < list.size(); i++) {
				datas.add(list.getJSONObject(i));
			}
		}
		myAdapter.datas = datas;
		myAdapter.notifyDataSetChanged();
	}
	
	/** 处理器 */
	private Handler handler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds the fragment, so
		// setDatas and the adapter refresh run on that thread.
		public void handleMessage(Message msg) {
			// The response text is read from the message bundle under "response" and parsed before
			// the switch, so it is parsed for any what value, handled or not.
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_INIT:
				setDatas(jo);
				break;
			}
		}
	};
	
	/** 具体数据的列表适配器 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Written directly by setDatas; it stays null until the first response, and getCount
		 * treats null as empty.
		 */
		private List<JSONObject>	datas;
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}
		
		public Object getItem(int position) {
			return datas.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.shop_goods_param_item, null);
				holder = new ItemHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.shop_goods_param_item_title);
				holder.textView = (TextView) convertView.findViewById(R.id.shop_goods_param_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			JSONObject obj = (JSONObject)getItem(position);
			// Each row shows the entry's NAME as title and VALUE as text.
			holder.titleView.setText(obj.getString("NAME"));
			holder.textView.setText(obj.getString("VALUE"));
			return convertView;
		}
	}
	
	/** 列表Item的Holder */
	private class ItemHolder {
		private TextView	titleView;
		private TextView	textView;
	}
}
