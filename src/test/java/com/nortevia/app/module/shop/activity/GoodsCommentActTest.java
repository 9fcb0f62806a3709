/*
 * Tests the goods comment screen under Robolectric. Comments are seeded straight into the backend
 * store, and the screen is opened with a goods id extra. Paging is checked by waiting for the
 * data-row count, which is the list count less its header and footer views.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.shop.view.GoodsCommentListView;
import com.nortevia.backend.Backend;

/** All the comments of a goods item, newest first, paged by pulling up. */
public class GoodsCommentActTest extends AppTestCase {

	/**
	 * The id goes in as a string extra under "goodsId"; a null bundle instead makes the screen
	 * toast and finish, as the second test shows.
	 */
	static GoodsCommentAct open(String goodsId) {
		Bundle extras = new Bundle();
		extras.putString("goodsId", goodsId);
		return start(GoodsCommentAct.class, extras);
	}

	@Test
	public void theCommentsOfAGoodsItemArePagedNewestFirst() {
		synchronized (Backend.store()) {
			// ADD_TIME rises with i, so newest first puts comment 12 at row 0.
			for (int i = 1; i <= 12; i++) {
				JSONObject c = new JSONObject();
				c.put("COMMENT_ID", 900 + i);
				c.put("GOODS_ID", 111);
				c.put("USER_NAME", "车主" + i);
				c.put("CONTENT", "第" + i + "条评价");
				c.put("COMMENT_RANK", 4);
				c.put("COMMENT_TYPE", 0);
				c.put("ADD_TIME", 1500000000L + i);
				Backend.store().goodsComments.add(c);
			}
		}
		GoodsCommentAct act = open("111");
		assertTrue(texts(act.getWindow().getDecorView()).contains("商品评价"));
		GoodsCommentListView list = (GoodsCommentListView) act.findViewById(R.id.shop_goods_comment_list);
		waitFor("the first page", () -> list.getRefreshableView().getCount() - headers(list) == 10);
		assertTrue(texts(row(list, 0)).containsAll(java.util.Arrays.asList("车主12", "第12条评价")));
		list.pullUp();
		// Fifteen rows mean goods 111 already had comments besides the twelve seeded here; the
		// masked name on row 14 is one of those.
		waitFor("the next page", () -> list.getRefreshableView().getCount() - headers(list) == 15);
		assertTrue(texts(row(list, 14)).contains("李**"));
		list.pullDown();
		// A pull-down reloads the first page, so the count drops back to 10 rather than growing.
		waitFor("the first page again", () -> list.getRefreshableView().getCount() - headers(list) == 10);
	}

	@Test
	public void noCommentsSaysSoAndNoGoodsIdSaysAParameterIsMissing() {
		// Goods 104 has no comments, so only the empty text shows.
		GoodsCommentAct act = open("104");
		waitFor("the empty text", () -> texts(act.getWindow().getDecorView()).contains("暂无评价"));

		GoodsCommentAct none = start(GoodsCommentAct.class, null);
		assertTrue(ShadowToast.showedToast("缺少参数！"));
		assertTrue(none.isFinishing());
	}

	static int headers(GoodsCommentListView list) {
		return list.getRefreshableView().getHeaderViewsCount() + list.getRefreshableView().getFooterViewsCount();
	}

	static android.view.View row(GoodsCommentListView list, int i) {
		android.widget.ListView lv = list.getRefreshableView();
		// The ListView's adapter counts header positions too, so data row i sits after the header
		// views.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}
}
