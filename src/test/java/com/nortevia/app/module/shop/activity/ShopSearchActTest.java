/*
 * Tests the goods search in two parts. The keyword screen refuses a blank keyword, hands a keyword
 * back to its caller as the qText result, and keeps recent searches across new launches.
 * GoodsSearchListView pages results from the search server for a keyword together with the current
 * car. The helper search types and submits a keyword, and recent reads the keywords off the recent
 * list's rows.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.view.GoodsSearchListView;

/** The goods search: the keyword screen with its recent searches, and the search list over the search server. */
public class ShopSearchActTest extends AppTestCase {

	static ShopSearchAct search(String keyword) {
		ShopSearchAct act = start(ShopSearchAct.class, null);
		((EditText) act.findViewById(R.id.shop_search_searchfield_text)).setText(keyword);
		// Returns the activity even when the search was refused, so callers check isFinishing
		// themselves.
		act.findViewById(R.id.shop_search_searchbtn).performClick();
		return act;
	}

	static List<String> recent(ShopSearchAct act) {
		ListView list = (ListView) act.findViewById(R.id.shop_search_recentlist);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built from the adapter, and its first text is taken as the keyword.
			out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
		}
		return out;
	}

	@Test
	public void aKeywordIsHandedBackAndKeptAmongTheRecentSearches() {
		// A keyword of spaces only counts as empty: a toast appears and the screen stays open.
		ShopSearchAct act = search("  ");
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		assertTrue(!act.isFinishing());

		act = search("机油");
		assertTrue(act.isFinishing());
		// An accepted search finishes with result code 1 and the keyword in qText.
		assertEquals(1, shadowOf(act).getResultCode());
		assertEquals("机油", shadowOf(act).getResultIntent().getStringExtra("qText"));
		search("刹车片");
		search("机油");

		// newest first, a repeated keyword moved to the front; a tap searches it again
		act = start(ShopSearchAct.class, null);
		assertEquals(Arrays.asList("机油", "刹车片"), recent(act));
		ListView list = (ListView) act.findViewById(R.id.shop_search_recentlist);
		// Tapping the second row, 刹车片, returns it again and moves it to the front of the list.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("刹车片", shadowOf(act).getResultIntent().getStringExtra("qText"));
		assertEquals(Arrays.asList("刹车片", "机油"), recent(start(ShopSearchAct.class, null)));
	}

	@Test
	public void theSearchListFindsTheKeywordOrTheCarsGoodsOnTheSearchServerAndPages() {
		CarInfo car = new CarInfo();
		// The car's cuid is part of the query, which adds the goods for that car to the keyword's
		// goods.
		car.setCuid("1002");
		MainApp.setCarInfo(car);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		GoodsSearchListView list = new GoodsSearchListView(host);
		host.setContentView(list);
		list.setOnDataChangeListener(args -> { });
		list.setqText("滤清器");
		list.doRefresh();
		// The first page holds 10 rows; pulling up loads the remaining 2 of 12.
		waitFor("the first page", () -> list.getMyAdapter().getCount() == 10 && !list.isRefreshing());
		list.pullUp();
		waitFor("the rest", () -> list.getMyAdapter().getCount() == 12 && !list.isRefreshing());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			names.add(((JSONObject) list.getMyAdapter().getItem(i)).getString("label_cn"));
		}
		// the keyword's goods, and the goods made for the user's car
		assertTrue(names.containsAll(Arrays.asList("博世 燃油滤清器 F026402062", "瓦尔塔 蓄电池 蓝标 L2-400 60Ah", "菲罗多 陶瓷前刹车片 FDB4050")));

		list.setqText("没有这种商品");
		// With no car set and a keyword that matches nothing, the list shows its empty message.
		MainApp.setCarInfo(null);
		list.doRefresh();
		waitFor("nothing found", () -> texts(host.getWindow().getDecorView()).contains("没有检索到您想要的数据……"));
	}
}
