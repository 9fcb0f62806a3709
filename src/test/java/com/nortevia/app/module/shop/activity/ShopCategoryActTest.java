/*
 * Tests two screens that JSMgr opens from a PATH: the two-level category picker and the shop
 * advert screen. opened() starts from a bare Activity, lets JSMgr route the row and returns the
 * intent it started. The tests then build that intent into a live activity.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.util.JSMgr;

/** The category screen that a coupon's "use" opens (its PATH through JSMgr), and the shop advert screen of an advert. */
public class ShopCategoryActTest extends AppTestCase {

	/** The screen that JSMgr opens for a PATH and its row, as the bonus list and the adverts do. */
	static Intent opened(String path, String params) {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		JSONObject row = new JSONObject();
		row.put("PATH", path);
		row.put("PARAMS", params);
		// The path is passed both as the argument and inside the row under PATH, with PARAMS
		// beside it.
		new JSMgr(from).toAct(path, row);
		return nextStarted(from);
	}

	@Test
	public void aCouponOpensTheCategoriesAndAPickListsItsGoods() {
		Intent intent = opened(ShopCategoryAct.class.getName(), "");
		ShopCategoryAct act = Robolectric.buildActivity(ShopCategoryAct.class, intent).setup().get();
		ListView lv1 = (ListView) act.findViewById(R.id.shop_category_lv1);
		ListView lv2 = (ListView) act.findViewById(R.id.shop_category_lv2);
		// Five first-level categories load before any pick.
		waitFor("the categories", () -> lv1.getAdapter().getCount() == 5);
		LinearLayout right = (LinearLayout) act.findViewById(R.id.shop_category_right);
		lv1.performItemClick(lv1.getAdapter().getView(2, null, lv1), 2, 2);
		// Picking a first-level category slides the right panel in by a negative left margin, and
		// the second level opens with "全部".
		assertTrue(((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin < 0);
		assertEquals(Arrays.asList("全部"), texts(lv2.getAdapter().getView(0, null, lv2)));
		// back first closes the second level, then leaves
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, ((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin);
		assertTrue(!act.isFinishing());

		lv2.performItemClick(lv2.getAdapter().getView(1, null, lv2), 1, 1);
		Intent next = nextStarted(act);
		assertEquals(ShopAct.class.getName(), next.getComponent().getClassName());
		// Row 1, the first after "全部", opens ShopAct with category id 31 as its only cat_name.
		assertEquals(Arrays.asList("31"), next.getStringArrayListExtra("cat_name"));
		ShopAct shop = Robolectric.buildActivity(ShopAct.class, next).setup().get();
		assertTrue(texts(shop.getWindow().getDecorView()).contains(shop.getString(R.string.shop)));
		// Category 31 lists three goods in the store.
		waitFor("the brake pads", () -> ((com.nortevia.app.module.shop.view.GoodsListView) shop.findViewById(R.id.shop_list)).getMyAdapter().getCount() == 3);
	}

	@Test
	public void anAdvertOpensTheShopAdvertWithItsTitleAndWithoutOneSaysTheParameterIsWrong() {
		// PARAMS is in key=value form, and the title given here appears on the advert screen.
		Intent intent = opened(ShopAdvertAct.class.getName(), "title=专项套餐");
		ShopAdvertAct act = Robolectric.buildActivity(ShopAdvertAct.class, intent).setup().get();
		waitFor("the package categories", () -> texts(act.getWindow().getDecorView()).contains("洗车美容套餐"));
		assertTrue(texts(act.getWindow().getDecorView()).containsAll(Arrays.asList("专项套餐", "保养套餐", "原厂标准保养，机油机滤一次搞定，含工时费。")));

		// Empty PARAMS carries no title, so the screen toasts and finishes.
		intent = opened(ShopAdvertAct.class.getName(), "");
		ShopAdvertAct none = Robolectric.buildActivity(ShopAdvertAct.class, intent).setup().get();
		assertTrue(org.robolectric.shadows.ShadowToast.showedToast("参数错误"));
		assertTrue(none.isFinishing());
	}
}
