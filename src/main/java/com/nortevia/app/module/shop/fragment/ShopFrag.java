/*
 * Shows the shop category view and opens ShopAct when a category is picked. The click callback
 * turns its argument into a list of category ids plus a display name and passes both in the
 * bundle. Regaining window focus records the shop as the operation log entrance and calls
 * hideLv2View on the category view.
 */
package com.nortevia.app.module.shop.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.shop.activity.ShopAct;
import com.nortevia.app.module.shop.pojo.Category;
import com.nortevia.app.module.shop.view.ShopCategoryView;
import com.nortevia.app.view.MyActionBarView;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;
import java.util.List;

/** 商城Fragment */
public class ShopFrag extends BaseFragment {
	private ShopCategoryView	view;
	private MyActionBarView		actionBar;
	private final String		uiEntrance	= OperationLogMgr.SHOP;
	
	@SuppressWarnings("unchecked")
	private ICallback			onCategoryClickListener	= new ICallback() {
															public void onCallback(Object... args) {
																// The view's current name is the default title; only
																// a single picked Category replaces it with that
																// category's name.
																String cat_Name = view.getCatName();
																Object arg = args[0];
																ArrayList<String> cats = new ArrayList<String>();
																// A single Category yields one id; a List of them
																// yields every id in list order; any other argument
																// leaves the id list empty.
																if (arg instanceof Category) {
																	Category data = (Category) arg;
																	cats.add(data.getCatId() + "");
																	cat_Name = data.getCatName();
																} else if (arg instanceof List<?>) {
																	List<Category> list = (List<Category>) arg;
																	for (int i = 0; i < list.size(); i++) {
																		Category data = list.get(i);
																		cats.add(data.getCatId() + "");
																	}
																}
																Bundle bundle = new Bundle();
																// The "cat_name" key carries the ids as strings,
																// while "Cat_Name" carries the title.
																bundle.putStringArrayList("cat_name", cats);
																bundle.putString("Cat_Name", cat_Name);
																ActivityHelper.toAct(getActivity(), ShopAct.class, bundle);
															}
														};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.shop_frag, null);
		view = (ShopCategoryView)contentView.findViewById(R.id.shop_frag_view);
		view.setOnCategoryClickListener(onCategoryClickListener);
		actionBar = (MyActionBarView) contentView.findViewById(R.id.shop_frag_actionbar);
		return contentView;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The null check skips focus events that arrive before onCreateView has set view.
		if(hasFocus && view!=null){
			OperationLogMgr.setUiEntrance(this.uiEntrance);
			view.hideLv2View();
		}
	}
}
