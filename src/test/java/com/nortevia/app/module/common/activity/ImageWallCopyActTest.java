/*
 * Opens the picture wall the way a tap on the station detail's head does and checks its label,
 * which reads the current page number over the page count. The station is passed to the detail
 * screen as a JSON string in its extras, the test waits for the detail's head, and the intent the
 * tap starts builds the wall. A station whose pictures were removed from the backend gives an
 * empty wall, and a wall started without extras reports a parameter error and closes.
 */
package com.nortevia.app.module.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.station.activity.StationDetailAct;
import com.nortevia.backend.Backend;

/** ImageWallCopyAct: a station's pictures, opened from the station detail's head, with the "i/n" label. */
public class ImageWallCopyActTest extends AppTestCase {

	/** The picture wall as a tap on the head of the station's detail (as the station tab opens it) starts it. */
	private static ImageWallCopyAct fromStation(String cuid) {
		// The fields the station tab puts in the detail's "data" extra; the cuid chooses which
		// backend station loads.
		JSONObject data = new JSONObject();
		data.put("cuid", cuid);
		data.put("labelCn", "服务店");
		data.put("type", 1);
		Bundle extras = new Bundle();
		extras.putString("data", data.toJSONString());
		StationDetailAct detail = start(StationDetailAct.class, extras);
		View head = detail.findViewById(R.id.headview);
		// The head shows only once the station's detail has loaded.
		waitFor("the detail", head::isShown);
		detail.findViewById(R.id.imgwallactview).performClick();
		return Robolectric.buildActivity(ImageWallCopyAct.class, nextStarted(detail)).setup().get();
	}

	@Test
	public void theStationsPicturesPageWithTheirLabelAndATapCloses() {
		ImageWallCopyAct wall = fromStation("1");
		TextView label = (TextView) wall.findViewById(R.id.common_imagewall_text);
		// The label is the page index plus one over the count: page 0 of 3 reads 1/3, and page 2
		// reads 3/3.
		assertEquals("1/3", label.getText().toString());
		ViewPager pager = (ViewPager) wall.findViewById(R.id.common_imagewall_pager);
		pager.setCurrentItem(2);
		assertEquals("3/3", label.getText().toString());
		// A tap on a page closes the wall.
		pager.getChildAt(0).performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void aStationWithoutPicturesShowsNoneAndNoExtrasIsAnError() {
		synchronized (Backend.store()) {
			// Dropping the IMAGES field from station 2 gives a wall with no pages, labelled 0/0.
			Backend.store().station(2).remove("IMAGES");
		}
		ImageWallCopyAct wall = fromStation("2");
		assertEquals("0/0", ((TextView) wall.findViewById(R.id.common_imagewall_text)).getText().toString());

		ImageWallCopyAct bare = Robolectric.buildActivity(ImageWallCopyAct.class,
				new Intent(RuntimeEnvironment.getApplication(), ImageWallCopyAct.class)).setup().get();
		assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
		assertTrue(bare.isFinishing());
	}
}
