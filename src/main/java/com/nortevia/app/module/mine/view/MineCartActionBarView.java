/*
 * Action bar for the cart screen, with the title 购物车 and a custom right-hand area inflated once
 * from a layout. Clicks on each direct child of that area go to the single listener given through
 * setOnClickListener. The override only stores that listener and does not register it on the bar,
 * so clicks elsewhere on the bar do not reach it.
 */
package com.nortevia.app.module.mine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.view.MyActionBarView;

public class MineCartActionBarView extends MyActionBarView implements View.OnClickListener {

	private LinearLayout actionBarRightView;
	private View.OnClickListener onClickListener;
	
	
	public MineCartActionBarView(Context context) {
		super(context);
	}
	
	public MineCartActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onCustRightViewCreate(LinearLayout parent) {
		// The null check keeps repeated callbacks from adding a second copy of the right-hand
		// area.
		if (actionBarRightView == null) {
			actionBarRightView = (LinearLayout)myInflater.inflate(R.layout.mine_cart_actionbar_right, null);
			actionBarRightView.setPadding(5, 5, 15, 5);
			// Only direct children get this class as their listener; clicks on nested views are
			// not forwarded.
			for (int i = 0; i < actionBarRightView.getChildCount(); i++) {
				View child = actionBarRightView.getChildAt(i);
				child.setOnClickListener(this);
			}
			LinearLayout.LayoutParams layout =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER_VERTICAL;
			parent.addView(actionBarRightView, layout);
		}
	}

	@Override
    public void onClick(View v) {
        // Until a listener is set, clicks on the children are dropped.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    @Override
    public void setOnClickListener(android.view.View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

	@Override
	protected void onCustTitleCreate(TextView myTitleView) {
		myTitleView.setText("购物车");
	}

}
