/*
 * Shows a shopping cart as an expandable list: each group is one car with its cart lines, and each
 * child is one goods line with a check box, quantity buttons and, under a group's last line, a
 * station selector. The adapter hides cars whose cart list is null or empty, so list positions are
 * mapped back to the data by a counting scan. The check handlers keep checks inside one group at a
 * time: ticking anything in a group clears every other group. Quantity and station edits change
 * the in-memory models first, then post them to the server, and a shared handler shows a toast
 * only when the reply reports failure.
 */
package com.nortevia.app.module.mine.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.view.ExpandableListViewInScroll;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.nortevia.app.module.mine.pojo.CartInfo;
import com.nortevia.app.module.mine.pojo.CartItem;
import com.nortevia.app.module.shop.activity.GoodsDetailAct;
import com.nortevia.app.module.station.pojo.StationInfo;
import com.nortevia.app.module.station.view.StationSelectorView;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 购物车列表
 */
public class MineCartListView extends ExpandableListViewInScroll {

	/**
	 * 数量改变
	 */
	private static final int WHAT_SET_CART_NUMBER = 1;

	/**
	 * 服务站改变
	 */
	private static final int WHAT_SET_CART_STATION = 2;

	/**
	 * 分组视图
	 */
	private class GroupHolder {
		/**
		 * Rewritten on every bind because recycled rows move between groups; onGroupCheckClick
		 * reads it to find the group this row now shows.
		 */
		private int groupPosition;

		private View checkLayout;

		private CheckBox checkView;

		private TextView nameView;
	}

	/**
	 * 子项视图
	 */
	private class ChildHolder {
		/**
		 * Both positions are rewritten on every bind, so the shared listeners, which reach this
		 * holder through a view tag, act on the row's current data.
		 */
		private int groupPosition;

		private int childPosition;

		private View checkLayout;

		private CheckBox checkView;

		private NetworkImageView imageView;

		private TextView titleView;

		private ImageView minusView;

		private EditText numView;

		private ImageView plusView;

		private TextView priceView;

		private StationSelectorView stationView;
	}

	/**
	 * 适配器
	 */
	private class MyAdapter extends BaseExpandableListAdapter {

		/**
		 * The list given to setDatas. It may hold cars with no cart lines, which the adapter
		 * hides, so an adapter position can differ from an index in this list.
		 */
		private List<CartItem> datas;

		/**
		 * Counts only groups with at least one line, so for data [A with 2 lines, B empty, C with
		 * 1 line] position 1 returns C. Returns null when the position is past the last visible
		 * group.
		 */
		private CartItem groupAt(int groupPosition) {
			int n = -1;
			for (CartItem group : datas) {
				List<CartInfo> children = group.getCartList();
				if (children != null && !children.isEmpty() && ++n == groupPosition) {
					return group;
				}
			}
			return null;
		}

