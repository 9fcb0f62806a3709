/*
 * Shows service items as a two-level list whose groups stay expanded. Each group is a JSON object
 * with a "name" and an "items" array of child objects carrying name, icon, price and an isChecked
 * flag. setDatas hands the list to the inner adapter and expands every group. Tapping a child
 * flips its isChecked flag in place and refreshes, and the adapter's observer then passes the
 * whole list to the data-change callback. While scrolling, the names of the first and last visible
 * groups go to the scroll callback, and selectParent jumps to a group by name.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.utils.ImageUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SelfHelpItemView extends ExpandableListView implements
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener, AbsListView.OnScrollListener {

	/**
	 * Receives two group names, first visible then last visible, on every scroll event; kept apart
	 * from the list's own scroll listener.
	 */
	private ICallback onScrollListener;
	/**
	 * Receives the adapter's full data list after setDatas and after every checkbox toggle.
	 */
	private ICallback onDataChangeListener;

	public SelfHelpItemView(Context context) {
		super(context);
		initView();
	}

	public SelfHelpItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOnGroupClickListener(this);
		setOnChildClickListener(this);
		// Resolves to the AbsListView overload because this view is a scroll listener and not an
		// ICallback; the public ICallback overload further down only stores a callback and leaves
		// this registration in place.
		setOnScrollListener(this);
		setGroupIndicator(null);
		setSelector(android.R.color.transparent);
		setChildDivider(getResources().getDrawable(R.drawable.com_dashed));

		myAdapter = new MyAdapter();
		// The observer fires on every notifyDataSetChanged, so the callback sees both newly set
		// lists and single check toggles.
		myAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (onDataChangeListener != null) {
					onDataChangeListener.onCallback(myAdapter.datas);
				}
				super.onChanged();
			}
		});
		setAdapter(myAdapter);
	}

	private MyAdapter myAdapter;

	public void setDatas(List<JSONObject> datas) {
		myAdapter.setDatas(datas);
		// Expanding must come after setDatas because the group count is read from the new list;
		// with onGroupClick returning true the groups then stay open.
		for (int i = 0; i < myAdapter.getGroupCount(); i++) {
			expandGroup(i);
		}
	}

	// 切换父类
	public void selectParent(String parentName) {
		// If no group name matches, position 0 is kept, so an unknown name scrolls to the first
		// group; parentName must not be null.
		int groupPosition = 0;
		int count = myAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			if (parentName.equals(((JSONObject) myAdapter.getGroup(i))
					.getString("name"))) {
				groupPosition = i;
				break;
			}
		}
		setSelectedGroup(groupPosition);
	}

	private class MyAdapter extends BaseExpandableListAdapter {
		private List<JSONObject> datas;

		public void setDatas(List<JSONObject> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		@Override
		public int getGroupCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group with no "items" key, or a null one, reports zero children.
			int num = 0;
			JSONObject group = datas.get(groupPosition);
			if (group.containsKey("items")) {
				JSONArray children = group.getJSONArray("items");
				num = children == null ? 0 : children.size();
			}
			return num;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return datas.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			JSONObject child = null;
			JSONObject group = datas.get(groupPosition);
			if (group.containsKey("items")) {
				JSONArray children = group.getJSONArray("items");
				if (children != null)
					child = children.getJSONObject(childPosition);
			}
			return child;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Packs both indices into one id, e.g. group 2, child 5 gives 2005; ids stay distinct
			// only while every group has fewer than 1000 children.
			return groupPosition * 1000 + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupItemHolder holder;
			if (convertView == null) {
				holder = new GroupItemHolder();
				holder.groupPosition = groupPosition;
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.shop_selfhelp_item_group, null);
				convertView.setTag(holder);

				holder.textView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_item_group_text);
			} else {
				holder = (GroupItemHolder) convertView.getTag();
			}
			JSONObject group = (JSONObject) this.getGroup(groupPosition);
			holder.textView.setText(group.getString("name"));
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildItemHolder holder;
			if (convertView == null) {
				holder = new ChildItemHolder();
				// 为该ConvertView设置Holder
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.shop_selfhelp_item_child, null);
				convertView.setTag(holder);

				holder.nameView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_item_child_name);

				holder.imgView = (NetworkImageView) convertView
						.findViewById(R.id.shop_selfhelp_item_child_image);
				holder.imgView
						.setErrorImageResId(R.drawable.ico_err_picture);
				holder.imgView
						.setDefaultImageResId(R.drawable.ico_no_picture);

				holder.priceView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_item_child_price);
				holder.checkView = (CheckBox) convertView
						.findViewById(R.id.shop_selfhelp_item_child_checkview);
			} else {
				holder = (ChildItemHolder) convertView.getTag();
			}

			// Positions are rewritten on every bind because a recycled row may now show a
			// different child than the one it was built for.
			holder.groupPosition = groupPosition;
			holder.childPosition = childPosition;

			// 设置数据
			JSONObject data = (JSONObject) this.getChild(groupPosition,
					childPosition);
			holder.nameView.setText(data.getString("name"));
			String imgSrc = data.getString("icon");
			// 相对路径补全为图片服务器地址
			if (StringUtils.isNotBlank(imgSrc) && !imgSrc.startsWith("http://")
					&& !imgSrc.startsWith("https://")) {
				imgSrc = MainApp.getImageServerCtx() + "/" + imgSrc;
			}
			holder.imgView.setImageUrl(imgSrc, ImageUtils.getInstance(getContext()).getImageLoader());
			holder.priceView.setText("工时费：￥" + data.getString("price"));
			// getBooleanValue yields false when the key is missing, so children start unchecked.
			holder.checkView.setChecked(data.getBooleanValue("isChecked"));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	private class GroupItemHolder {
		private TextView textView;
		private int groupPosition;
	}

	private class ChildItemHolder {
		private NetworkImageView imgView;
		private TextView nameView;
		private TextView priceView;
		private CheckBox checkView;
		private int groupPosition;
		private int childPosition;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning true consumes the tap, so the list never collapses or expands a group.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		JSONObject child = (JSONObject) myAdapter.getChild(groupPosition,
				childPosition);
		// Flips the flag on the same JSONObject held in the caller's list, so the caller sees the
		// change directly; notifyDataSetChanged then redraws the checkbox and triggers the
		// data-change callback.
		child.put("isChecked", !child.getBooleanValue("isChecked"));
		myAdapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Converts flat list positions to packed group/child positions; a header, footer or empty
		// list gives group -1, which the check below skips.
		long firstPos = getExpandableListPosition(firstVisibleItem);
		int firstGroupPosition = getPackedPositionGroup(firstPos);

		// Example: firstVisibleItem 3 with visibleItemCount 5 gives flat position 7 as the last
		// visible row.
		long lastPos = getExpandableListPosition(firstVisibleItem
				+ visibleItemCount - 1);
		int lastGroupPosition = getPackedPositionGroup(lastPos);

		// myAdapter is assigned after the scroll listener is registered in initView, so this null
		// check covers a scroll callback that arrives before then.
		if (myAdapter != null && firstGroupPosition >= 0
				&& lastGroupPosition >= 0) {
			JSONObject firstGroup = (JSONObject) myAdapter
					.getGroup(firstGroupPosition);
			JSONObject lastGroup = (JSONObject) myAdapter
					.getGroup(lastGroupPosition);
			if (onScrollListener != null) {
				onScrollListener.onCallback(firstGroup.getString("name"),
						lastGroup.getString("name"));
			}
		}
	}

	public void setOnScrollListener(ICallback onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public void setOnDataChangeListener(ICallback onDataChangeListener) {
		this.onDataChangeListener = onDataChangeListener;
	}

}
