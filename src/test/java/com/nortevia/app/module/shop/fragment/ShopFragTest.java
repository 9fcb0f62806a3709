package com.nortevia.app.module.shop.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.shop.activity.ShopAct;

/** The shop tab: the two category levels from /GoodsAction/category.do, a pick opening ShopAct. */
public class ShopFragTest extends AppTestCase {

	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void theShopTabListsTheCategoriesAndAPickOpensItsGoods() {
		HomeAct home = home(1);
		waitFor("the shop tab", () -> home.findViewById(R.id.shop_category_lv1) != null);
		ListView lv1 = (ListView) home.findViewById(R.id.shop_category_lv1);
		ListView lv2 = (ListView) home.findViewById(R.id.shop_category_lv2);
		waitFor("the categories", () -> lv1.getAdapter().getCount() == 5);
		assertTrue(texts(home.findViewById(R.id.shop_frag_actionbar)).contains("商城"));
		// the first level shows each category with its first three children
		assertTrue(texts(lv1.getAdapter().getView(0, null, lv1)).containsAll(Arrays.asList("保养用品", "机油/机油滤清器/空气滤清器")));
		// the first category's children are there at once, after the "all" entry
		assertEquals("全部", texts(lv2.getAdapter().getView(0, null, lv2)).get(0));
		assertEquals(6, lv2.getAdapter().getCount());

		click(lv1, 1);
		assertEquals(4, lv2.getAdapter().getCount());
		// "all" stands for every child of the picked category, under its name
		click(lv2, 0);
		Intent next = nextStarted(home);
		assertEquals(ShopAct.class.getName(), next.getComponent().getClassName());
		assertEquals(Arrays.asList("21", "22", "23"), next.getStringArrayListExtra("cat_name"));
		assertEquals("汽车电器", next.getStringExtra("Cat_Name"));

		click(lv2, 2);
		next = nextStarted(home);
		assertEquals(Arrays.asList("22"), next.getStringArrayListExtra("cat_name"));
		assertEquals("蓄电池", next.getStringExtra("Cat_Name"));
	}

	@Test
	public void aCategoryTappedAgainAfterVisitingAnotherTabOpensItsPanel() {
		HomeAct home = home(1);
		waitFor("the shop tab", () -> home.findViewById(R.id.shop_category_lv1) != null);
		ListView lv1 = (ListView) home.findViewById(R.id.shop_category_lv1);
		waitFor("the categories", () -> lv1.getAdapter().getCount() == 5);
		// the rows as the screen lays them out
		lv1.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv1.layout(0, 0, 200, 2000);
		LinearLayout right = (LinearLayout) home.findViewById(R.id.shop_category_right);
		lv1.performItemClick(lv1.getChildAt(1), 1, 1);
		assertTrue(((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin < 0);
		// the tab shown again closes the panel
		LinearLayout nav = (LinearLayout) home.findViewById(R.id.home_bottombar_nav);
		nav.getChildAt(2).performClick();
		nav.getChildAt(1).performClick();
		waitFor("the panel closed", () -> ((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin == 0);
		lv1.performItemClick(lv1.getChildAt(1), 1, 1);
		assertTrue(((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin < 0);
	}
}
