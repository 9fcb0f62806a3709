package com.nortevia.app.module.shop.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.shop.view.SelfHelpView;

/**
 * 自助保养
 * 
 * Hosts SelfHelpView: mileage, packages and maintenance items, each leading to
 * ShopSelfHelpGoodsAct. The view closes this screen itself when there is no location.
 */
public class ShopSelfHelpAct extends BaseActionBarReturnAct {
	private SelfHelpView selfHelpView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.shop_selfhelp_title);

		selfHelpView = new SelfHelpView(this);
		setContentView(selfHelpView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the list of chosen items when it is open.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (selfHelpView.setSelItemWinDismiss()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
