/*
 * Opens StationDetailAct with the extras a service-station row puts, then follows each tap target
 * on the detail to the activity it starts and checks that activity's extras against the station
 * held in the Backend store. Comment paging is driven through StationCommentAct. Before that
 * screen starts, ten older comments are added to the store under its lock, so that pulling up has
 * more rows to load. The last test checks a station that has no flow page but has more pictures,
 * and a start with no extras.
 */
package com.nortevia.app.module.station.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.activity.WebviewAct;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.GisAct;
import com.nortevia.app.module.common.activity.ImageWallCopyAct;
import com.nortevia.app.module.station.view.StationCommentListView;
import com.nortevia.backend.Backend;

/** A service station's detail as a row of the 服务店 tab opens it: info, pictures, map, services, flow page, comments. */
public class StationDetailActTest extends AppTestCase {

	/** The extras that StationFrag puts for a row of type 1. */
	private static StationDetailAct open(String cuid) {
		// Type 1 here, where the car-wash tests pass 2.
		JSONObject data = new JSONObject();
		data.put("cuid", cuid);
		data.put("type", 1);
		Bundle b = new Bundle();
		b.putString("data", data.toJSONString());
		StationDetailAct act = start(StationDetailAct.class, b);
		// The header being shown is taken as the sign that the station's data arrived and was
		// bound.
		waitFor("the station", () -> act.findViewById(R.id.headview).isShown());
		return act;
	}

	private static String target(Intent next) {
		return next.getComponent().getClassName();
	}

	@Test
	public void theDetailShowsTheStationAndLeadsToItsPicturesMapServicesFlowAndComments() {
		// the user is elsewhere: the map still gets the station's own place
		LocationInfo here = new LocationInfo();
		// The user's position is away from the station, so a map geo equal to the station's
		// coordinates shows the map is centred on the station and not on the user.
		here.setLatitude(30.2);
		here.setLongitude(120.3);
		MainApp.setLocationInfo(here);
		StationDetailAct act = open("1");
		// getRootView widens the search to every text on the screen, not only the texts inside the
		// header.
		List<String> shown = texts(act.findViewById(R.id.headview).getRootView());
		assertTrue(shown.toString(), shown.contains("车来网西湖旗舰店") && shown.contains("3人评论")
				&& shown.contains("8:30-20:30") && shown.contains("杭州市西湖区文三路398号"));

		act.findViewById(R.id.imgwallactview).performClick();
		Intent next = nextStarted(act);
		assertEquals(ImageWallCopyAct.class.getName(), target(next));
		// The picture wall receives as many entries as the stored station's IMAGES array holds.
		assertEquals(JSONArray.parseArray(next.getStringExtra("datas")).size(), Backend.store().station("1").getJSONArray("IMAGES").size());

		act.findViewById(R.id.station_detail_map_view).performClick();
		next = nextStarted(act);
		assertEquals(GisAct.class.getName(), target(next));
		// geo is the station's latitude and longitude to three decimals, unrelated to the
		// 30.2,120.3 set above.
		assertEquals("30.279,120.133", JSONArray.parseArray(next.getStringExtra("params")).getJSONObject(0).getString("geo"));

		act.findViewById(R.id.service_item_view).performClick();
		next = nextStarted(act);
		assertEquals(StationIntroduceAct.class.getName(), target(next));
		// The services screen is built from the started intent, so its texts are read as the user
		// would see them.
		StationIntroduceAct services = Robolectric.buildActivity(StationIntroduceAct.class, next).setup().get();
		shown = texts(services.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("更换机油机滤") && shown.contains("￥50.00") && shown.contains("更换雨刮器"));

		act.findViewById(R.id.service_flow_view).performClick();
		next = nextStarted(act);
		assertEquals(WebviewAct.class.getName(), target(next));
		assertEquals("保养流程", next.getStringExtra("title"));
		// The url is checked by its ending only, so the backend host it starts with does not
		// affect the result.
		assertTrue(next.getStringExtra("url"), next.getStringExtra("url").endsWith("/StationAction/flow.do?stationId=1"));

		act.findViewById(R.id.station_comment_count).performClick();
		next = nextStarted(act);
		assertEquals(StationCommentAct.class.getName(), target(next));
		// The comments screen gets the station id as a string extra.
		assertEquals("1", next.getStringExtra("id"));
	}

	@Test
	public void theCommentsPageOnAsTheUserPullsUp() {
		// The added comments are written while holding the store's lock.
		synchronized (Backend.store()) {
			for (int i = 0; i < 10; i++) {
				// Each added comment is a clone of the first stored one with a new id, new text,
				// an ADD_TIME that falls as i rises, and an empty reply list.
				JSONObject c = (JSONObject) Backend.store().stationComments.getJSONObject(0).clone();
				c.put("COMMENT_ID", 900 + i);
				c.put("CONTENT", "老评价" + i);
				c.put("ADD_TIME", 1400000000 - i);
				c.put("REPLYLIST", new JSONArray());
				Backend.store().stationComments.add(c);
			}
		}
		Bundle b = new Bundle();
		b.putString("id", "1");
		StationCommentAct act = start(StationCommentAct.class, b);
		StationCommentListView list = (StationCommentListView) act.findViewById(R.id.station_comment_list);
		ListView rows = list.getRefreshableView();
		// Header and footer rows are subtracted so that only comment rows are counted; the first
		// page holds 10 of them.
		waitFor("the first page", () -> rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 10);
		assertTrue(texts(list).contains("师傅很专业，保养很仔细。"));
		assertTrue(texts(list).contains("感谢您的支持，欢迎再次光临！"));
		list.pullUp();
		// Pulling up raises the count from 10 to 13.
		waitFor("the next five", () -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 13);
		list.pullUp();
		// A further pull adds nothing; once the refresh ends, 13 rows remain.
		waitFor("the end", () -> !list.isRefreshing());
		assertEquals(13, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
	}

	@Test
	public void aStationWithoutAFlowPageLoadsMorePicturesAndAMissingIdEndsTheScreen() {
		// Station 3 has no flow page, so that view is hidden, and the more view is shown instead.
		StationDetailAct act = open("3");
		assertTrue(!act.findViewById(R.id.service_flow_view).isShown());
		assertTrue(act.findViewById(R.id.more_view).isShown());
		act.findViewById(R.id.station_detail_more_btn).performClick();
		android.widget.LinearLayout pictures = (android.widget.LinearLayout) act.findViewById(R.id.station_detail_more_list);
		// Tapping more fills the list with two picture rows and hides the button.
		waitFor("the pictures", () -> pictures.getChildCount() == 2);
		assertTrue(pictures.isShown() && !act.findViewById(R.id.station_detail_more_btn).isShown());

		// Without the data extra, the screen shows a toast and finishes.
		StationDetailAct none = start(StationDetailAct.class, new Bundle());
		assertEquals("缺少参数！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}
}