		@Override
		public int getGroupCount() {
			// Applies the same non-empty filter as groupAt, so the two agree on positions; returns
			// 0 before any data is set.
			int num = 0;
			if (datas != null) {
				for (CartItem group : datas) {
					List<CartInfo> children = group.getCartList();
					if (children != null && !children.isEmpty()) {
						num++;
					}
				}
			}
			return num;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			CartItem group = groupAt(groupPosition);
			return group.getCartList() == null ? 0 : group.getCartList().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupAt(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupAt(groupPosition).getCartList().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Packs both positions into one id: group 2, child 5 gives 2005.
			return groupPosition * 1000 + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			// Inflates and wires listeners only for a new row; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.mine_cart_list_group_item, null);
				convertView.setTag(holder);
				holder.checkLayout = convertView.findViewById(R.id.mine_cart_list_group_item_checklayout);
				// The click area carries the holder so the shared onGroupCheckClick can read the
				// row's current group position.
				holder.checkLayout.setTag(holder);
				holder.checkLayout.setOnClickListener(onGroupCheckClick);
				holder.checkView = (CheckBox) convertView.findViewById(R.id.mine_cart_list_group_item_checkview);
				holder.nameView = (TextView) convertView.findViewById(R.id.mine_cart_list_group_item_name);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			// Set after the inflate branch so a recycled row points at the group it now shows.
			holder.groupPosition = groupPosition;
			// The group check box reflects the flag kept by selectGroup and the check listeners,
			// and the car name labels the group.
			CartItem group = (CartItem) getGroup(groupPosition);
			holder.checkView.setChecked(group.isChecked());
			holder.nameView.setText(group.getCar().getCarName());
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder holder = null;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.mine_cart_list_child_item, null);
				// The holder is stored on the row and on each clickable inner view, so each shared
				// listener recovers positions from the view it receives.
				convertView.setTag(holder);
				// swallow clicks on the row itself
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
				holder.checkLayout = convertView.findViewById(R.id.mine_cart_list_child_item_checklayout);
				holder.checkLayout.setTag(holder);
				holder.checkLayout.setOnClickListener(onChildCheckClick);
				holder.checkView = (CheckBox) convertView.findViewById(R.id.mine_cart_list_child_item_checkview);
				holder.imageView = (NetworkImageView) convertView.findViewById(R.id.mine_cart_list_child_item_img);
				holder.imageView.setDefaultImageResId(R.drawable.ico_no_picture);
				holder.imageView.setErrorImageResId(R.drawable.ico_err_picture);
				// On screens narrower than 350 dip the image becomes a 60 dip square; otherwise
				// the layout's own size is kept.
				if (DisplayUtils.getSizeDip(getContext())[0] < 350) {
					holder.imageView.getLayoutParams().width = DisplayUtils.dip2px(getContext(), 60);
					holder.imageView.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 60);
				}
				holder.titleView = (TextView) convertView.findViewById(R.id.mine_cart_list_child_item_title);
				holder.titleView.setTag(holder);
				holder.titleView.setOnClickListener(onTitleClick);
				holder.minusView = (ImageView) convertView.findViewById(R.id.mine_cart_list_child_item_num_minus);
				holder.minusView.setTag(holder);
				holder.minusView.setOnClickListener(onMinusBtnClick);
				holder.numView = (EditText) convertView.findViewById(R.id.mine_cart_list_child_item_num);
				holder.plusView = (ImageView) convertView.findViewById(R.id.mine_cart_list_child_item_num_plus);
				holder.plusView.setTag(holder);
				holder.plusView.setOnClickListener(onPlusBtnClick);
				holder.priceView = (TextView) convertView.findViewById(R.id.mine_cart_list_child_item_price);
				holder.stationView = (StationSelectorView) convertView
						.findViewById(R.id.mine_cart_list_child_item_station);
				holder.stationView.setTag(holder);
				// The selector reports user station changes, picker openings, station check
				// changes and popup openings to the listeners of this view.
				holder.stationView.setOnStationChangeListener(onStationChangeListener);
				holder.stationView.setOnStationSelectListener(onStationSelectListener);
				holder.stationView.setOnStationCheckChangeListener(onStationCheckChangeListener);
				holder.stationView.setOnServiceItemWinShowListener(onServiceItemWinShowListener);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			holder.groupPosition = groupPosition;
			holder.childPosition = childPosition;

			// Data is fetched through groupAt again, so hidden empty groups are skipped here as
			// well.
			CartItem group = (CartItem) myAdapter.getGroup(holder.groupPosition);
			CartInfo child = (CartInfo) myAdapter.getChild(holder.groupPosition, holder.childPosition);
			GoodsInfo goods = child.getGoods();
			holder.checkView.setChecked(child.isChecked());
			String imageSrc = StringUtils.trimToEmpty(goods.getImage());
			if (!imageSrc.startsWith("http://") && !imageSrc.startsWith("https://")) {
				imageSrc = MainApp.getImageServerCtx() + "/" + imageSrc;
			}
			holder.imageView.setImageUrl(imageSrc, ImageUtils.getInstance(getContext()).getImageLoader());
			holder.titleView.setText(goods.getName());
			// Prices always show two decimals, so 12.5 is shown as 12.50.
			DecimalFormat df = new DecimalFormat("0.00");
			holder.priceView.setText(df.format(goods.getPrice()));
			// The shown count never drops below 1, and the minus button is disabled at 1 so it
			// only works on larger counts.
			if (child.getNum() > 1) {
				holder.numView.setText(child.getNum() + "");
				holder.minusView.setEnabled(true);
			} else {
				holder.numView.setText("1");
				holder.minusView.setEnabled(false);
			}

