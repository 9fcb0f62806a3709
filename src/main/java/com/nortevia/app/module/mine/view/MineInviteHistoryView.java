/*
 * Lists the users the current user has invited and shows a count of five per invited user.
 * refreshData() fetches the list from the server under the user's name, while
 * refreshData(JSONObject) takes data that is already loaded from the key "HISTORY". Both paths
 * fill the same private adapter, which shows a phone-bound or a not-bound marker on each row. An
 * empty-list placeholder is added next to the list when the view is built.
 */
package com.nortevia.app.module.mine.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.UserInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MineInviteHistoryView extends FrameLayout {
	/**
	 * Shows the entry count times five, e.g. 3 entries give "15".
	 */
	private TextView walletConut;
	private ListView historyList;
	/**
	 * Captured at construction; its user name is the request parameter.
	 */
	private UserInfo userInfo;
	private MyAdapter myAdapter;

	public MineInviteHistoryView(Context context) {
		super(context);
		initView();
	}

	public MineInviteHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.invite_history_view,
				this, true);
		walletConut = (TextView) findViewById(R.id.wallet_count);
		historyList = (ListView) findViewById(R.id.wallet_history);
		userInfo = MainApp.getUserInfo();
		myAdapter = new MyAdapter();

		// The empty view is added beside the list in the list's parent.
		ViewGroup listParent = (ViewGroup) historyList.getParent();
		// Passing the parent gives correct layout params, and attachToRoot false means the view is
		// added by hand on the next line; the ListView shows it while its adapter is null or
		// empty.
		LinearLayout emptyView = (LinearLayout) LayoutInflater.from(
				getContext()).inflate(R.layout.widget_list_emptyview, listParent, false);
		listParent.addView(emptyView);
		historyList.setEmptyView(emptyView);
	}

	public void refreshData() {
		refreshListData();
	}

	public void refreshData(com.alibaba.fastjson.JSONObject object) {
		// An empty object changes nothing. A non-empty one with zero entries sets the count to 0
		// but leaves the list visibility as it was, unlike the server path.
		if (!object.isEmpty()) {
			List<JSONObject> data = new ArrayList<JSONObject>();
			JSONArray array = object.getJSONArray("HISTORY");
			for (int i = 0; i < array.size(); i++) {
				JSONObject jObject = array.getJSONObject(i);
				data.add(jObject);
			}
			if (data.size() > 0) {
				historyList.setVisibility(View.VISIBLE);
				myAdapter.setData(data);
				historyList.setAdapter(myAdapter);
				walletConut.setText("" + data.size() * 5);
			} else {
				walletConut.setText("" + 0);
			}
		}
	}

	/**
	 * The URL is MainApp.getAppCtx() plus the path, sent as a GET with the user name.
	 */
	private void refreshListData() {
		String uri = MainApp.getAppCtx()
				+ "/UserAction/getInviteUsers.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("userName", userInfo.getUserName());
		HttpReq req = new HttpReq(uri, map);
		// The loading mask is shown before the request and removed first thing in the response
		// handler.
		MaskHelper.mask(getContext(), "正在为您加载邀请记录.....");
		HttpUtils.get(getContext(), req, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(getContext());
				// The raw reply arrives in the message bundle under "response"; its list key is
				// lowercase "history", unlike the "HISTORY" key used by refreshData(JSONObject).
				String rp = msg.getData().getString("response");
				JSONObject obj = JSON.parseObject(rp);
				List<JSONObject> data = new ArrayList<JSONObject>();
				// When success is false, data stays empty and the else branch hides the list and
				// shows 0.
				if (obj.getBooleanValue("success")) {
					JSONArray array = obj.getJSONArray("history");
					for (int i = 0; i < array.size(); i++) {
						JSONObject jObject = array.getJSONObject(i);
						data.add(jObject);
					}
				}
				if (data.size() > 0) {
					historyList.setVisibility(View.VISIBLE);
					myAdapter.setData(data);
					historyList.setAdapter(myAdapter);
					walletConut.setText("" + data.size() * 5);
				} else {
					historyList.setVisibility(View.GONE);
					walletConut.setText("" + 0);
				}
			}
		});
	}

	/**
	 * Keeps the list reference given to setData and redraws at once.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<JSONObject> datas;

		public void setData(List<JSONObject> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Before any setData the adapter reports zero rows, so getItem is never reached.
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

			JSONObject obj = (JSONObject) getItem(position);
			ItemHolder holder = null;
			// Each row inflates its layout only once and keeps its TextViews in the view tag, so a
			// recycled row skips the findViewById calls.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.invite_history_item, null);
				holder.userName = (TextView) convertView
						.findViewById(R.id.mine_invite_history_user_name);
				holder.wallet = (TextView) convertView
						.findViewById(R.id.wallet_money);
				// Both markers start hidden; the binding below sets both again for every non-null
				// item, so a recycled row does not keep its old state.
				holder.wallet.setVisibility(View.GONE);

				holder.notphone = (TextView) convertView
						.findViewById(R.id.notphone);
				holder.notphone.setVisibility(View.GONE);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			if (obj != null) {
				holder.userName.setText(obj.getString("USER_NAME"));
				// A non-blank MOBILE_PHONE shows the wallet marker; a blank or missing one shows
				// the not-bound marker instead.
				if (StringUtils.isNotBlank(obj.getString("MOBILE_PHONE"))) {
					holder.wallet.setVisibility(View.VISIBLE);
					holder.notphone.setVisibility(View.GONE);
				} else {
					holder.wallet.setVisibility(View.GONE);
					holder.notphone.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	}

	private class ItemHolder {
		private TextView userName;
		private TextView wallet;
		private TextView notphone;
	}
}
