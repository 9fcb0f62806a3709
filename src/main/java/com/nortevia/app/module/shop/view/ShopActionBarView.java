/*
 * A shop action bar whose only interactive part is a search text field. A tap on that field is
 * passed, together with the tapped view, to a callback that the host sets.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

/**
 * 商城ActionBar视图
 */
public class ShopActionBarView extends FrameLayout implements View.OnClickListener{
	
	protected LayoutInflater myInflater;
	private TextView searchfieldView;
	private ICallback onSearchFieldClick;
	
	public ShopActionBarView(Context context) {
		super(context);
		init();
	}

	public ShopActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this method, and it is protected. A subclass override therefore runs
	 * before that subclass's own field initializers.
	 */
	protected void init(){
		myInflater = LayoutInflater.from(getContext());
		myInflater.inflate(R.layout.shop_actionbar, this, true);
		searchfieldView = (TextView) findViewById(R.id.shop_actionbar_center_searchfield_text);
		searchfieldView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(onSearchFieldClick != null){
			onSearchFieldClick.onCallback(v);
		}
	}

	public void setOnSearchFieldClick(ICallback onSearchFieldClick) {
		this.onSearchFieldClick = onSearchFieldClick;
	}
}
