/*
 * Builds a two-pane self-service maintenance screen: a category list on the left and a swappable
 * content area on the right. refreshData fetches the current city's maintenance groups over HTTP,
 * and the handler passes the parsed reply to setDatas. setDatas puts two fixed entries (ids -1 and
 * -2) ahead of the fetched groups and opens the mileage view. Tapping a list entry swaps in the
 * mileage, package or item view; each is created once and then reused. Check changes in the item
 * view go through onDataChangeListener, which rebuilds the selection, total price and per-entry
 * counts, and shows the bottom bar whose label opens a popup of selected services and whose button
 * opens the goods activity.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.activity.ShopSelfHelpGoodsAct;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.popupwin.MyPopupWin;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelfHelpView extends FrameLayout implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Request code for the initial fetch, so the handler routes that reply to setDatas.
	 */
	private final static int WHAT_INIT = 1;

	/**
	 * Passed to OperationLogMgr.getModelPath to build the "emm" request parameter.
	 */
	private final String moduleName = "SelfHelpView";

	/**
	 * Both constructors inflate the layout and then call refreshData, so creating the view starts
	 * a network request at once. The context must be an Activity, because refreshData and
	 * toGoodsAct cast it to one.
	 */
	public SelfHelpView(Context context) {
		super(context);
		initView();
	}

	public SelfHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Holds one of the three child views at a time; each show method empties it before adding its
	 * own view.
	 */
	private FrameLayout contentView;

	private ListView listView;

	private RelativeLayout bbarLayout;

	private LinearLayout bbarLabelLayout;

	private FontAwesomeText expanderView;

	private TextView priceView;

	private Button okBtn;

	/**
	 * The three child views below are created on first use and then cached, so their state, such
	 * as checked items, survives switching between them.
	 */
	private SelfHelpItemView itemView;

	private SelfHelpMileageView mileageView;

	private SelfHelpPkgView pkgView;

	private MyAdapter myAdapter;

	/**
	 * The adapter must be attached before refreshData runs, because the reply is fed into
	 * myAdapter.
	 */
	private void initView() {
		LayoutInflater.from(getContext())
				.inflate(R.layout.shop_selfhelp_view, this, true);

		contentView = (FrameLayout) findViewById(R.id.shop_selfhelp_view_content);

		listView = (ListView) findViewById(R.id.shop_selfhelp_view_list);
		listView.setOnItemClickListener(this);
		myAdapter = new MyAdapter();
		listView.setAdapter(myAdapter);

		bbarLayout = (RelativeLayout) findViewById(R.id.shop_selfhelp_view_bbar);
		bbarLabelLayout = (LinearLayout) findViewById(R.id.shop_selfhelp_view_bbar_label);
		bbarLabelLayout.setOnClickListener(onBbarLabelClick);
		expanderView = (FontAwesomeText) findViewById(R.id.shop_selfhelp_view_bbar_label_expander);
		priceView = (TextView) findViewById(R.id.shop_selfhelp_view_bbar_label_price);
		okBtn = (Button) findViewById(R.id.shop_selfhelp_view_bbar_btn);
		okBtn.setOnClickListener(this);

		refreshData();
	}

	/**
	 * Created as a field on the UI thread, so replies are handled there. The "response" string is
	 * parsed before the switch, and any what other than WHAT_INIT is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);

			switch (msg.what) {
			case WHAT_INIT:
				setDatas(jo);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The groups parsed from the reply's "result"; the item view receives this list only when it
	 * is first created.
	 */
	private List<JSONObject> itemArr;

	/**
	 * Without a last known location, shows a toast and finishes the hosting activity instead of
	 * sending a request. Otherwise it sends a GET to the app context plus the action path, with
	 * the city name and "emm" as parameters and a loading mask shown, and the reply arrives at
	 * handler tagged WHAT_INIT.
	 */
	public void refreshData() {
		LocationInfo city = MainApp.getLastLocationInfo();
		if (city != null) {
			String url = new StringBuilder()
					.append(MainApp.getAppCtx())
					.append("/SelfHelpAction/findMaintainItem.do")
					.toString();
			HttpReq req = new HttpReq(url);
			Map<String, String> params = new HashMap<String, String>();
			params.put("city", city.getCityName());
			params.put("emm", OperationLogMgr.getModelPath(moduleName));
			req.setParams(params);
			req.setWhat(WHAT_INIT);
			req.setShowMask(true);
			HttpUtils.get(getContext(), req, handler);
		} else {
			Toast.makeText(getContext(), "无法获得当前城市的保养项目，请确认当前定位是否开启!",
					Toast.LENGTH_SHORT).show();
			((Activity) getContext()).finish();
		}
	}

	/**
	 * When "success" is false, only a toast is shown and the list keeps its previous data. The
	 * fixed entries take positions 0 and 1, so fetched groups start at position 2; for example,
	 * three groups give five rows.
	 */
	public void setDatas(JSONObject jo) {
		if (jo.getBooleanValue("success")) {
			itemArr = JSONArray.parseArray(jo.getString("result"), JSONObject.class);

			List<JSONObject> datas = new ArrayList<JSONObject>();
			JSONObject obj1 = new JSONObject();
			obj1.put("id", "-1");
			obj1.put("name", "自助保养");
			datas.add(obj1);
			JSONObject obj2 = new JSONObject();
			obj2.put("id", "-2");
			obj2.put("name", "保养套餐");
			datas.add(obj2);
			datas.addAll(itemArr);

			myAdapter.setDatas(datas);

			showMileageView();
		} else {
			Toast.makeText(getContext(), "获取数据失败！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Ids -1 and -2 are the fixed entries; any other id is a fetched group, which opens the item
	 * view at that group. The highlight moves after the content has been switched.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
		int itemId = obj.getIntValue("id");
		if (itemId == -1) {
			showMileageView();
		} else if (itemId == -2) {
			showPkgView();
		} else {
			showItemView(obj);
		}

		myAdapter.select(position);
	}

	/**
	 * Hides the bottom bar, because a mileage choice goes straight to the goods activity and has
	 * no selection to confirm.
	 */
	private void showMileageView() {
		contentView.removeAllViews();
		if (mileageView == null) {
			mileageView = new SelfHelpMileageView(getContext());
			mileageView.setOnMileageClickListener(onMileageClickListener);
		}
		contentView.addView(mileageView);
		bbarLayout.setVisibility(View.GONE);
	}

	private void showPkgView() {
		contentView.removeAllViews();
		if (pkgView == null) {
			pkgView = new SelfHelpPkgView(getContext());
			pkgView.setOnPkgClickListener(onPkgClickListener);
		}
		contentView.addView(pkgView);
		bbarLayout.setVisibility(View.GONE);
	}

	/**
	 * The bar is shown again here only if items are already checked. It is not hidden here; the
	 * other two show methods hide it.
	 */
	private void showItemView(JSONObject item) {
		contentView.removeAllViews();

		if (itemView == null) {
			itemView = new SelfHelpItemView(getContext());
			itemView.setOnScrollListener(onScrollListener);
			itemView.setOnDataChangeListener(onDataChangeListener);
			itemView.setDatas(itemArr);
		}
		// Scrolls the item view to the group whose name matches the tapped entry.
		itemView.selectParent(item.getString("name"));
		contentView.addView(itemView);

		if (selCount > 0) {
			bbarLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * seled starts at 0, the first fixed entry, which matches the mileage view that setDatas
	 * opens.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<JSONObject> datas;
		private int seled = 0;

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
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.shop_selfhelp_view_list_item, null);
				convertView.setTag(holder);

				holder.textView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_view_list_item_text);
				holder.recommendView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_view_list_item_recommend);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			JSONObject obj = (JSONObject) getItem(position);
			int id = obj.getIntValue("id");
			String name = obj.getString("name");

			holder.textView.setText(name);

			// Negative ids mark the fixed entries, drawn at 18sp; fetched groups use 16sp.
			if (id < 0) {
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			} else {
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}

			// The selected row gets a white background and theme font colour; all other rows get a
			// light grey background and grey text.
			if (position == seled) {
				holder.textView.setTextColor(getResources().getColor(
						R.color.theme_font));
				convertView.setBackgroundColor(0xFFFFFFFF);
			} else {
				holder.textView.setTextColor(getResources().getColor(
						R.color.theme_font_gray));
				convertView.setBackgroundColor(0xFFF8F8F8);
			}

			// checkCount is written into the row objects by onDataChangeListener; the badge shows
			// only when it is positive.
			int checkCount = obj.getIntValue("checkCount");
			if (obj.getIntValue("checkCount") > 0) {
				holder.recommendView.setVisibility(View.VISIBLE);
				holder.recommendView.setText(checkCount + "");
			} else {
				holder.recommendView.setVisibility(View.GONE);
			}

			return convertView;
		}

		public void setDatas(List<JSONObject> datas) {
			this.datas = datas;

			notifyDataSetChanged();
		}

		/**
		 * Redraws only when the position actually changes, which avoids redundant refreshes during
		 * scroll callbacks.
		 */
		public void select(int position) {
			if (seled != position) {
				seled = position;

				notifyDataSetChanged();
			}
		}

	}

	private class ItemHolder {
		private TextView textView;
		private TextView recommendView;
	}

	/**
	 * Both callbacks below expect an Integer in args[0].
	 */
	private ICallback onMileageClickListener = new ICallback() {

		@Override
		public void onCallback(Object... args) {
			int mileage = (Integer) args[0];
			toGoodsActByMileage(mileage);
		}
	};

	private ICallback onPkgClickListener = new ICallback() {

		@Override
		public void onCallback(Object... args) {
			int pkg = (Integer) args[0];
			toGoodsActByPkg(pkg);
		}
	};

	/**
	 * "pkg", "mileage" and "itemIdList" are the three bundle keys used to open the goods activity.
	 */
	private void toGoodsActByPkg(int pkg) {
		Bundle bundle = new Bundle();
		bundle.putInt("pkg", pkg);
		toGoodsAct(bundle);
	}

	private void toGoodsActByMileage(int mileage) {
		Bundle bundle = new Bundle();
		bundle.putInt("mileage", mileage);
		toGoodsAct(bundle);
	}

	private void toGoodsAct(Bundle bundle) {
		ActivityHelper.toAct((Activity) getContext(),
				ShopSelfHelpGoodsAct.class, bundle);
	}

	/**
	 * selList holds every checked child, including repeats across groups. selServiceList holds one
	 * entry per serviceItemId for the popup. selCount is the sum of per-group counts, and selPrice
	 * is the sum of the deduplicated prices.
	 */
	private List<JSONObject> selList;
	private List<JSONObject> selServiceList;
	private int selCount = 0;
	private float selPrice = 0;

	/**
	 * args[0] is the item view's group list, where each group may carry an "items" array. All
	 * state is rebuilt from scratch on each call. For example, if service 7 (50) is checked in
	 * groups A and B, and service 9 (30) is checked in A, then selPrice is 80, selServiceList has
	 * 2 entries, selList has 3, and the counts are A=2 and B=1, giving selCount 3.
	 */
	private ICallback onDataChangeListener = new ICallback() {

		@Override
		public void onCallback(Object... args) {
			@SuppressWarnings("unchecked")
			List<JSONObject> datas = (List<JSONObject>) args[0];

			Map<String, Integer> countMap = new HashMap<String, Integer>();

			selPrice = 0f;
			selList = new ArrayList<JSONObject>();
			selServiceList = new ArrayList<JSONObject>();

			if (datas != null) {
				Set<Integer> existsSelSet = new HashSet<Integer>();
				for (int i = 0; i < datas.size(); i++) {
					JSONObject group = datas.get(i);
					String groupName = group.getString("name");
					int checkCount = 0;
					if (group.containsKey("items")) {
						JSONArray children = group.getJSONArray("items");

						for (int j = 0; children != null && j < children.size(); j++) {
							JSONObject child = children.getJSONObject(j);
							boolean isChecked = child
									.getBooleanValue("isChecked");
							int serviceItemId = child
									.getIntValue("serviceItemId");
							if (isChecked) {
								// the same service item may appear in several groups; count its price once
								if (!existsSelSet.contains(serviceItemId)) {
									existsSelSet.add(serviceItemId);
									float price = child.getFloatValue("price");
									selPrice += price;
									JSONObject sel = new JSONObject();
									sel.put("id", serviceItemId);
									sel.put("name",
											child.getString("serviceItemName"));
									sel.put("price", price);
									selServiceList.add(sel);
								}
								selList.add(child);
								checkCount++;
							}
						}
					}
					// Counts are keyed by group name, so a later group with the same name
					// overwrites an earlier one.
					countMap.put(groupName, checkCount);
				}
			}

			// Always two decimals, e.g. 80 is shown as "80.00".
			DecimalFormat df = new DecimalFormat("0.00");
			priceView.setText(df.format(selPrice));

			int count = myAdapter.getCount();

			// Counts are matched to list rows by name; rows with no matching group, such as the
			// fixed entries, get 0.
			selCount = 0;
			for (int i = 0; i < count; i++) {
				JSONObject data = (JSONObject) myAdapter.getItem(i);
				String name = data.getString("name");
				Integer checkCount = countMap.get(name);
				checkCount = checkCount == null ? 0 : checkCount;
				data.put("checkCount", checkCount);
				selCount += checkCount;
			}
			myAdapter.notifyDataSetChanged();

			if (selCount > 0) {
				bbarLayout.setVisibility(View.VISIBLE);
			} else {
				bbarLayout.setVisibility(View.GONE);
			}
		}
	};

	// keeps the selected list entry within the groups currently visible in the item view
	private ICallback onScrollListener = new ICallback() {

		// args hold the names of the first and last groups visible in the item view. A name that
		// is not found leaves its bound at the current selection, so nothing moves. For example,
		// with row 2 selected and rows 4 to 6 visible, the selection moves to 4. With row 5
		// selected and rows 2 to 3 visible, it moves to 3. A selection already inside the range
		// stays.
		@Override
		public void onCallback(Object... args) {
			String first = (String) args[0];
			String last = (String) args[1];

			int position = myAdapter.seled;
			int firstPos = position, lastPos = position;
			int count = myAdapter.getCount();
			for (int i = 0; i < count; i++) {
				JSONObject data = (JSONObject) myAdapter.getItem(i);
				String name = data.getString("name");
				if (first.equals(name)) {
					firstPos = i;
				}

				if (last.equals(name)) {
					lastPos = i;
				}
			}

			if (firstPos > position) {
				position = firstPos;
			} else if (lastPos < position) {
				position = lastPos;
			}

			myAdapter.select(position);
		}
	};

	/**
	 * Created on the first tap on the bar label and reused afterwards.
	 */
	public MyPopupWin selItemWin;

	private OnClickListener onBbarLabelClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showSelItemWin();
		}
	};

	/**
	 * True while the popup is hidden. It is kept in step with the expander icon by every path that
	 * opens or closes the popup.
	 */
	public boolean dismiss = true;

	/**
	 * Each call toggles the popup. Its content is refreshed from selServiceList every time, even
	 * when the call closes it. The split callback inside the popup also closes it and resets the
	 * flag and icon.
	 */
	private void showSelItemWin() {
		ServiceItemWinView contentView;
		if (selItemWin == null) {
			selItemWin = new MyPopupWin(getContext());

			contentView = new ServiceItemWinView(getContext());
			contentView.setOnSplitClickListener(new ICallback() {

				@Override
				public void onCallback(Object... args) {
					selItemWin.dismiss();
					expanderView.setIcon("fa-angle-double-up");
					dismiss = true;
				}
			});

			selItemWin.setContentView(contentView);
			selItemWin.setFocusable(false);
		} else {
			contentView = (ServiceItemWinView) selItemWin.getContentView();
		}

		contentView.setDatas(selServiceList);

		if (dismiss) {
			selItemWin.showFullUpAnchor(bbarLayout, -1);
			expanderView.setIcon("fa-angle-double-down");
			dismiss = false;
		} else {
			selItemWin.dismiss();
			expanderView.setIcon("fa-angle-double-up");
			dismiss = true;
		}
	}

	/**
	 * Returns true only when it closed a popup that was open, so a caller can tell whether
	 * anything was dismissed.
	 */
	public boolean setSelItemWinDismiss() {
		if (selItemWin != null && !dismiss) {
			selItemWin.dismiss();
			dismiss = true;
			expanderView.setIcon("fa-angle-double-up");
			return true;
		}
		return false;
	}

	/**
	 * Only okBtn is handled. It sends the "id" of every checked child in selList, so a service
	 * checked in two groups is sent twice.
	 */
	@Override
	public void onClick(View v) {
		if (v == okBtn) {
			ArrayList<Integer> itemIdList = new ArrayList<Integer>();
			for (JSONObject object : selList) {
				itemIdList.add(object.getIntValue("id"));
			}
			toGoodsActByItem(itemIdList);
			return;
		}
	}

	private void toGoodsActByItem(ArrayList<Integer> itemIdList) {
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("itemIdList", itemIdList);
		toGoodsAct(bundle);
	}

}
