/*
 * Shows the review list for one goods item, whose id comes from the "goodsId" extra. Without that
 * id it shows a toast and closes before any layout is set. Otherwise it attaches an initially
 * hidden "no reviews" empty view to the list and asks the list to load reviews for that id.
 */
package com.nortevia.app.module.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.shop.view.GoodsCommentListView;

public class GoodsCommentAct extends BaseActionBarReturnAct {
	private String goodsId;
	private GoodsCommentListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("商品评价");

		// 获取参数
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			goodsId = bundle.getString("goodsId");
		}
		if (goodsId == null) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		setContentView(R.layout.shop_goods_comment);
		listView = (GoodsCommentListView) this.findViewById(R.id.shop_goods_comment_list);
		// The empty view starts GONE so it does not flash before data arrives, and setEmptyView
		// lets the list decide when to show it.
		LinearLayout emptyView = (LinearLayout) this.myInflater.inflate(R.layout.widget_list_emptyview, null);
		TextView textView = (TextView) emptyView.findViewById(android.R.id.title);
		textView.setText("暂无评价");
		emptyView.setVisibility(View.GONE);
		listView.setEmptyView(emptyView);

		listView.refreshData(goodsId);
	}
}
