/*
 * Deprecated search results screen that inflates the shop layout and wires three parts: a
 * GoodsSearchListView for results, a button that switches the list's view type, and a row of
 * top-bar tabs that change the sort order. Filter and facet calls build up a SearchParam that
 * starts with a default sort list. Tab clicks replace that sort list and run resultList.doQuery
 * with it, while doQuery(String) and doQuery() only refresh the list. Item clicks and the list's
 * data-change events are forwarded to listeners set by the owner, each only when one has been set.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.module.shop.pojo.SearchParam;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ShopSearchView extends FrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
	public PopupWindow filterWin;

	private ICallback itemClickCallback;
	private GoodsSearchListView resultList;

	private SearchParam searchParam;

	private FontAwesomeText viewTriggleBtn;
	private LinearLayout topbarView;
	private ICallback onSearchFieldClick;// 搜索框范围点击事件

	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}

	public void setOnSearchFieldClick(ICallback onSearchFieldClick) {
		this.onSearchFieldClick = onSearchFieldClick;
	}

	public ShopSearchView(Context context) {
		super(context);

		// Inflation must come before the findViewById calls, because the list, the button and the
		// top bar are children of the shop layout.
		LayoutInflater.from(getContext()).inflate(R.layout.shop, this, true);

		resultList = (GoodsSearchListView) this.findViewById(R.id.shop_list);
		resultList.setOnItemClickListener(this);
		resultList.setOnDataChangeListener(onDataChangeListener);
		viewTriggleBtn = (FontAwesomeText) this.findViewById(R.id.shop_list_viewtriggle);
		viewTriggleBtn.setOnClickListener(this);

		initTbar();

		searchParam = getDefaultSearchParam();
	}

	private SearchParam getDefaultSearchParam() {
		SearchParam searchParam = new SearchParam();
		List<String> sortList = getDefaultSortList();
		searchParam.setSortList(sortList);

		return searchParam;
	}

	public void addFq(String field, String value) {
		this.searchParam.addFq(field, value);
	}

	public void removeFq(String field) {
		this.searchParam.clearFqByField(field);
	}

	public void addFacetField(String field) {
		this.searchParam.addFacetField(field);
	}

	/**
	 * Returns a new list on each call, so doSortQuery can prepend to it without changing the
	 * defaults used later.
	 */
	private List<String> getDefaultSortList() {
		List<String> sortList = new ArrayList<String>();
		sortList.add("score desc");
		sortList.add("is_best desc");
		sortList.add("is_new desc");
		sortList.add("is_hot desc");

		return sortList;
	}

	private List<LinearLayout> topbarItems;

	private void initTbar() {
		this.topbarView = (LinearLayout) this.findViewById(R.id.shop_list_topbar);

		topbarItems = new ArrayList<LinearLayout>();
		// Each top-bar child must be a LinearLayout whose first child is an ImageView, because
		// doSortQuery reads it that way; the "topbar" tag is how onClick tells tabs apart from the
		// view button.
		for (int i = 0; i < this.topbarView.getChildCount(); i++) {
			LinearLayout btnView = (LinearLayout) this.topbarView.getChildAt(i);
			topbarItems.add(btnView);
			btnView.setTag("topbar");
			btnView.setClickable(true);
			btnView.setOnClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject data = (JSONObject) parent.getAdapter().getItem(position);

		if (itemClickCallback != null) {
			itemClickCallback.onCallback(this, data);
		}
	}

	/**
	 * A fixed forwarder registered with the list in the constructor, so setOnDataChangeListener
	 * can be called or changed at any time after construction.
	 */
	private ICallback onDataChangeListener = new ICallback() {
		@Override
		public void onCallback(Object... arg0) {
			if (onDataChangeListener2 != null) {
				onDataChangeListener2.onCallback(arg0);
			}
		}
	};
	private ICallback onDataChangeListener2;// 单独处理列表的加载数据回调

	public void setOnDataChangeListener(ICallback onDataChangeListener) {
		this.onDataChangeListener2 = onDataChangeListener;
	}

	@Override
	public void onClick(View v) {
		if (v == this.viewTriggleBtn) {
			int listViewType = resultList.triggleViewType();
			// triggleViewType returns the new type; type 2 gets the list icon and any other type
			// gets the picture icon.
			if (listViewType == 2) {
				viewTriggleBtn.setIcon("fa-th-list");
			} else {
				viewTriggleBtn.setIcon("fa-picture-o");
			}
		} else if ("topbar".equals(v.getTag())) {
			// A tab's position in topbarItems is its sort index.
			doSortQuery(topbarItems.indexOf(v));
		}
	}

	public void doQuery(String qText) {
		resultList.setqText(qText);
		resultList.doRefresh();
	}

	public void doQuery() {
		resultList.doRefresh();
	}

	/**
	 * -1 means no tab has been selected yet, so the first click on any tab counts as a change.
	 */
	private int lastSortIdx = -1;

	/**
	 * Highlights the tab at idx and hides the icons on the others; an idx that matches no tab just
	 * clears every tab.
	 */
	public void doSortQuery(int idx) {
		for (int i = 0; i < this.topbarItems.size(); i++) {
			LinearLayout item = topbarItems.get(i);
			ImageView icon = (ImageView) item.getChildAt(0);
			if (idx == i) {
				boolean needLoad = false;// 是否需要重新加载
				item.setBackgroundColor(getResources().getColor(R.color.theme_main));
				icon.setVisibility(View.VISIBLE);
				// 需要的排序参数
				List<String> sortList = getDefaultSortList();

				// Tab 0 uses only the default sort and reloads only when coming from another tab.
				if (idx == 0) {
					if (lastSortIdx != idx) {
						needLoad = true;
					}
				} else if (idx == 1) {// 点击“价格”
					String sortParam = "shop_price";
					// A first click on price sorts descending, and each repeat click flips the
					// order using the icon's tag. For example, successive clicks give "shop_price
					// desc", then "shop_price asc", then "shop_price desc" again, always placed
					// ahead of the defaults.
					if (lastSortIdx != idx) {
						icon.setImageResource(R.drawable.ico_arrow_down_small);
						icon.setTag("desc");
						sortParam += " desc";
					} else {
						String sort = (String) icon.getTag();
						if ("desc".equals(sort)) {
							icon.setImageResource(R.drawable.ico_arrow_up_small);
							icon.setTag("asc");
							sortParam += " asc";
						} else {
							icon.setImageResource(R.drawable.ico_arrow_down_small);
							icon.setTag("desc");
							sortParam += " desc";
						}
					}
					sortList.add(0, sortParam);
					needLoad = true;
				} else if (idx == 2) {// 点击“销量”
					// The sales sort reloads only when switching to this tab; a repeat click
					// leaves the list unchanged.
					if (lastSortIdx != idx) {
						needLoad = true;
						sortList.add(0, "salesnum desc");
					}
				}

				if (needLoad) {
					searchParam.setSortList(sortList);
					resultList.doQuery(searchParam);
				}
			} else {
				item.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				icon.setVisibility(View.INVISIBLE);
			}
		}
		// Set after the loop so the checks above compare against the previously selected tab.
		lastSortIdx = idx;
	}
}
