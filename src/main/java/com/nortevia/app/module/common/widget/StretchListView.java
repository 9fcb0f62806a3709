/*
 * A ListView whose visible rows each hold a StretchPanel. Clicking a row toggles that row's panel
 * and closes any open panel in the other visible rows. Passing null closes the panels of all
 * visible rows.
 */
package com.nortevia.app.module.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.nortevia.app.R;

/** 类描述：可打开的StretchPanel的ListView
 * 
 */

public class StretchListView extends ListView {

	public StretchListView(Context context) {
		super(context);
		init();
	}

	public StretchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		
	}
	
	/**
	 * 打开或关闭 panel_container
	 */
	public void onItemClick(View v) {
		//遍历StretchListView的ListitemView,判断ListitemView里面的panel_container的开关状态
		
		for (int i = 0; i < this.getChildCount(); i++) {
			View view = getChildAt(i);
			// Each visible row is expected to hold a StretchPanel under this id. Only rows
			// currently attached as children are visited.
			StretchPanel pl = (StretchPanel) view.findViewById(R.id.stretchPanel);
			
			if(v == view){
				if (pl.isOpened()) {
					pl.closeStretchView();
				} else {
					pl.openStretchView();
				}
			}else if(v == null){
				pl.closeStretchView();
			}else{//点击listitem中的其它view，则关闭StretchPanel
				if (pl.isOpened()) {
					pl.closeStretchView();
				}
			}

		}
	}
}
