/*
 * Shows the user's delivery addresses in a swipe list whose right-side action deletes an address
 * after a confirmation dialog. refreshData starts a GET request; its response comes back through
 * one lazily created handler and replaces the adapter rows. A successful delete calls refreshData
 * again, so the list is reloaded from the server rather than edited locally. What a row tap does
 * depends on num, which the host sets through setNum: it opens the edit form, returns the address
 * to the calling activity, or does nothing. The view must live in an Activity context, because row
 * taps cast getContext to Activity.
 */
package com.nortevia.app.module.mine.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.mine.activity.MineAddressFormAct;
import com.nortevia.app.module.mine.adapter.MineAddressAdapter;
import com.nortevia.app.module.mine.activity.MineAddressAct;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：我的收货地址
 * 
 *
 */
public class MineAddressTwo extends FrameLayout implements
		MineAddressAdapter.onRightItemClickListener, AdapterView.OnItemClickListener {

	/**
	 * WHAT_GETINFOS
	 */
	private static final int WHAT_GETINFOS = 1;
	/**
	 * Module name passed to OperationLogMgr.getModelPath for the emm parameter of the query
	 * request; the delete request uses MineAddressDelete instead.
	 */
	private final String modelName = "MineAddressAct";
	private final String MineAddressDelete = "MineAddressDelete";
	private SwipeListView myListView;
	private MineAddressAdapter adapter;
	/**
	 * Created on first use by getMyHandler and reused for every later query.
	 */
	private Handler handler;

	/**
	 * num 页面模式 0 普通模式 1 编辑收货地址 2 选择并返回收货地址
	 */
	private int num = 0;

	/**
	 * 默认构造函数
	 * 
	 * @param context
	 */
	public MineAddressTwo(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param attrs
	 */
	public MineAddressTwo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * 初始化控件
	 * 
	 * @param context
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.mine_address_two, this, true);

		myListView = (SwipeListView) findViewById(R.id.mine_address_list);
		// The adapter is built with the list's right view width and reports delete taps back to
		// this view through onRightItemClick.
		adapter = new MineAddressAdapter(context, myListView.getRightViewWidth());
		adapter.setOnRightItemClickListener(this);
		myListView.setAdapter(adapter);
		myListView.setOnItemClickListener(this);

		// The empty view is inflated without a parent, starts hidden and is added beside the list.
		LinearLayout emptyView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.widget_list_emptyview, null);
		emptyView.setVisibility(View.GONE);
		addView(emptyView);
		// The list shows this view instead of rows while the adapter has no rows.
		myListView.setEmptyView(emptyView);
	}

	/**
	 * 当前页 num
	 * <p>
	 * 0 普通模式 1 编辑模式 2 选择返回模式
	 * 
	 * @param num
	 */
	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * 成功获取后，设置Adapter数据
	 * 
	 * @param jo
	 */
	private void setInfos(JSONObject jo) {
		List<JSONObject> datas = new ArrayList<JSONObject>();
		// Only a success response replaces the rows, with each element of result becoming one row;
		// on failure the old rows stay and the server msg is shown.
		if (jo.getBooleanValue("success")){
			JSONArray array= jo.getJSONArray("result");
			for(int i=0;i<array.size();i++){
				datas.add(array.getJSONObject(i));
			}
			adapter.setDatas(datas);
		}else{
			Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRightItemClick(View v, final int position) {
		// The row object must carry CUID, the address id that the delete request sends.
		final JSONObject jObject = (JSONObject)adapter.getItem(position);
		final String cuid = jObject.getString("CUID");
		
		delAddress(cuid,position);
	}
	
	
	/**
	 * 删除地址
	 * @param cuid 收货地址ID
	 * @param position 列表位置
	 */
	private void delAddress(String cuid, final int position){
		new AlertDialog.Builder(getContext())
			.setTitle("删除收货地址？")
			.setMessage("确认删除该收货地址")
			
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("emm", OperationLogMgr.getModelPath(MineAddressDelete));
					
					// The address id travels in the query string, while emm goes as a post
					// parameter.
					HttpReq req=new HttpReq(MainApp.getAppCtx()+"/UserAction/auth/delUserAddress.do?cuid="+cuid);
					req.setParams(params);
					HttpUtils.post(getContext(), req, new Handler(){
						public void handleMessage(Message msg) {
							String rp = msg.getData().getString("response");
							JSONObject jo = JSONObject.parseObject(rp);
							// On success the whole list is requested again, so the rows shown
							// follow the server's current data.
							if (jo.getBooleanValue("success")){
								adapter.notifyDataSetChanged();
								refreshData();;
							}else{
								// On failure the row stays, and the server message is shown with a
								// service-error prefix.
								Toast.makeText(getContext(), "[服务异常]" + jo.getString("msg"), Toast.LENGTH_LONG).show();
							}
							
						}
					});
				}
			})
			
			.setNegativeButton("否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 取消，不执行任何操作
				}
			})
			.show();
	}

	/**
	 * 每项点击时触发的事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 1 编辑收货地址 2 选择后返回收货地址
		Activity mActivity = (Activity) getContext();
		JSONObject obj = (JSONObject)adapter.getItem(position);
		// Mode 1 opens the address form with the row JSON under params, and the result returns to
		// the activity with request code ACT_REQ_ADDRESS_FORM. Mode 2 hands the row back under the
		// data extra with result code 1 and closes the activity. Mode 0 and any other value do
		// nothing.
		if (num == 1) {
			Bundle bundle = new Bundle();
			bundle.putString("params", obj.toJSONString());
			ActivityHelper.toActForResult((Activity) getContext(), MineAddressFormAct.class, bundle, MineAddressAct.ACT_REQ_ADDRESS_FORM);
		} else if (num == 2) {
			Intent intent = new Intent();
			obj.put("userAddress", obj);
			intent.putExtra("data", obj.toJSONString());
			mActivity.setResult(1, intent);
			mActivity.finish();
		}

	}

	/**
	 * 获取收货地址信息
	 */
	private void getInfos() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		
		HttpReq req=new HttpReq(MainApp.getAppCtx()+"/UserAction/auth/queryUserAddress.do");
		req.setParams(params);
		
		// WHAT_GETINFOS lets the shared handler route this response to setInfos, and the mask flag
		// is on for this request.
		req.setWhat(WHAT_GETINFOS);
		req.setShowMask(true);
		HttpUtils.get(getContext(), req, getMyHandler());
	}
	
	private Handler getMyHandler() {
		if (handler == null) {
			handler = new Handler(){
				public void handleMessage(Message msg) {
					String rp = msg.getData().getString("response");
					// The response text is parsed before the switch, so every message that arrives
					// here is expected to carry a JSON response.
					JSONObject jo = JSONObject.parseObject(rp);
					switch (msg.what) {
					case WHAT_GETINFOS:
						setInfos(jo);
						break;
					}
				};
			};
		}
		return handler;
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshData(){
		// Public reload entry, also used after a successful delete.
		getInfos();
		myListView.hide();
	}
}
