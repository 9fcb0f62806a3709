/*
 * Shows self-service supermarket goods as an always-expanded two-level list: each group is a
 * category with a "goodsList" array of goods, and each child row shows one item with a checkbox,
 * image, price, quantity stepper and a replace button. Data enters through setDatas, which
 * preselects goods whose type is 1; every click on a row control is routed to onClick, which reads
 * the row's ChildItemHolder from the clicked view's tag and edits the adapter's JSON in place.
 * Every notifyDataSetChanged on the adapter reaches a DataSetObserver that reports the current
 * selection to onSelectChangeListener. A separate pass, computeScrollY, measures every flat list
 * row so getComputedScrollY can turn the first visible row into a pixel scroll offset.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.os.Bundle;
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.activity.GoodsDetailAct;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 自助商超商品列表的控件（分类标题、点击事件）
 */
public class SelfHelpGoodsListView extends ExpandableListView implements View.OnClickListener{
	/**
	 * Inner placeholder of the header layout, exposed so callers can resize or fill the space
	 * above the list.
	 */
	private View headerPlaceView;
	private View footerPlaceView;
	private MyAdapter myAdapter;
	private ICallback onSelectChangeListener;// 选择项改变事件
	/**
	 * Receives (groupPosition, childPosition, catId, goods) when a row's replace button is
	 * pressed.
	 */
	private ICallback onGoodsToChangeListener;// 要被替换的商品的事件
	public View getHeaderView() {
		return headerPlaceView;
	}

	public View getFooterView() {
		return footerPlaceView;
	}


	public SelfHelpGoodsListView(Context context) {
		super(context);
		initView();
	}
	
