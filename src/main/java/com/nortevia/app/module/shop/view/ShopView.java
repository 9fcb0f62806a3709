/*
 * Shop goods list screen that inflates the shop layout with a GoodsListView, a button that
 * switches the list's view type, and a row of top-bar sort tabs. Tab clicks and brand filtering
 * both work on the GoodsQueryParam that the list returns from getQueryParam. Sorting joins a sort
 * list into an order-by string and runs doQuery, while brand filtering sets brand ids and calls
 * doRefresh. Item clicks are passed to the callback from setItemClickCallback together with the
 * clicked row's JSONObject.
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
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.pojo.GoodsQueryParam;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShopView extends FrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

	public PopupWindow filterWin;

	private ICallback itemClickCallback;

	private GoodsListView resultList;

	private FontAwesomeText viewTriggleBtn;
	private LinearLayout topbarView;

	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}

	public ShopView(Context context) {
		super(context);

		LayoutInflater.from(getContext()).inflate(R.layout.shop, this,
				true);

		resultList = (GoodsListView) this.findViewById(R.id.shop_list);
		resultList.setOnItemClickListener(this);
		viewTriggleBtn = (FontAwesomeText) this.findViewById(R.id.shop_list_viewtriggle);
		viewTriggleBtn.setOnClickListener(this);

		initTbar();
	}

	private List<LinearLayout> topbarItems;

	private void initTbar() {
		this.topbarView = (LinearLayout) this.findViewById(R.id.shop_list_topbar);

		topbarItems = new ArrayList<LinearLayout>();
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

	@Override
	public void onClick(View v) {
		if (v == this.viewTriggleBtn) {
			int listViewType = resultList.triggleViewType();
			if (listViewType == 2) {
				viewTriggleBtn.setIcon("fa-th-list");
			} else {
				viewTriggleBtn.setIcon("fa-picture-o");
			}
		} else if ("topbar".equals(v.getTag())) {
			doSortQuery(topbarItems.indexOf(v));
		}
	}

	private int lastSortIdx = -1;

	public void doSortQuery(int idx) {
		// Uses whatever query parameter the list currently returns; a null one is replaced with a
		// new one further down, once a reload is needed.
		doSortQuery(resultList.getQueryParam() , idx);
	}
	
	public void doBrandFilterQuery( int brandId ) {
		GoodsQueryParam queryParam = resultList.getQueryParam();
		// A brand id of 0 or less clears the brand filter; a positive id filters to that single
		// brand.
		if( brandId > 0 ) {
			List<Integer> brandIds = new ArrayList<Integer>();
			brandIds.add( brandId );
			queryParam.setBrandIds( brandIds );
		} else {
			queryParam.setBrandIds( null );
		}
		
		resultList.doRefresh();
	}
	
	public void doSortQuery(GoodsQueryParam queryParam, int idx) {
		for (int i = 0; i < this.topbarItems.size(); i++) {
			LinearLayout item = topbarItems.get(i);
			ImageView icon = (ImageView) item.getChildAt(0);
			if (idx == i) {
				boolean needLoad = false;
				item.setBackgroundColor(getResources().getColor(R.color.theme_main));
				icon.setVisibility(View.VISIBLE);

				// Starts empty, unlike the defaults in the search view; the new and hot keys are
				// appended only when a reload happens.
				List<String> sortList = new ArrayList<String>();
				if (idx == 0) {
					if (lastSortIdx != idx) {
						needLoad = true;
					}
				} else if (idx == 1) {
					// The price sort alternates between desc and asc on repeat clicks, tracked in
					// the icon's tag; a first click after another tab always starts with desc.
					String sortParam = "SHOP_PRICE";// 价格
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

					// Logged on every price click, since each one reloads.
					OperationLogMgr.getInstance().logClientInfo( "changegoodsprice" );
					
				} else if (idx == 2) {
					if (lastSortIdx != idx) {
						needLoad = true;
						sortList.add(0, "SALESNUM desc");
					}
				}

				if (needLoad) {
					// Without an existing parameter, a new one is built from the current car's id,
					// or 0 when there is no car; a cuid that is not a number makes parseInt throw
					// NumberFormatException.
					if (queryParam == null) {
						CarInfo car = MainApp.getCarInfo();
						int carId = 0;
						if (car != null) {
							carId = Integer.parseInt(car.getCuid());
						}
						queryParam = new GoodsQueryParam(carId);
					}

					sortList.add("IS_NEW desc");
					sortList.add("IS_HOT desc");
					// For example, a first price click gives "SHOP_PRICE desc,IS_NEW desc,IS_HOT
					// desc", while tab 0 gives "IS_NEW desc,IS_HOT desc".
					queryParam.setOrderBy(StringUtils.join(sortList, ","));
					resultList.doQuery(queryParam);
					
					// Logged on every reload, price clicks included.
					OperationLogMgr.getInstance().logClientInfo( "changegoodsale" );
				}
			} else {
				item.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				icon.setVisibility(View.INVISIBLE);
			}
		}
		// Recorded after the loop so the next click compares against this tab.
		lastSortIdx = idx;
	}
}
