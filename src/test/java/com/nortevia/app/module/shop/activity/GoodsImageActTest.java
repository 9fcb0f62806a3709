/*
 * Checks that tapping the detail's first picture opens the goods gallery, whose label shows the
 * current page number over the gallery size.
 */
package com.nortevia.app.module.shop.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.backend.Backend;

/** GoodsImageAct (an ImageWallAct): the goods' gallery from /GoodsAction/getGoodsGallery.do, with the "i/n" label. */
public class GoodsImageActTest extends AppTestCase {

	@Test
	public void theDetailsPictureOpensTheGalleryAndTheLabelFollowsThePage() {
		GoodsDetailActTest.pickCar("1002");
		GoodsDetailAct detail = GoodsDetailActTest.open("111");
		ViewPager pictures = (ViewPager) detail.findViewById(R.id.shop_goods_detail_img).findViewById(R.id.common_imagewall_pager);
		waitFor("the pictures", () -> pictures.getChildCount() > 0);
		pictures.getChildAt(0).performClick();
		// The intent the detail started is built into a live GoodsImageAct here, since Robolectric
		// only records started intents.
		GoodsImageAct wall = Robolectric.buildActivity(GoodsImageAct.class, nextStarted(detail)).setup().get();
		int n;
		synchronized (Backend.store()) {
			// n is the store's gallery length for goods 111, so with three pictures the label goes
			// from "1/3" to "3/3" on the last page.
			n = Backend.store().goods("111").getJSONArray("GALLERY").size();
		}
		TextView label = (TextView) wall.findViewById(R.id.common_imagewall_text);
		waitFor("the gallery", () -> label.getText().toString().equals("1/" + n));
		((ViewPager) wall.findViewById(R.id.common_imagewall_pager)).setCurrentItem(n - 1);
		assertEquals(n + "/" + n, label.getText().toString());
	}
}
