/*
 * Gives the frame one child at construction: a centred TextView filling the whole frame. Nothing
 * here changes the text afterwards.
 */
package com.nortevia.app.module.mine.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 商品评价视图
 * <p>
 * 没有评价数据传入，只显示“暂无商品评价”
 */
public class MineGoodsCommentView extends FrameLayout {

	private TextView emptyView;

	public MineGoodsCommentView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		emptyView = new TextView(getContext());
		emptyView.setText("暂无商品评价");
		emptyView.setGravity(Gravity.CENTER);
		// MATCH_PARENT in both directions, with centre gravity, puts the text in the middle of
		// whatever space the frame gets.
		addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
