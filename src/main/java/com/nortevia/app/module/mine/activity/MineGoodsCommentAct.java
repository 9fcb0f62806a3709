/*
 * Shows the goods review screen: it sets the title, reads the "goods" extra when extras exist, and
 * uses a new MineGoodsCommentView built on this activity as the whole content view.
 */
package com.nortevia.app.module.mine.activity;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.mine.view.MineGoodsCommentView;

public class MineGoodsCommentAct extends BaseActionBarReturnAct{

	public static final int ACT_REQ_ORDER_DETAIL=1;
	public static final int ACT_RES_ORDER_DETAIL=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("商品评价");
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			String params=bundle.getString("goods");
			JSON.parseObject(params);
		}
		MineGoodsCommentView view=new MineGoodsCommentView(this);
		setContentView(view);
	}
}