			// Showing the cart's station is no change by the user: a reload that answered before a save
			// must not send its older station back to the server.
			holder.stationView.setOnStationChangeListener(null);
			holder.stationView.setStation(group.getStation());
			holder.stationView.setOnStationChangeListener(onStationChangeListener);
			// Every selector gets the same anchor for its service item popup; it stays null until
			// setServiceItemViewAnchor is called.
			holder.stationView.setWinAnchor(serviceItemViewAnchor);
			// The station check box can be ticked only when the group has a station; without one
			// it is forced off.
			if (group.getStation() != null) {
				holder.stationView.setChecked(group.isCheckedStation());
			} else {
				holder.stationView.setChecked(false);
			}

			// the station selector is shown only under the last child of a group
			if (childPosition == getChildrenCount(groupPosition) - 1) {
				// Builds one price entry for each distinct positive service item id among the
				// group's lines; a line with id 0 or an id already seen adds nothing.
				List<JSONObject> itemList = new ArrayList<JSONObject>();
				Set<Integer> existsItemSet = new HashSet<Integer>();
				List<CartInfo> cartList = group.getCartList();
				for (CartInfo cart : cartList) {
					GoodsInfo goodsInfo = cart.getGoods();
					int itemId = goodsInfo.getServiceItemId();
					if (itemId > 0 && !existsItemSet.contains(itemId)) {
						existsItemSet.add(itemId);
						JSONObject item = new JSONObject();
						item.put("id", goodsInfo.getServiceItemId());
						item.put("name", goodsInfo.getServiceItemName());
						item.put("price", goodsInfo.getServiceItemCost());
						// For a unit-priced item the count is 1, unless its maximum is tied to
						// cylinder_count; then it is the line quantity capped at the car's
						// cylinder count, so 6 units on a 4 cylinder car give 4 and 3 units give
						// 3. Items not priced per unit carry no num field.
						if (goodsInfo.isUnitPrice()) {
							int serviceNum = 1;
							if ("cylinder_count".equals(goodsInfo.getMaxNumCode())) {
								int cylinderCount = group.getCar().getCylinderCount();
								if (cart.getNum() > cylinderCount) {
									serviceNum = cylinderCount;
								} else {
									serviceNum = cart.getNum();
								}
							}
							item.put("num", serviceNum);
						}
						itemList.add(item);
					}
				}
				holder.stationView.setItemPrice(itemList);
				holder.stationView.setVisibility(View.VISIBLE);
				// Holds the selector of whichever last child was bound most recently, so with
				// several groups it follows scrolling and rebinding.
				shopStationSelector = holder.stationView;
			} else {
				// A recycled row may have been a last child before, so hiding has to be explicit.
				holder.stationView.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void setDatas(List<CartItem> datas) {
			// Notifies before expanding so getGroupCount counts the new list; every visible group
			// is then expanded.
			this.datas = datas;
			this.notifyDataSetChanged();
			for (int i = 0; i < myAdapter.getGroupCount(); i++) {
				expandGroup(i);
			}
		}

	}

	private MyAdapter myAdapter;

	/**
	 * Set in getChildView to the selector of the most recently bound last child.
	 */
	private StationSelectorView shopStationSelector;

	/**
	 * The selector the user last opened a station picker or service item popup on; setStation,
	 * setServiceItem and hideServiceItemWin act on it and do nothing while it is null.
	 */
	private StationSelectorView focusStationSelector;

	public StationSelectorView getShopStationSelector() {
		return shopStationSelector;
	}

	public StationSelectorView getFocusStationSelector() {
		return focusStationSelector;
	}

	/**
	 * Anchor view handed to every selector for placing its service item popup.
	 */
	private View serviceItemViewAnchor;

	public MineCartListView(Context context) {
		super(context);
		initView();
	}

	public MineCartListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		myAdapter = new MyAdapter();
		setAdapter(myAdapter);