	public SelfHelpGoodsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	/**
	 * The header and footer are added before setAdapter, and both inflate the same header layout;
	 * each placeholder is kept for the getters.
	 */
	private void initView() {
		View mHeader = LayoutInflater.from(getContext()).inflate(R.layout.header, null);
		headerPlaceView = mHeader.findViewById(R.id.placeholder);
		View mFooter = LayoutInflater.from(getContext()).inflate(R.layout.header, null);
		footerPlaceView = mFooter.findViewById(R.id.placeholder);
		addHeaderView(mHeader);
		addFooterView(mFooter);
		myAdapter = new MyAdapter();
		// Any notifyDataSetChanged (toggle, quantity change, setDatas, changeData) ends here, so
		// the listener gets the full list of selected goods after every edit, not just after
		// selection changes.
		myAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				if(onSelectChangeListener != null) {
					onSelectChangeListener.onCallback(myAdapter.getSelectedGoods());
				}
			};
		});
		setAdapter(myAdapter);
		// Returning true consumes group clicks, so the user can't collapse the groups that
		// setDatas expanded.
		setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		// Child clicks are consumed here because row actions come from the per-control listeners
		// that getChildView sets, not from the list's child-click event.
		setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return true;
			}
		});
	}
	
	/**
	 * 设置数据，type为1的商品默认选中
	 * @param typeList 二维数组，第一维为大类，第二维为商品列表
	 */
	public void setDatas(JSONArray typeList) {
		myAdapter.setDatas(typeList, true);
		// Groups start collapsed after new data, so each one is expanded to show every item at
		// once.
		for(int i = 0; i < myAdapter.getGroupCount(); i++) {
			expandGroup(i);
		}
	}
	
	/**
	 * 根据分组位置、子项位置，修改商品信息
	 * @param groupPosition
	 * @param childPosition
	 * @param data
	 */
	public void changeData(int groupPosition,int childPosition,JSONObject data) {
		myAdapter.changeData(groupPosition, childPosition, data);
	}

	
	@SuppressLint("UseValueOf")
	@Override
	public void onClick(View v) {
		// Every clickable row control carries its ChildItemHolder as a tag, and the holder's
		// positions are refreshed on each bind, so a recycled row still points at the item it
		// currently shows.
		ChildItemHolder holder = (ChildItemHolder)v.getTag();
		switch (v.getId()) {
		case R.id.shop_selfhelp_goods_list_child_checklayout:
			selectData(holder);
			break;
		case R.id.shop_selfhelp_goods_list_child_title:
			toDetail(holder);
			break;
		case R.id.shop_selfhelp_goods_list_child_num_minus:
			minusGoodsNum(holder);
			break;
		case R.id.shop_selfhelp_goods_list_child_num_plus:
			plugsGoodsNum(holder);
			break;
		case R.id.shop_selfhelp_goods_list_child_oprbar_change_layout:
			doChange(holder);
			break;	
		default:
			break;
		}
	}
	
	/**
	 * Opens the detail screen only for a real item (goodsId > 0), passing a JSON string such as
	 * {"cuid":42,"hideCar":false} under key "data"; the view's context must be an Activity for the
	 * cast to succeed.
	 */
	private void toDetail(ChildItemHolder holder) {
		JSONObject jsonData = (JSONObject) myAdapter.getChild(holder.groupPosition, holder.childPosition);
		int goodsId = jsonData.getIntValue("goodsId");
		if (goodsId > 0) {
			JSONObject datas = new JSONObject();
			datas.put("cuid", goodsId);
			datas.put("hideCar", false);
			String data = datas.toJSONString();
			Bundle bundle = new Bundle();
			bundle.putString("data", data);
			ActivityHelper.toAct((Activity)getContext(), GoodsDetailAct.class, bundle);
		}
	}
	
	/**
	 * Nothing happens and nothing is logged unless a replace listener is set.
	 */
	private void doChange(ChildItemHolder holder) {
		if(onGoodsToChangeListener != null) {
			JSONObject goods = (JSONObject) myAdapter.getChild(holder.groupPosition, holder.childPosition);
			String catId = goods.getString("catId");
			onGoodsToChangeListener.onCallback(holder.groupPosition, holder.childPosition, catId, goods);
			// 记录用户点击更换商品按钮操作
			OperationLogMgr.getInstance().logClientInfo("changeselfgood");
		}
	}
	
	private void selectData(ChildItemHolder holder) {
		myAdapter.toggle(holder.groupPosition, holder.childPosition);
		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Quantity never drops below 1: at 1 the click changes nothing but is still logged. The JSON
	 * item is changed in place, so getSelectedGoods later returns the new goodsNum.
	 */
	private void minusGoodsNum(ChildItemHolder holder) {
		JSONObject jsonData = (JSONObject)myAdapter.getChild(holder.groupPosition, holder.childPosition);
		int goodsNum = jsonData.getIntValue("goodsNum");
		if(goodsNum > 1) {
			jsonData.put("goodsNum", --goodsNum);
			myAdapter.notifyDataSetChanged();
		}
		// 记录用户修改商品数量的次数
		OperationLogMgr.getInstance().logClientInfo("changeselfnum");
	}
	
	/**
	 * No upper bound is applied; e.g. goodsNum 3 becomes 4 and the row and selection listener are
	 * refreshed.
	 */
	private void plugsGoodsNum(ChildItemHolder holder) {
		JSONObject jsonData = (JSONObject)myAdapter.getChild(holder.groupPosition, holder.childPosition);
		int goodsNum = jsonData.getIntValue("goodsNum");
		jsonData.put("goodsNum", ++goodsNum);
		myAdapter.notifyDataSetChanged();
		OperationLogMgr.getInstance().logClientInfo("changeselfnum");
	}
	
	public void setOnSelectChangeListener(ICallback onSelectChangeListener) {
		this.onSelectChangeListener = onSelectChangeListener;
	}

	public void setOnGoodsToChangeListener(ICallback onGoodsToChangeListener) {
		this.onGoodsToChangeListener = onGoodsToChangeListener;
	}

	/**
	 * Creates an adapter only if none exists; initView always sets one, so the constructors'
	 * adapter is normally returned.
	 */
	public MyAdapter getMyAdapter() {
		if(myAdapter == null) {
			myAdapter = new MyAdapter();
		}
		return myAdapter;
	}

	
	/**
	 * Wraps the category JSON array and keeps selection as a list of combined position keys rather
	 * than flags on the JSON items.
	 */
	public class MyAdapter extends BaseExpandableListAdapter {
		
		private JSONArray groupList;
		/**
		 * Keys from getSelPosition; null means nothing has been selected yet, which isSelected
		 * treats as unselected.
		 */
		private List<Integer> sels;// 被选择项
		
		@Override
		public int getGroupCount() {
			return groupList == null ? 0 : groupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Requires groupList to be set; callers reach this only when getGroupCount is above
			// zero.
			JSONArray jsonList = groupList.getJSONObject(groupPosition).getJSONArray("goodsList");
			return jsonList == null ? 0 : jsonList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.getJSONObject(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			JSONArray jsonList = groupList.getJSONObject(groupPosition).getJSONArray("goodsList");
			return jsonList.getJSONObject(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they stay stable only while items are not inserted or
			// removed.
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupItemHolder holder;
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.shop_selfhelp_goods_list_group, null);
				holder = new GroupItemHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.shop_selfhelp_goods_list_group_title);
				convertView.setTag(holder);
			} else {
				holder = (GroupItemHolder)convertView.getTag();
			}
			JSONObject group = (JSONObject) getGroup(groupPosition);
			holder.titleView.setText(group.getString("mtClassName"));
			return convertView;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("DefaultLocale")
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			JSONObject data = (JSONObject) getChild(groupPosition, childPosition);
			ChildItemHolder holder;
			// A fresh row inflates its layout, caches every view in a holder and tags each
			// clickable control with that holder; recycled rows reuse it.
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.shop_selfhelp_goods_list_child, null);
				convertView.setOnClickListener(SelfHelpGoodsListView.this);
				holder = new ChildItemHolder();
				holder.checkLayout = convertView.findViewById(R.id.shop_selfhelp_goods_list_child_checklayout);
				holder.checkLayout.setTag(holder);
				holder.checkLayout.setOnClickListener(SelfHelpGoodsListView.this);
				holder.checkView = (CheckBox)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_checkview);
				holder.imgView = (NetworkImageView)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_img);

				holder.imgView.setDefaultImageResId(R.drawable.ico_no_picture);
				holder.imgView.setErrorImageResId(R.drawable.ico_err_picture);
				
				// On screens whose first reported dip size is under 350, the image is shrunk to
				// 60dp square.
				if (DisplayUtils.getSizeDip(getContext())[0] < 350) {
					holder.imgView.getLayoutParams().width = DisplayUtils.dip2px(getContext(), 60f);
					holder.imgView.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 60f);
				}
				
				holder.typeView = (TextView)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_type);
				holder.noGoodsInfoView = convertView.findViewById(R.id.shop_selfhelp_goods_list_child_nogoods);
				holder.goodsInfoView = convertView.findViewById(R.id.shop_selfhelp_goods_list_child_goodsinfo);
				holder.titleView = (TextView)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_title);
				holder.titleView.setTag(holder);
				holder.titleView.setOnClickListener(SelfHelpGoodsListView.this);
				holder.minusView = (ImageView)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_num_minus);
				holder.minusView.setTag(holder);
				holder.minusView.setOnClickListener(SelfHelpGoodsListView.this);
				holder.numView = (EditText)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_num);
				holder.plusView = (ImageView)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_num_plus);
				holder.plusView.setTag(holder);
				holder.plusView.setOnClickListener(SelfHelpGoodsListView.this);
				holder.priceView = (TextView)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_price);
				
				holder.origPriceView = (TextView)convertView.findViewById(R.id.shop_selfhelp_goods_list_child_origprice);
				holder.changeView = convertView.findViewById(R.id.shop_selfhelp_goods_list_child_oprbar_change_layout);
				holder.changeView.setTag(holder);
				holder.changeView.setOnClickListener(SelfHelpGoodsListView.this);
				
				convertView.setTag(holder);
			} else {
				holder = (ChildItemHolder)convertView.getTag();
			}
			holder.groupPosition = groupPosition;
			holder.childPosition = childPosition;
			holder.checkView.setChecked(isSelected(groupPosition, childPosition));
			holder.typeView.setText(data.getString("itemName"));
			int goodsId = data.getIntValue("goodsId");
			if(goodsId > 0) {
				String img = data.getString("goodsImg");
				// Relative image paths get the image server prefix, e.g. "img/a.jpg" becomes
				// getImageServerCtx() + "img/a.jpg"; full http or https URLs and blank values are
				// left unchanged.
				if(StringUtils.isNotBlank(img) && img.indexOf("http://") == -1 && img.indexOf("https://") == -1) {
					img = MainApp.getImageServerCtx() + img;
				}
				holder.imgView.setDefaultImageResId(R.drawable.ico_no_picture);
				holder.imgView.setImageUrl(img, ImageUtils.getInstance(getContext()).getImageLoader());
				holder.goodsInfoView.setVisibility(View.VISIBLE);
				holder.noGoodsInfoView.setVisibility(View.GONE);
				// Re-attached because the no-goods branch clears this listener and the row may be
				// recycled.
				holder.checkLayout.setOnClickListener(SelfHelpGoodsListView.this);
				holder.titleView.setText(data.getString("goodsName"));
				int goodsNum = data.getIntValue("goodsNum");
				holder.numView.setText(goodsNum + "");
				// The minus button is disabled at quantity 1 or less, matching the floor in
				// minusGoodsNum.
				if(goodsNum > 1) {
					holder.minusView.setEnabled(true);
				} else {
					holder.minusView.setEnabled(false);
				}
				DecimalFormat df = new DecimalFormat("0.00");
				DecimalFormat df1 = new DecimalFormat("￥0.00");
				// Formats with two decimals, e.g. 12.5 shows as "12.50"; a missing price reads as
				// 0 and shows "0.00".
				holder.priceView.setText(df.format(data.getFloatValue("goodsPrice")));
				
				// The crossed-out original price, e.g. "￥15.00", appears only when marketPrice is
				// present in the JSON.
				Float marketPrice = data.getFloat("marketPrice");
				if (marketPrice != null) {
					holder.origPriceView.setText(df1.format(marketPrice));
					holder.origPriceView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
					holder.origPriceView.setVisibility(View.VISIBLE);
				} else {
					holder.origPriceView.setVisibility(View.GONE);
				}
			} else {
				// goodsId of 0 or less marks an empty slot: placeholder image, no-goods panel,
				// checkbox not clickable. Only the checkbox is cleared; any key for this slot
				// stays in sels.
				holder.imgView.setDefaultImageResId(R.drawable.selfhelp_nogoods);
				holder.imgView.setImageUrl(null, ImageUtils.getInstance(getContext()).getImageLoader());
				holder.goodsInfoView.setVisibility(View.GONE);
				holder.noGoodsInfoView.setVisibility(View.VISIBLE);
				holder.checkLayout.setOnClickListener(null);
				holder.checkView.setChecked(false);
			}
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Rebuilds the selection from scratch: sels is reset, then each item with type 1 is added
		 * once, e.g. group 1 child 2 adds key 1002. With no items at all, sels stays null.
		 */
		public void setDatas(JSONArray groupList, boolean selectAll) {
			sels = null;
			this.groupList = groupList;
			if(groupList != null) {
				for(int i = 0; i < groupList.size(); i++) {
					JSONArray jsonList = groupList.getJSONObject(i).getJSONArray("goodsList");
					for(int j = 0; jsonList != null && j < jsonList.size(); j++) {
						if(sels == null) {
							sels = new ArrayList<Integer>();
						}
						if(jsonList.getJSONObject(j).getIntValue("type") == 1 && !isSelected(i, j)) {
							sels.add(getSelPosition(i, j));
						}
					}
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Merges the given keys into the existing child object, so fields not in data are kept;
		 * null data only triggers a refresh.
		 */
		public void changeData(int groupPosition, int childPosition, JSONObject data) {
			if(data != null) {
				JSONObject c = (JSONObject) getChild(groupPosition, childPosition);
				c.putAll(data);
			}
			notifyDataSetChanged();
		}
		
		public boolean isSelected(int groupPosition, int childPosition) {
			return sels != null && sels.contains(getSelPosition(groupPosition, childPosition));
		}
		
		/**
		 * pos is an Integer, so sels.remove(pos) removes by value instead of treating the key as
		 * an index.
		 */
		public void toggle(int groupPosition, int childPosition) {
			Integer pos = getSelPosition(groupPosition, childPosition);
			if(sels == null) {
				sels = new ArrayList<Integer>();
			}
			if(isSelected(groupPosition, childPosition)) {
				sels.remove(pos);
			} else {
				sels.add(pos);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Walks groups and children in display order, so the result follows list order, not the
		 * order items were selected.
		 */
		public List<JSONObject> getSelectedGoods() {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for(int i = 0; i < getGroupCount(); i++) {
				for(int j = 0; j < getChildrenCount(i); j++) {
					 if(isSelected(i, j)) {
						 list.add((JSONObject)getChild(i, j));
					 }
				}
			}
			return list;
		}
		
		// 将分组位置和子项位置合成一个选择项标识
		private Integer getSelPosition(int groupPosition, int childPosition) {
			// Group 2, child 5 gives 2005; keys stay distinct only while each group has fewer than
			// 1000 children.
			return groupPosition * 1000 + childPosition;
		}
	}

	private class GroupItemHolder {
		private TextView titleView;
	}

	private class ChildItemHolder {
		private int groupPosition;
		private int childPosition;
		private View checkLayout;
		private CheckBox checkView;
		private NetworkImageView imgView;
		private TextView typeView;
		private View noGoodsInfoView;
		private View goodsInfoView;
		private TextView titleView;
		private ImageView minusView;
		private EditText numView;
		private ImageView plusView;
		private TextView priceView;
		private TextView origPriceView;
		private View changeView;// 更改子项Layout的视图
	}
	
	/**
	 * Top pixel offset of each flat list row, filled by computeScrollY; it may be longer than
	 * mItemCount because it only grows.
	 */
	private int[] mItemOffsetY;// Y坐标Array
	private int mItemCount;// 子项数目
	private int mHeight = 0;// ListView高度
	
	/**
	 * 计算出子项的Y坐标
	 */
	public void computeScrollY() {
		// Uses the flat list adapter, so header, footer, group and expanded child rows each count
		// as one position. Each row is built and measured with unbounded specs, and its offset is
		// the sum of the heights before it.
		mHeight = 0;
		mItemCount = getAdapter().getCount();
		if (mItemOffsetY == null || mItemOffsetY.length < mItemCount)
			mItemOffsetY = new int[mItemCount];
        for (int i = 0; i < mItemCount; ++i) {
            View view = getAdapter().getView(i, null, this);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mItemOffsetY[i] = mHeight;
            mHeight += view.getMeasuredHeight();
            System.out.println(mHeight);
        }
        scrollIsComputed = true;
	}
	
	public int getListHeight() {
		return mHeight;
	}
	
	/**
	 * 计算scrollY是否已被计算过
	 */
	private boolean scrollIsComputed = false;
	public boolean scrollYIsComputed() {
		return scrollIsComputed;
	}
	
	/***
	 * 获取当前显示子项的Y坐标
	 * @return 当前显示子项Y坐标
	 */
	public int getComputedScrollY() {
		int pos, nScrollY, nItemY;
		pos = getFirstVisiblePosition();
		nItemY = getChildAt(0).getTop();
		nScrollY = mItemOffsetY[pos] - nItemY;
		return nScrollY;
	}
	
	
}
