/*
 * Shows one of two pages chosen by the int extra "type": 1 shows the invite code description
 * layout, and 0 builds an invite history list in code and loads it. With no extras, or with any
 * other type, no content view is set.
 */
package com.nortevia.app.module.mine.activity;

import android.os.Bundle;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.mine.view.MineInviteHistoryView;

/**
 * 钱包历史
 *
 */
public class MineWalletHistoryAct extends BaseActionBarReturnAct {

	MineInviteHistoryView historyView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// A bundle that lacks "type" yields 0, which opens the history page.
			int type = bundle.getInt("type");
			initView(type);
		}
	}


	private void initView(int type) {
		if(type==1){
			setTitle("邀请码说明");
			setContentView(R.layout.mine_invitecode_description);
		}else if(type==0){
			setTitle("邀请记录");
			historyView =new MineInviteHistoryView(this);
			historyView.refreshData();
			setContentView(historyView);
		}
	}

}
