/*
 * Shows the cart screen and deletes the selected items from it. MineCartView holds and reloads the
 * list, while this fragment reacts to the delete button. The confirm dialog turns the selected
 * items into ids, and deleteCart(List) sends them as a GET request. The handler then either
 * reloads the view or shows a failure toast. isMask is shared by the dialog, the handler and
 * onWindowFocusChanged, and it skips exactly one reload on the next focus gain.
 */
package com.nortevia.app.module.mine.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.mine.pojo.CartInfo;
import com.nortevia.app.module.mine.view.MineCartActionBarView;
import com.nortevia.app.module.mine.view.MineCartView;
import com.nortevia.app.module.station.pojo.StationInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的购物车
 * 
 */
public class MineCartFrag extends BaseFragment implements View.OnClickListener {

	/**
	 * Tag set on the delete request and matched in the handler, so the reply reaches the delete
	 * branch.
	 */
	private static final int WHAT_CART_DELETE = 1;
	/**
	 * ui入口
	 */
	private final String uiEntrance = OperationLogMgr.CATY;
	
	/**
	 * Set when the user cancels the dialog or a delete fails, so the focus that comes back
	 * afterwards does not reload the list. It is cleared on every focus change.
	 */
	private boolean isMask = false;
	
	private MineCartView cartView;
	private ImageView deleteBtn;
	private MineCartActionBarView actionBarView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.mine_cart_frag, null);
		cartView = (MineCartView) view.findViewById(R.id.mine_cart_frag_view);
		
		actionBarView = (MineCartActionBarView) view.findViewById(R.id.mine_cart_frag_actionbar);
		actionBarView.setOnClickListener(this);
		
		deleteBtn = (ImageView) view.findViewById(R.id.mine_cart_actionbar_delete);
		deleteBtn.setOnClickListener(this);
		
		// First load of the cart. Later loads happen on focus gain or after a successful delete.
		cartView.refreshData();
		
		return view;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			OperationLogMgr.setUiEntrance(uiEntrance);
		}
		// Reloads on every focus gain unless isMask was set, for example after the dialog is
		// closed with "否", which keeps the current selection visible.
		if(hasFocus && !isMask && cartView != null){
			cartView.refreshData();
		}
		isMask = false;
	}

	public void onClick(View v) {
		if (v == deleteBtn) {
			deleteCart();
		}
	}

	/**
	 * 批量删除购物车
	 * 
	 */
	public void deleteCart() {
		// Only the items ticked in the cart view are sent. An empty selection shows a toast and no
		// request is made.
		final List<CartInfo> cartList = cartView.getSelectCartInfo();
		if (cartList.size() > 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle("删除商品？")
					.setMessage("确认从购物车中删除所有选中商品？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									List<String> idList = new ArrayList<String>();
									for (CartInfo cart : cartList) {
										// Only each item's cuid is sent to the server. For two
										// selected items the list is their two cuids, in selection
										// order.
										idList.add(cart.getCuid());
									}
									deleteCart(idList);
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isMask = true;
								}
							}).show();
		} else {
			Toast.makeText(getActivity(), "请选择要删除的商品！", Toast.LENGTH_LONG)
					.show();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply body arrives as the "response" string in the message data and is parsed as
			// a JSON object.
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_CART_DELETE:
				// A reply without "success" counts as failure; a toast says so and the cart is left
				// as it is until the next unmasked focus gain.
				if(jo.getBooleanValue("success")){
					cartView.refreshData();
				}else{
					isMask = true;
					Toast.makeText(getActivity(), "删除失败！", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 从购物车中删除多个商品
	 * 
	 * @param idList
	 */
	private void deleteCart(List<String> idList) {
		JSONArray ja = new JSONArray();
		for (String id : idList) {
			ja.add(id);
		}
		
		
		// The endpoint path is appended to the value from MainApp.getAppCtx().
		String url = MainApp.getAppCtx() + "/CartAction/delCart.do";
		HttpReq req = new HttpReq(url);
		Map<String, String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath("delCart"));
		// The ids go as one JSON array string, so cuids "a" and "b" are sent as idList=["a","b"].
		params.put("idList", ja.toJSONString());
		req.setParams(params);
		// Caching is off so that each delete really reaches the server.
		req.setShouldCache(false);
		req.setWhat(WHAT_CART_DELETE);
		HttpUtils.get(getActivity(), req, handler);
	}
	
	/**
	 * 设置服务站
	 * @param station
	 */
	public void setStation(JSONObject station){
		// Wraps the raw JSON in a StationInfo before handing it to the cart view.
		StationInfo stationInfo = new StationInfo(station);
		cartView.setStation(stationInfo);
	}

	public boolean hideServiceItemWin() {
		return cartView.hideServiceItemWin();
	}
	
}
