/*
 * Shows shop categories and opens ShopAct for whichever category or categories are chosen. The
 * click callback receives either one Category or a list of them. Each catId becomes a string in
 * the "cat_name" list, which ShopAct parses back into ints. The back key first closes the
 * second-level category view if it is open.
 */
package com.nortevia.app.module.shop.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.shop.pojo.Category;
import com.nortevia.app.module.shop.view.ShopCategoryView;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopCategoryAct extends BaseActionBarReturnAct{


	private ShopCategoryView categoryView;
	private Map<String, Object> ext=new HashMap<>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAct();
	}
	
	private void initAct(){
		setContentView(R.layout.shop_category);
		setTitle(this.getResources().getString(R.string.shop_category));
		categoryView=(ShopCategoryView) this.findViewById(R.id.shop_category_view);
		categoryView.setOnCategoryClickListener(onCategoryClickListener);
	}
	
	private ICallback onCategoryClickListener=new ICallback() {
		@Override
		public void onCallback(Object... args) {
			Object arg=args[0];
			
			// Any argument that is neither a Category nor a List leaves cats empty, and ShopAct
			// still opens with the empty list.
			ArrayList<String> cats=new ArrayList<>();
			if(arg instanceof Category){
				Category data=(Category) arg;
				cats.add(data.getCatId()+"");
			}else if(arg instanceof List<?>){
				@SuppressWarnings("unchecked")
				List<Category> list= (List<Category>) arg;
				for(int i=0;i<list.size();i++){
					Category data=list.get(i);
					cats.add(data.getCatId()+"");
				}
				
			}
			
			Bundle bundle=new Bundle();
			bundle.putStringArrayList("cat_name", cats);
			ActivityHelper.toAct(ShopCategoryAct.this,ShopAct.class, bundle);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first press (repeat count 0) is intercepted; when hideLv2View reports it closed
    	// something, the event returns here without reaching super.onKeyDown.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { 
    		//优先关闭二级分类
    		if(categoryView.hideLv2View()){
    		     return false;
    		}
        } 
		return super.onKeyDown(keyCode, event);
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
