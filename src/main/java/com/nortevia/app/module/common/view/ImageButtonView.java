/*
 * A button that lays out an icon and a caption either side by side or stacked, chosen by an
 * attribute. The constructor reads the style first, because initView must inflate a layout before
 * setText and setIcon have views to fill. The text and icon are then read from a second attribute
 * set and applied.
 */
package com.nortevia.app.module.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortevia.app.R;

public class ImageButtonView extends FrameLayout {
	
	/**
	 * Only "LR", in any letter case, picks the side-by-side layout; any other value, or none at
	 * all, picks the stacked layout.
	 */
	private String STYLE_LR = "LR";
	private String STYLE_UD = "UD";

	private ImageView iconView;
	private TextView textView;
	
	protected RelativeLayout myContentView;
	
	public ImageButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray tas = context.obtainStyledAttributes(attrs, R.styleable.image_button_style);
		String ibstyle = tas.getString(0);
		tas.recycle();
		initView(ibstyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.home_bottombar_nav);
		String text = ta.getString(0);
		// -1 means no icon attribute was given; setIcon then leaves the icon empty.
		int iconId = ta.getResourceId(1,-1);
		ta.recycle();
		
		setText(text);
		setIcon(iconId);
	}
	
	/**
	 * 初始化布局视图
	 * @param ibstyle
	 */
	private void initView(String ibstyle){
		if(STYLE_LR.equalsIgnoreCase(ibstyle)){
			myContentView = (RelativeLayout) LayoutInflater.from(getContext())
					.inflate(R.layout.common_imagebutton_lr, null);
		}else{
			myContentView = (RelativeLayout) LayoutInflater.from(getContext())
					.inflate(R.layout.common_imagebutton_ud, null);
		}
		
		// Both layouts must contain views with the platform ids icon and title, or these lookups
		// find nothing.
		iconView = (ImageView) myContentView.findViewById(android.R.id.icon);
		textView = (TextView) myContentView.findViewById(android.R.id.title);
		
		// -1 is MATCH_PARENT, so the inflated content fills this view in both directions.
		LayoutParams layout = new LayoutParams(-1, -1);
		addView(myContentView, layout);
	}
	
	/**
	 * 设置按钮说明
	 * @param text
	 */
	public void setText(String text){
		textView.setText(text);
	}
	
	/**
	 * 设置按钮图片
	 * @param icon
	 */
	public void setIcon(int icon){
		if(icon != -1){
			iconView.setImageDrawable(getResources().getDrawable(icon));
		}
	}

}