		// Returning true consumes group clicks, so groups expanded in setDatas cannot be collapsed
		// by tapping.
		setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}

		});

		// Child clicks are consumed as well; rows respond only through the listeners set on their
		// inner views.
		setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return true;
			}

		});
	}

	/**
	 * Returns the adapter's list as given, including cars whose cart lists are empty.
	 */
	public List<CartItem> getDatas() {
		return myAdapter.datas;
	}

	public void setDatas(List<CartItem> datas) {
		myAdapter.setDatas(datas);
	}

	/**
	 * Toggles the given group and all its lines together and unchecks every other visible group
	 * with its lines. Groups are compared by reference, so the argument must be an object from the
	 * current data list.
	 */
	public void selectGroup(CartItem group) {
		boolean toggleFlag = true;
		if (group.isChecked()) {
			toggleFlag = false;
		}
		int groupCount = myAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			CartItem item = (CartItem) myAdapter.getGroup(i);
			if (item == group) {
				item.setChecked(toggleFlag);
				List<CartInfo> children = group.getCartList();
				if (children != null) {
					for (CartInfo child : children) {
						child.setChecked(toggleFlag);
					}
				}
			} else {
				item.setChecked(false);
				for (int j = 0; item.getCartList() != null && j < item.getCartList().size(); j++) {
					CartInfo info = item.getCartList().get(j);
					info.setChecked(false);
				}
			}
		}

		// The station check follows the toggle only when the group has a station; without one it
		// is cleared.
		if (group.getStation() != null) {
			group.setCheckedStation(toggleFlag);
		} else {
			group.setCheckedStation(false);
		}

		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Applies a station chosen outside the list to the selector that last asked for one, then
	 * copies the selector's resulting StationInfo into its group and saves it for every line of
	 * that car.
	 */
	public void setStation(StationInfo stationInfo) {
		if (focusStationSelector != null) {
			ChildHolder holder = (ChildHolder) focusStationSelector.getTag();
			if (holder != null) {
				focusStationSelector.setStation(stationInfo);
				CartItem group = (CartItem) myAdapter.getGroup(holder.groupPosition);
				group.setStation(focusStationSelector.getStationInfo());
				setCartStation(group.getCar().getCuid(), group);
				myAdapter.notifyDataSetChanged();
			}
		}
	}

	public void setServiceItemViewAnchor(View serviceItemViewAnchor) {
		this.serviceItemViewAnchor = serviceItemViewAnchor;
	}

	/**
	 * Replaces the service item prices on the focused selector; getChildView rebuilds that list
	 * the next time the group's last child is bound.
	 */
	public void setServiceItem(List<JSONObject> serviceItemList) {
		if (focusStationSelector != null) {
			focusStationSelector.setItemPrice(serviceItemList);
		}
	}

	/**
	 * Returns true only when a focused selector exists and reports that it closed its popup.
	 */
	public boolean hideServiceItemWin() {
		boolean flag = false;
		if (focusStationSelector != null) {
			flag = focusStationSelector.hideServiceItemWin();
		}
		return flag;
	}

	private OnClickListener onGroupCheckClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			GroupHolder holder = (GroupHolder) v.getTag();
			CartItem group = (CartItem) myAdapter.getGroup(holder.groupPosition);
			selectGroup(group);
		}
	};

	/**
	 * Clears every other group first, so checks stay inside one group, then toggles the tapped
	 * line. The group ends checked only when every line is checked and, if the group has a
	 * station, the station check is on too.
	 */
	private OnClickListener onChildCheckClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ChildHolder holder = (ChildHolder) v.getTag();
			CartItem group = (CartItem) myAdapter.getGroup(holder.groupPosition);
			CartInfo child = (CartInfo) myAdapter.getChild(holder.groupPosition, holder.childPosition);

			int groupCount = myAdapter.getGroupCount();
			for (int j = 0; j < groupCount; j++) {
				CartItem item = (CartItem) myAdapter.getGroup(j);
				if (item != group) {
					item.setChecked(false);
					for (int k = 0; item.getCartList() != null && k < item.getCartList().size(); k++) {
						CartInfo info = item.getCartList().get(k);
						if (info.isChecked()) {
							info.setChecked(false);
						}
					}
					item.setCheckedStation(false);
				}
			}

			boolean toggleFlag = true;
			if (child.isChecked()) {
				toggleFlag = false;
			}
			child.setChecked(toggleFlag);

			boolean isAllChecked = true;
			List<CartInfo> children = group.getCartList();
			for (CartInfo cart : children) {
				if (!cart.isChecked()) {
					isAllChecked = false;
					break;
				}
			}

			if (group.getStation() != null && !group.isCheckedStation()) {
				isAllChecked = false;
			}
			group.setChecked(isAllChecked);
			myAdapter.notifyDataSetChanged();
		}
	};

	private OnClickListener onTitleClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ChildHolder holder = (ChildHolder) v.getTag();
			CartInfo child = (CartInfo) myAdapter.getChild(holder.groupPosition, holder.childPosition);
			// The goods id is stored as a string and parsed here. Only a positive id opens the
			// detail screen, which receives JSON under the key data with cuid set to the goods id;
			// the view's context has to be an Activity for the cast.
			int goodsId = Integer.parseInt(child.getGoods().getGoodsId());
			if (goodsId > 0) {
				JSONObject datas = new JSONObject();
				datas.put("cuid", goodsId);
				datas.put("hideCar", false);
				String data = datas.toJSONString();
				Bundle bundle = new Bundle();
				bundle.putString("data", data);
				ActivityHelper.toAct((Activity) getContext(), GoodsDetailAct.class, bundle);
			}
		}
	};

	private OnClickListener onMinusBtnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ChildHolder holder = (ChildHolder) v.getTag();
			CartItem group = (CartItem) myAdapter.getGroup(holder.groupPosition);
			CartInfo child = (CartInfo) myAdapter.getChild(holder.groupPosition, holder.childPosition);
			// A quantity never drops below 1: at 1 the click changes nothing and sends no request,
			// but the log entry is still written.
			if(child.getNum() > 1) {
				child.setNum(child.getNum() - 1);
				setCartNumber(group.getCar().getCuid(), child);
				myAdapter.notifyDataSetChanged();
			}
			
			OperationLogMgr.getInstance().logClientInfo("changecartnum");
		}
	};

	private OnClickListener onPlusBtnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ChildHolder holder = (ChildHolder) v.getTag();
			CartItem group = (CartItem) myAdapter.getGroup(holder.groupPosition);
			CartInfo child = (CartInfo) myAdapter.getChild(holder.groupPosition, holder.childPosition);
			// The count rises by one with no local upper bound; the server reply decides whether a
			// failure toast appears.
			int num = child.getNum();
			child.setNum(num + 1);
			setCartNumber(group.getCar().getCuid(), child);
			myAdapter.notifyDataSetChanged();
			
			OperationLogMgr.getInstance().logClientInfo("changecartnum");
		}
	};

	/**
	 * Opening a station picker makes that selector the focus for later setStation, setServiceItem
	 * and hideServiceItemWin calls.
	 */
	private ICallback onStationSelectListener = new ICallback() {

		@Override
		public void onCallback(Object... args) {
			StationSelectorView view = (StationSelectorView) args[0];
			focusStationSelector = view;
		}
	};

	/**
	 * Opening the service item popup moves the focus the same way.
	 */
	private ICallback onServiceItemWinShowListener = new ICallback() {

		@Override
		public void onCallback(Object... args) {
			StationSelectorView view = (StationSelectorView) args[0];
			focusStationSelector = view;
		}
	};

	private ICallback onStationChangeListener = new ICallback() {

		@Override
		public void onCallback(Object... args) {
			// Fired for a user change of station, as getChildView detaches it while showing the
			// stored station. The group stores the new station, which is then saved for every line
			// of that car.
			StationSelectorView view = (StationSelectorView) args[0];
			StationInfo stationInfo = (StationInfo) args[1];
			ChildHolder holder = (ChildHolder) view.getTag();
			CartItem group = (CartItem) myAdapter.getGroup(holder.groupPosition);
			group.setStation(stationInfo);
			setCartStation(group.getCar().getCuid(), group);
			myAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Does for the station check box what onChildCheckClick does for a line: other groups are
	 * cleared, the station check is stored, and the group is checked only when the station is on
	 * and every line is checked.
	 */
	private ICallback onStationCheckChangeListener = new ICallback() {

		@Override
		public void onCallback(Object... args) {
			StationSelectorView view = (StationSelectorView) args[0];
			boolean isChecked = (Boolean) args[1];
			ChildHolder holder = (ChildHolder) view.getTag();
			boolean isAllChecked = true;

			// A selector with no holder tag is ignored.
			if (holder != null) {
				CartItem group = (CartItem) myAdapter.getGroup(holder.groupPosition);

				int groupCount = myAdapter.getGroupCount();
				for (int i = 0; i < groupCount; i++) {
					CartItem item = (CartItem) myAdapter.getGroup(i);
					if (item != group) {
						item.setChecked(false);
						for (int j = 0; item.getCartList() != null && j < item.getCartList().size(); j++) {
							CartInfo info = item.getCartList().get(j);
							if (info.isChecked()) {
								info.setChecked(false);
							}
						}
						item.setCheckedStation(false);
					}
				}

				group.setCheckedStation(isChecked);

				if (isChecked) {
					List<CartInfo> children = group.getCartList();
					for (CartInfo cart : children) {
						if (!cart.isChecked()) {
							isAllChecked = false;
							break;
						}
					}
				} else {
					isAllChecked = false;
				}
				group.setChecked(isAllChecked);

				myAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Receives the replies of both save requests on the thread that created the view. The response
	 * string is parsed as JSON, and only a false success field shows a toast with the reply's msg;
	 * the local model keeps the value already set.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);

			switch (msg.what) {
			case WHAT_SET_CART_NUMBER:

				if (!jo.getBooleanValue("success")) {
					Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
				}

				break;
			case WHAT_SET_CART_STATION:

				if (!jo.getBooleanValue("success")) {
					Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
				}

				break;
			}

		}

	};

	/**
	 * Sends one line's new quantity as a JSON object in the form field cart, keyed by car id and
	 * goods id. No loading mask is shown, and the reply reaches handler tagged
	 * WHAT_SET_CART_NUMBER.
	 */
	private synchronized void setCartNumber(String carId, CartInfo cartInfo) {
		String url = MainApp.getAppCtx() + "/CartAction/setCartNumber.do";
		Map<String, String> params = new HashMap<String, String>();

		JSONObject cart = new JSONObject();
		cart.put("CAR_ID", carId);
		cart.put("GOODS_ID", cartInfo.getGoods().getGoodsId());
		cart.put("GOODS_NUMBER", cartInfo.getNum());
		params.put("cart", cart.toJSONString());

		HttpReq req = new HttpReq(url);
		req.setParams(params);
		req.setShowMask(false);
		req.setWhat(WHAT_SET_CART_NUMBER);
		HttpUtils.post(getContext(), req, handler);
	}

	/**
	 * Saves the group's station for every line of the car in one request, as a JSON array in the
	 * field cartList; a group without a station sends SERVICE_ID 0 for each line. The reply
	 * reaches handler tagged WHAT_SET_CART_STATION.
	 */
	private synchronized void setCartStation(String carId, CartItem cartItem) {
		String url = MainApp.getAppCtx() + "/CartAction/setCartStation.do";
		Map<String, String> params = new HashMap<String, String>();

		JSONArray cartList = new JSONArray();
		for (CartInfo cartInfo : cartItem.getCartList()) {
			JSONObject cart = new JSONObject();
			cart.put("CAR_ID", carId);
			cart.put("GOODS_ID", cartInfo.getGoods().getGoodsId());
			if (cartItem.getStation() != null) {
				cart.put("SERVICE_ID", cartItem.getStation().getServiceId());
			} else {
				cart.put("SERVICE_ID", 0);
			}
			cartList.add(cart);
		}
		params.put("cartList", cartList.toJSONString());

		HttpReq req = new HttpReq(url);
		req.setParams(params);
		req.setShowMask(false);
		req.setWhat(WHAT_SET_CART_STATION);
		HttpUtils.post(getContext(), req, handler);
	}

}
