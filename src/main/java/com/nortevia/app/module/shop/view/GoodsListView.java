/*
 * Pull-to-refresh list of goods that pages through the goods query endpoint. doQuery starts a new
 * search at offset 0 with 10 rows. Pull-down calls doRefresh, which resets the stored query to the
 * first page, and pull-up calls loadMore, which advances the offset and asks for 5 more rows. All
 * three go through doLoad, which stores the query as queryParam and sends the GET. The response
 * returns as WHAT_QUERY, and setDatas replaces or appends rows based on the start value the server
 * echoes back. WHAT_STOP only ends the refresh indicator.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.adapter.GoodsListAdapter;
import com.nortevia.app.module.shop.pojo.GoodsQueryParam;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class GoodsListView extends MyPullToRefreshListView{
	private final String modelName = "GoodsListView";
	private static final int WHAT_STOP = 0;
	private static final int WHAT_QUERY = 1;
	/**
	 * The first page and any refresh ask for 10 rows; each later pull-up asks for 5.
	 */
	private static final int DEFAULT_ROWS= 10;
	private static final int DEFAULT_MORE_ROWS= 5;
	private GoodsListAdapter myAdapter;
	private GoodsQueryParam queryParam;
	private JSONArray resultList;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted when no request is sent, so the pull indicator does not keep spinning.
			case WHAT_STOP:
				onRefreshComplete();
				break;
			case WHAT_QUERY:
				Bundle resData = msg.getData();
				String rp = resData.getString("response");
				JSONObject jo = JSONObject.parseObject(rp);
				setDatas(jo);
				break;
			}
		}
	};

	public GoodsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public GoodsListView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setNoDateText("暂无此类商品，感谢您的关注");
		setErrorText("获取商品失败，请稍后再试"); 
		
		myAdapter = new GoodsListAdapter(getContext());
		setAdapter(myAdapter);
		setOnPull2RefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				doRefresh();
			}

			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
	}
	
	/** 提交查询数据，并重置start为0 **/ 
	public void doQuery(GoodsQueryParam queryParam) {
		// A null query passes through unchanged, and doLoad then builds one from the selected car.
		if(queryParam != null){
			queryParam.setStart(0);
			queryParam.setLimit(DEFAULT_ROWS);
		}
		// Only a new query allows the response to be cached; refresh and paging always fetch fresh
		// data.
		doLoad(queryParam, true);
	}
	/** 刷新列表 **/
	public void doRefresh(){
		if(this.queryParam != null){
			// The stored object itself is changed rather than a copy, so later loadMore calls
			// start counting from 0.
			GoodsQueryParam param = this.queryParam;
			param.setStart(0);
			param.setLimit(DEFAULT_ROWS);
			this.setRefreshing();
			doLoad(param, false);
		}
	}
	
	/** 加载后续数据，自动分页 **/
	public void loadMore(){
		if(queryParam != null){
			GoodsQueryParam param = this.queryParam;
			// Worked example: after doQuery (start 0, limit 10) the next call asks for start 10,
			// limit 5, and the one after for start 15, limit 5.
			param.setStart(param.getStart()+param.getLimit());
			param.setLimit(DEFAULT_MORE_ROWS);
			// Paging stops once the offset passes the rows already held. With 8 rows, start 10 is
			// larger and nothing is sent; with 10 rows, start 10 is not larger and the request
			// goes out.
			if(param.getStart() > myAdapter.getCount()){
				handler.sendEmptyMessage(WHAT_STOP);
			}else{
				doLoad(param, false);
			}
		}
	}
	
	/** 提交数据 **/
	private void doLoad(GoodsQueryParam queryParam, boolean shouldCache) {
		setInitMsg();
		if(queryParam == null){
			CarInfo car = MainApp.getCarInfo();
			if(car == null){
				Toast.makeText(this.getContext(), "请先选择您的车型，以遍提供适合的商品！", Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(WHAT_STOP);
				return;
			}
			// Integer.parseInt throws NumberFormatException if the car id is not numeric.
			queryParam = new GoodsQueryParam(Integer.parseInt(car.getCuid()));
			queryParam.setStart(0);
			queryParam.setLimit(DEFAULT_ROWS);
		}
		// Kept so doRefresh and loadMore reuse the same filters and car.
		this.queryParam = queryParam;
		
		String url = MainApp.getAppCtx() + "/GoodsAction/query.do";
		Map<String,String> params = new HashMap<String,String>();
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		params.put("carId", queryParam.getCarId()+"");
		// Each filter is sent as a JSON array text, and only when set.
		if(queryParam.getItemIds() != null){
			params.put("itemIds", JSONArray.toJSONString(queryParam.getItemIds()));
		}
		if(queryParam.getBrandIds() != null){
			params.put("brandIds", JSONArray.toJSONString(queryParam.getBrandIds()));
		}
		if(queryParam.getCatIds() != null){
			params.put("catIds", JSONArray.toJSONString(queryParam.getCatIds()));
		}
		params.put("start", queryParam.getStart()+"");
		params.put("limit", queryParam.getLimit()+"");
		params.put("orderBy", queryParam.getOrderBy());
		HttpReq req = new HttpReq(url, params);
		req.setShouldCache(shouldCache);
		req.setWhat(WHAT_QUERY);
		HttpUtils.get(getContext(), req, handler);
	}
	
	/** 设置结果集 **/
	private void setDatas(JSONObject jo){
		if (jo.getBooleanValue("success")) {
			// The server echoes the request parameters as a JSON string. If it is missing or
			// cannot be parsed, start stays 0 and the rows replace the list.
			String paramStr = jo.getString("params");
			int start = 0;
			if(paramStr != null){
				try {
					start = JSONObject.parseObject(paramStr).getIntValue("start");
				} catch (Exception e) {
					Log.i("NorteVia", "params转换JSON出错，原因："+e.getMessage());
				}
			}
			resultList = jo.getJSONArray("result");
			// start 0 replaces the adapter's rows, and any positive start such as 10 appends them.
			boolean append = (start>0)?true:false;
			myAdapter.setDatas(resultList, append);
		}else{
			String msg = jo.getString("msg");
			// The server's "msg" is passed to setErrorMsg when "success" is false.
			setErrorMsg(msg);
		}
	}
	
	/** 获取数据适配器 */
	public GoodsListAdapter getMyAdapter(){
		return this.myAdapter;
	}
	
    public int triggleViewType(){
    	return myAdapter.triggleViewType();
    }

	public GoodsQueryParam getQueryParam() {
		return this.queryParam;
	}
}
