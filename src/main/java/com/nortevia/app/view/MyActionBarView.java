/*
 * Custom action bar that inflates a layout with left, right and title areas and hands each one to
 * an overridable hook for subclasses to fill. The XML constructor reads the title attribute before
 * init runs, so onCustTitleCreate can apply it. The plain constructor leaves the title unset.
 */
package com.nortevia.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;

import org.apache.commons.lang3.StringUtils;

public class MyActionBarView extends FrameLayout {

	protected LayoutInflater myInflater;
	protected LinearLayout myCustLeftView, myCustRightView;
	protected TextView myTitleView;
	
	private String barTitle;

	public MyActionBarView(Context context) {
		super(context);
		init();
	}

	public MyActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.my_actionbar);
		// Index 0 is the first attribute of the my_actionbar styleable. getString yields null when
		// the attribute is absent, and onCustTitleCreate then skips it.
		barTitle = ta.getString(0);
		ta.recycle();
		
		init();
	}

	/**
	 * Runs inside both constructors, so a subclass's overridden hooks execute before that
	 * subclass's own field initializers and must not rely on them.
	 */
	protected void init() {
		myInflater = LayoutInflater.from(getContext());
		myInflater.inflate(R.layout.common_myactionbar, this, true);
		
		// set left view
		myCustLeftView = (LinearLayout) findViewById(R.id.common_baseactionbar_left);
		onCustLeftViewCreate(myCustLeftView);		
		
		// set right view
		myCustRightView = (LinearLayout) findViewById(R.id.common_baseactionbar_right);
		onCustRightViewCreate(myCustRightView);
		
		// set title view
		myTitleView = (TextView) findViewById(R.id.common_baseactionbar_title);
		// Boldness comes from the text paint rather than a bold typeface.
		myTitleView.getPaint().setFakeBoldText(true);
		onCustTitleCreate(myTitleView);
	}	
	
	protected void onCustLeftViewCreate(LinearLayout parent) {
		// custom something to the left panel
	}
	
	protected void onCustRightViewCreate(LinearLayout parent) {
		// custom something to the right panel
	}

	/**
	 * A null or blank title leaves whatever text the inflated layout already set.
	 */
	protected void onCustTitleCreate(TextView myTitleView) {
		// custom title
		if(StringUtils.isNotBlank(barTitle))
			myTitleView.setText(barTitle);
	}
	
}
