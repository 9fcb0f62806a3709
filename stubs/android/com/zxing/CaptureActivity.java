/*
 * Stand-in for the zxing barcode scanner screen, which no registry serves: scanning needs a
 * camera, so this screen only says that scanning is not available here. Back returns
 * RESULT_CANCELED with no "result" extra.
 */
package com.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		TextView text = new TextView(this);
		text.setText("此设备无法扫描，请返回手动输入号码");
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		text.setGravity(Gravity.CENTER);
		int pad = (int) (24 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		setContentView(text);
	}
}
