/*
 * Shows the images from a JSON array string in the "datas" extra in an ImageWallView, and closes
 * the activity when the view reports a click through its callback.
 */
package com.nortevia.app.module.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.nortevia.app.R;
import com.nortevia.app.module.common.view.ImageWallView;
import com.lee.android.common.develop.ICallback;

import org.apache.commons.lang3.StringUtils;

public class ImageWallCopyAct extends Activity implements ICallback {
	ImageWallView wallView;

	@Override
	protected void onCreate(Bundle bd) {
		// Must come before setContentView for the title bar to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(bd);

		wallView = new ImageWallView(this);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			String d = b.getString("datas");
			if (StringUtils.isNotBlank(d)) {
				JSONArray list = JSONArray.parseArray(d);

				wallView.refreshData(list);
			}
		} else {
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
			// finish does not stop onCreate, so the wall view is still built and set as content
			// until the activity closes.
			finish();
		}

		wallView.setOnClickCallback(this);

		wallView.setTextColor(getResources().getColor(R.color.theme_light));

		setContentView(wallView);
	}

	@Override
	public void onCallback(Object... objs) {
		finish();
	}
}
