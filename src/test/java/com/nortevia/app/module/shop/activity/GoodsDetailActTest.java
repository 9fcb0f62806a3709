/*
 * Tests the goods detail screen under Robolectric, setting its state through MainApp's picked car.
 * Outcomes are read both from the views and from the backend store's cart rows. open() builds the
 * same extras the goods list sends and waits for the detail view to turn visible. cart() and
 * badge() turn the cart and the bottom-bar badge into values the assertions can compare.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.app.module.mine.activity.MineCartAct;
import com.nortevia.backend.Backend;

/** A goods item's detail: its data, params, comments and pictures, the car check, add to cart and buy now. */
public class GoodsDetailActTest extends AppTestCase {

	/**
	 * The picked car's cuid decides whether a goods item fits; brand, type and label are set
	 * because the detail shows them joined by spaces, as the first test checks.
	 */
	static void pickCar(String cuid) {
		CarInfo car = new CarInfo();
		car.setCuid(cuid);
		car.setBrandName("大众");
		car.setTypeName("朗逸");
		car.setLabelCn("2013款 1.6L 自动舒适版");
		MainApp.setCarInfo(car);
	}

	/** GoodsDetailAct as ShopAct opens it for a row, its detail loaded. */
	static GoodsDetailAct open(String cuid) {
		// The cuid here is the goods id, matching the "data" extra that ShopAct sends for a row.
		JSONObject data = new JSONObject();
		data.put("cuid", cuid);
		data.put("labelCn", "商品");
		Bundle extras = new Bundle();
		extras.putString("data", data.toJSONString());
		GoodsDetailAct act = start(GoodsDetailAct.class, extras);
		View detail = act.findViewById(R.id.shop_goods_detail_view);
		waitFor("the detail", () -> detail.getVisibility() == View.VISIBLE);
		return act;
	}

	/** The rows of this client's cart on the backend, as car/goods x number. */
	static List<String> cart() {
		synchronized (Backend.store()) {
			List<String> out = new java.util.ArrayList<String>();
			for (Object o : Backend.store().carts) {
				JSONObject row = (JSONObject) o;
				// Only rows owned by "c:" plus this client's id count, so one add of goods 111 for
				// car 1002 reads "1002/111x1".
				if (("c:" + MainApp.getClientId()).equals(row.getString("OWNER"))) {
					out.add(row.getString("CAR_ID") + "/" + row.getString("GOODS_ID") + "x" + row.getString("GOODS_NUMBER"));
				}
			}
			return out;
		}
	}

	@Test
	public void theDetailShowsTheGoodsAndAddingPutsItInTheCart() {
		pickCar("1002");
		GoodsDetailAct act = open("111");
		List<String> shown = texts(act.findViewById(R.id.shop_goods_detail_view));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("曼牌 机油滤清器 W712/75", "已售：2600件", "库存：500件",
				act.getString(R.string.goods_detail_adjust), "大众 朗逸 2013款 1.6L 自动舒适版", "型号", "W712/75", "3 人评价", "zhao***")));
		// A null text checks visibility alone: the badge starts hidden.
		badge(act, View.GONE, null);

		act.findViewById(R.id.shop_goods_detail_btn_cart).performClick();
		waitFor("the added dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("商品已经成功加入购物车？", shadowOf(dialog).getMessage().toString());
		assertEquals(Arrays.asList("1002/111x1"), cart());
		// back on the screen, the badge counts the cart
		act.onWindowFocusChanged(true);
		waitFor("the badge", () -> act.findViewById(R.id.numbershow).getVisibility() == View.VISIBLE);
		badge(act, View.VISIBLE, "1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(MineCartAct.class.getName(), nextStarted(act).getComponent().getClassName());

		// buy now adds again and goes straight to the cart
		act.findViewById(R.id.shop_goods_detail_btn_buy).performClick();
		assertEquals(MineCartAct.class.getName(), nextStarted(act).getComponent().getClassName());
		// Buy now raises the same row's number to 2 instead of adding a second row.
		assertEquals(Arrays.asList("1002/111x2"), cart());
	}

	@Test
	public void withoutACarTheBarIsHiddenAndTheCarCheckOpensTheCarPicker() {
		GoodsDetailAct act = open("112");
		// With no car picked, the add and buy bar stays hidden until one is chosen.
		assertEquals(View.GONE, act.findViewById(R.id.shop_goods_detail_btn_bar).getVisibility());
		act.findViewById(R.id.shop_goods_detail_nocar).performClick();
		ShadowActivity.IntentForResult next = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(CarSelectAct.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(10000, next.requestCode);

		// a car picked that the goods does not fit: the bar shows and the detail says it does not fit
		pickCar("1002");
		// Result code 0 is Activity.RESULT_CANCELED and no data is passed, yet the bar still
		// shows, so the screen rechecks MainApp's car rather than relying on the result.
		shadowOf(act).receiveResult(next.intent, 0, null);
		assertEquals(View.VISIBLE, act.findViewById(R.id.shop_goods_detail_btn_bar).getVisibility());
		// Goods 112 does not fit car 1002, so the detail shows the not-adjust text.
		waitFor("the fit", () -> texts(act.findViewById(R.id.shop_goods_detail_view)).contains(act.getString(R.string.goods_detail_notadjust)));
	}

	@Test
	public void theMorePicturesTheWebPageAndTheCommentsOpenFromTheDetail() {
		GoodsDetailAct act = open("111");
		LinearLayout more = (LinearLayout) act.findViewById(R.id.shop_goods_detail_more_list);
		act.findViewById(R.id.shop_goods_detail_more_btn).performClick();
		// The more button fills the layout with two extra pictures for goods 111.
		waitFor("the more pictures", () -> more.getChildCount() == 2);

		act.findViewById(R.id.shop_goods_detail_web).performClick();
		Intent next = nextStarted(act);
		assertEquals("商品详情", next.getStringExtra("title"));
		// The web page is passed as a title and a URL ending in the introduce action with the
		// goods id.
		assertTrue(next.getStringExtra("url").endsWith("/GoodsAction/introduce.do?goodsId=111"));

		act.findViewById(R.id.shop_goods_detail_comment).performClick();
		next = nextStarted(act);
		assertEquals(GoodsCommentAct.class.getName(), next.getComponent().getClassName());
		// The comment link hands on the goods id under "goodsId", the extra that GoodsCommentAct
		// reads.
		assertEquals("111", next.getStringExtra("goodsId"));
	}

	@Test
	public void withoutGoodsTheDetailSaysAParameterIsMissing() {
		// With no extras at all, the screen toasts and finishes itself.
		GoodsDetailAct act = start(GoodsDetailAct.class, null);
		assertTrue(ShadowToast.showedToast("缺少参数！"));
		assertTrue(act.isFinishing());
	}

	/** The cart badge of the detail's bottom bar. */
	static void badge(GoodsDetailAct act, int visibility, String text) {
		assertEquals(visibility, act.findViewById(R.id.numbershow).getVisibility());
		if (text != null) {
			assertEquals(text, ((TextView) act.findViewById(R.id.numbershow)).getText().toString());
		}
	}
}
