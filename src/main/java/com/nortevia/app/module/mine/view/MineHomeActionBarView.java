/*
 * Action bar for the mine home page whose only customization is its title, set from the
 * mine_home_title string resource. The left and right view hooks and the click handler have empty
 * bodies, so the base MyActionBarView layout is otherwise left as it is.
 */
package com.nortevia.app.module.mine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.view.MyActionBarView;

public class MineHomeActionBarView extends MyActionBarView implements
		View.OnClickListener {

	private View actionBarLeftView;

	public MineHomeActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MineHomeActionBarView(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		super.init();
	}

	private void showUserView() {

	}

	@Override
	protected void onCustLeftViewCreate(LinearLayout myActionBarLeftLayout) {

	}

	@Override
	protected void onCustRightViewCreate(LinearLayout myActionBarRightLayout) {
	}

	@Override
	protected void onCustTitleCreate(TextView myTitleView) {
		myTitleView.setText(getResources().getString(R.string.mine_home_title));
	}

	@Override
	public void onClick(View v) {
	}
}
