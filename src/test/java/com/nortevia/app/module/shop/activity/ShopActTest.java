/*
 * Tests the goods list screen under Robolectric. open() sets the picked car and the category
 * extras, names() reads each adapter item's LABEL_CN, and waitRows() waits for a row count with no
 * refresh running. The tests pull the list and tap the sort bar, the brand filter and the view
 * toggle, then check the names, rows and styles that follow.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.view.GoodsListView;
import com.nortevia.app.module.shop.view.ShopFilterBrandView;

/** The goods list of a category for the user's car: paging, sorting, the brand filter, the row styles, a row's detail. */
public class ShopActTest extends AppTestCase {

	/** ShopAct as ShopFrag opens it for a category, with the user's car picked. */
	static ShopAct open(String car, String... cats) {
		// A null car leaves MainApp's current car unchanged, as the tests for categories 99 and 22
		// do.
		if (car != null) {
			CarInfo info = new CarInfo();
			info.setCuid(car);
			MainApp.setCarInfo(info);
		}
		Bundle extras = new Bundle();
		// cat_name carries the category ids, and Cat_Name is the title that the first test checks
		// on screen.
		extras.putStringArrayList("cat_name", new ArrayList<String>(Arrays.asList(cats)));
		extras.putString("Cat_Name", "保养用品");
		return start(ShopAct.class, extras);
	}

	static List<String> names(GoodsListView list) {
		List<String> out = new ArrayList<String>();
		// getMyAdapter is the list's own adapter, so its indexes carry no header offset.
		for (int i = 0; i < list.getMyAdapter().getCount(); i++) {
			out.add(((JSONObject) list.getMyAdapter().getItem(i)).getString("LABEL_CN"));
		}
		return out;
	}

	static void waitRows(GoodsListView list, int n) {
		// Requiring that no refresh is running keeps a stale count from matching mid-load.
		waitFor(n + " rows", () -> list.getMyAdapter().getCount() == n && !list.isRefreshing());
	}

	@Test
	public void aCategoryListsItsGoodsPagedAndARowOpensItsDetail() {
		ShopAct act = open("1002", "1");
		GoodsListView list = (GoodsListView) act.findViewById(R.id.shop_list);
		assertTrue(texts(act.getWindow().getDecorView()).contains("保养用品"));
		waitRows(list, 10);
		// the default order: new, then hot goods first
		assertEquals("壳牌 超凡喜力 全合成机油 5W-40 4L", names(list).get(0));
		// pulling up adds the next five, then there are no more
		list.pullUp();
		waitRows(list, 15);
		list.pullUp();
		waitRows(list, 15);
		list.pullDown();
		// A pull-down reloads only the first page of 10.
		waitRows(list, 10);

		// the row shows the price, the struck market price, the sales and a mark when it does not fit the car
		int i = names(list).indexOf("曼牌 机油滤清器 HU816x");
		View row = list.getMyAdapter().getView(i, null, list.getRefreshableView());
		assertTrue(texts(row).containsAll(Arrays.asList("58.00", "已售：760件")));
		// The HU816x filter does not fit car 1002, so its mark shows; row 0 fits and has none.
		assertEquals(View.VISIBLE, row.findViewById(R.id.shop_goods_item_mark_isable).getVisibility());
		row = list.getMyAdapter().getView(0, null, list.getRefreshableView());
		assertEquals(View.GONE, row.findViewById(R.id.shop_goods_item_mark_isable).getVisibility());

		ListView rows = list.getRefreshableView();
		// performItemClick takes ListView positions, so the adapter index is moved past the header
		// views.
		int pos = i + rows.getHeaderViewsCount();
		rows.performItemClick(row, pos, pos);
		Intent next = nextStarted(act);
		assertEquals(GoodsDetailAct.class.getName(), next.getComponent().getClassName());
		// The detail gets the goods id as cuid in its "data" JSON, which is 113 for this row.
		assertEquals("113", JSONObject.parseObject(next.getStringExtra("data")).getString("cuid"));
	}

	@Test
	public void theSortBarOrdersByPriceBothWaysAndBySales() {
		ShopAct act = open("1002", "11");
		GoodsListView list = (GoodsListView) act.findViewById(R.id.shop_list);
		waitRows(list, 5);
		LinearLayout bar = (LinearLayout) act.findViewById(R.id.shop_list_topbar);
		// Child 1 of the top bar sorts by price, dearest first on the first tap and cheapest on
		// the second; child 2 sorts by sales.
		bar.getChildAt(1).performClick();
		waitFor("dearest first", () -> names(list).get(0).startsWith("嘉实多") && !list.isRefreshing());
		bar.getChildAt(1).performClick();
		waitFor("cheapest first", () -> names(list).get(0).startsWith("壳牌 喜力HX5") && !list.isRefreshing());
		bar.getChildAt(2).performClick();
		waitFor("best sold first", () -> names(list).get(0).startsWith("壳牌 喜力HX5") && names(list).get(1).startsWith("美孚速霸"));
	}

	@Test
	public void theBrandFilterNarrowsTheListAndUncheckingWidensIt() throws Exception {
		ShopAct act = open("1002", "1");
		GoodsListView list = (GoodsListView) act.findViewById(R.id.shop_list);
		waitRows(list, 10);
		View filter = ((LinearLayout) act.findViewById(R.id.common_baseactionbar_right)).getChildAt(0);
		filter.performClick();
		// The filter popup is a private field of ShopAct, read by reflection.
		java.lang.reflect.Field win = ShopAct.class.getDeclaredField("filterWin");
		win.setAccessible(true);
		assertTrue(((PopupWindow) win.get(act)).isShowing());
		ShopFilterBrandView brands = (ShopFilterBrandView) ((PopupWindow) win.get(act)).getContentView();
		waitFor("the brands", () -> brands.getAdapter().getCount() > 0);
		int man = -1;
		for (int i = 0; i < brands.getAdapter().getCount(); i++) {
			// man ends as the index of the last brand named 曼牌.
			if ("曼牌".equals(((JSONObject) brands.getAdapter().getItem(i)).getString("BRAND_NAME"))) {
				man = i;
			}
		}
		brands.performItemClick(null, man, man);
		waitRows(list, 5);
		for (String name : names(list)) {
			assertTrue(name, name.startsWith("曼牌"));
		}
		filter.performClick();
		// Tapping the same brand again clears it, and the full first page of 10 returns.
		brands.performItemClick(null, man, man);
		waitRows(list, 10);
	}

	@Test
	public void aCategoryWithoutGoodsSaysSoAndTheToggleSwitchesToBigPictures() {
		// Category 99 has no goods, so the empty text replaces the rows.
		ShopAct act = open(null, "99");
		GoodsListView list = (GoodsListView) act.findViewById(R.id.shop_list);
		waitFor("the empty text", () -> texts(list).contains("暂无此类商品，感谢您的关注"));

		act = open(null, "22");
		GoodsListView list2 = (GoodsListView) act.findViewById(R.id.shop_list);
		waitRows(list2, 2);
		// Rows start horizontal, and each tap on the toggle flips them: to vertical for big
		// pictures, then back.
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) list2.getMyAdapter().getView(0, null, null)).getOrientation());
		act.findViewById(R.id.shop_list_viewtriggle).performClick();
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) list2.getMyAdapter().getView(0, null, null)).getOrientation());
		act.findViewById(R.id.shop_list_viewtriggle).performClick();
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) list2.getMyAdapter().getView(0, null, null)).getOrientation());
	}
}
