/*
 * A single-select brand filter list. It loads brands from the server when built and shows each
 * brand name with a check marker. Selection state is stored as an "isChecked" flag inside each
 * brand's JSONObject. A tap toggles that row, clears every other row, redraws the list, and
 * reports the brand id and new state.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类品牌筛选框
 */
public class ShopFilterBrandView extends ListView implements AdapterView.OnItemClickListener {

	private static final int WHAT_INIT = 1;
	private MyAdapter myAdapter;
	private ICallback onItemCheckChangeListener;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		// A reply without success is ignored, with no message shown, and the current list stays.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_INIT:
				String rp = msg.getData().getString("response");
				JSONObject jo = JSONObject.parseObject(rp);
				if(jo.getBooleanValue("success")){
					setDatas(JSONArray.parseArray(jo.getJSONArray("result").toJSONString(),JSONObject.class));
				}
				break;
				
			default:
				break;
			}
		};
	};
	
	
	public ShopFilterBrandView(Context context) {
		super(context);
		initView();
	}
	
	public ShopFilterBrandView(Context context,AttributeSet attrs){
		super(context,attrs);
		initView();
	}
	
	private void initView(){
		setBackgroundResource(R.color.theme_main);
		setSelector(R.drawable.view_theme0);
		myAdapter = new MyAdapter();
		setAdapter(myAdapter);
		setOnItemClickListener(this);
		refreshData();
	}
	
	public void refreshData() {
		String url = MainApp.getAppCtx() + "/GoodsAction/brand.do";
		Map<String,String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath("goodsscreen"));
		HttpReq req = new HttpReq(url);
		req.setWhat(WHAT_INIT);
		req.setParams(params);
		req.setShowMask(true);
		HttpUtils.get(getContext(), req, handler);
	}
	
	/**
	 * The adapter keeps this list itself, and later taps write check flags into its objects.
	 */
	public void setDatas(List<JSONObject> datas){
		myAdapter.datas = datas;
		myAdapter.notifyDataSetChanged();
	}
	
	public void setOnItemCheckChangeListener(
			ICallback onItemCheckChangeListener) {
		this.onItemCheckChangeListener = onItemCheckChangeListener;
	}
	
	/************************* Others *****************************/
	private class MyAdapter extends BaseAdapter{

		private List<JSONObject> datas;
		
		@Override
		public int getCount() {
			// Before data arrives the list is null, and it counts as empty.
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
			// Rows are recycled through a holder stored as the view's tag, so the lookups run only
			// when a row is first inflated.
			if(convertView == null){
				holder = new ItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.shop_filter_brand_list_item, null);
				convertView.setTag(holder);
				holder.checkView = (CheckBox) convertView.findViewById(R.id.shop_filter_brand_list_item_check);
				holder.textView = (TextView) convertView.findViewById(R.id.shop_filter_brand_list_item_text);
			}else{
				holder = (ItemHolder) convertView.getTag();
			}
			JSONObject data = (JSONObject) getItem(position);
			// INVISIBLE keeps the check box's space, so brand names stay aligned whether or not
			// they are checked.
			if(data.getBooleanValue("isChecked")){
				holder.checkView.setVisibility(VISIBLE);
			}else{
				holder.checkView.setVisibility(INVISIBLE);
			}
			holder.textView.setText(data.getString("BRAND_NAME"));
			return convertView;
		}
		
	}
	
	private class ItemHolder{
		private CheckBox checkView;
		private TextView textView;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
		boolean isChecked;
		// A missing flag reads as false, so the first tap on a row checks it.
		if(data.getBooleanValue("isChecked")){
			isChecked = false;
		}else{
			isChecked = true;
		}
		int count = parent.getAdapter().getCount();
		// Example with A checked: tapping B clears A, checks B and reports (B's id, true). Tapping
		// B again leaves every row unchecked and reports (B's id, false).
		for (int i = 0; i < count; i++) {
			if(i == position){
				data.put("isChecked", isChecked);
			}else{
				JSONObject obj = (JSONObject) parent.getAdapter().getItem(i);
				obj.put("isChecked", false);
			}
		}
		myAdapter.notifyDataSetChanged();
		if(onItemCheckChangeListener != null){
			onItemCheckChangeListener.onCallback(data.getIntValue("BRAND_ID"),isChecked);
		}
	}
}
