/*
 * Checks the rating screen for an order made through createOrder.do at station 1 and then marked
 * confirmed with USER_ORDER_STATUS 3. open() starts MineToCommentAct with the id as a string extra
 * and waits until two rows are in the adapter and laid out. The tests then set stars and text on
 * those row views, press submit, and check either the stored comments or the refusal toast.
 */
package com.nortevia.app.module.mine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.backend.Backend;

/** Rating a received order: the station's three stars, each goods' stars and text. */
@Config(qualifiers = "w400dp-h2000dp")
public class MineToCommentActTest extends AppTestCase {

	/** A received goods order fitted at station 1. */
	private static int receivedOrder() throws Exception {
		// One unit of goods 101 at stationId=1, which is the SERVICE_ID the station comment is
		// later checked against.
		String cart = "[{\"num\":1,\"goods\":{\"goodsId\":\"101\"}}]";
		JSONObject reply = JSONObject.parseObject(post("/OrderAction/auth/createOrder.do", "token=" + MainApp.getSecretInfo().getToken()
				+ "&stationId=1&carId=1002&cartList=" + URLEncoder.encode(cart, "UTF-8")));
		synchronized (Backend.store()) {
			JSONObject o = (JSONObject) Backend.store().orders.get(Backend.store().orders.size() - 1);
			o.put("CONFIRMED", true);
			o.put("USER_ORDER_STATUS", 3);
		}
		return reply.getJSONObject("result").getIntValue("orderId");
	}

	private static MineToCommentAct open(int orderId) {
		Bundle b = new Bundle();
		b.putString("orderId", String.valueOf(orderId));
		MineToCommentAct act = start(MineToCommentAct.class, b);
		ListView rows = (ListView) act.findViewById(R.id.mine_list);
		waitFor("the rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// The tall screen configured for this class lets both rows be laid out as children, so
		// getChildAt(0) and getChildAt(1) return real views.
		waitFor("the rows laid out", () -> rows.getChildCount() == 2);
		return act;
	}

	/**
	 * Row 0's second rating bar holds the station's attitude stars (2), and row 1 holds the goods'
	 * stars (4) and text. Success finishes the screen, sends action.refreshOrder as the last
	 * broadcast and gives the order a COMMENT_ID.
	 */
	@Test
	public void theRatingsAndTextReachTheBackendAndTheOrderIsDone() throws Exception {
		loginAsTestUser();
		int id = receivedOrder();
		MineToCommentAct act = open(id);
		ListView rows = (ListView) act.findViewById(R.id.mine_list);
		((RatingBar) rows.getChildAt(0).findViewById(R.id.mine_order_info_goods_item_ratingbar2)).setRating(2);
		((RatingBar) rows.getChildAt(1).findViewById(R.id.mine_order_info_goods_item_ratingbar)).setRating(4);
		((EditText) rows.getChildAt(1).findViewById(R.id.mine_order_info_goods_item_comment)).setText("机油不错");
		act.findViewById(R.id.btn_comment).performClick();
		waitFor("the comment", () -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(act.isFinishing());
		List<Intent> sent = shadowOf(act.getApplication()).getBroadcastIntents();
		assertEquals("action.refreshOrder", sent.get(sent.size() - 1).getAction());

		assertTrue(Backend.order(id).getString("COMMENT_ID").length() > 0);
		// Each check reads the newest entry of its list, the one this submit added.
		synchronized (Backend.store()) {
			JSONObject goods = (JSONObject) Backend.store().goodsComments.get(Backend.store().goodsComments.size() - 1);
			assertEquals("机油不错", goods.getString("CONTENT"));
			assertEquals(4, goods.getIntValue("COMMENT_RANK"));
			JSONObject station = (JSONObject) Backend.store().stationComments.get(Backend.store().stationComments.size() - 1);
			assertEquals(1, station.getIntValue("SERVICE_ID"));
			assertEquals(2, station.getIntValue("ATTITUDE_RANK"));
		}
	}

	/**
	 * findViewById returns the first comment box; the surrogate pair makes its text an emoji,
	 * which is refused with a toast, and the order's COMMENT_ID stays empty.
	 */
	@Test
	public void anEmojiIsRefused() throws Exception {
		loginAsTestUser();
		int id = receivedOrder();
		MineToCommentAct act = open(id);
		((EditText) act.findViewById(R.id.mine_order_info_goods_item_comment)).setText("好\uD83D\uDE00");
		act.findViewById(R.id.btn_comment).performClick();
		assertEquals("暂不支持表情回复", ShadowToast.getTextOfLatestToast());
		assertEquals("", Backend.order(id).getString("COMMENT_ID"));
	}
}
