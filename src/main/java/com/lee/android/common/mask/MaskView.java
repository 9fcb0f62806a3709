/*
 * Loading indicator that inflates the shared com_mask layout into itself, sets a fixed message and
 * starts the icon spinning as soon as it is constructed, with no way to stop or hide it here.
 */
package com.lee.android.common.mask;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.lee.android.common.R;

public class MaskView extends FrameLayout {

	private FontAwesomeText loadingImg;
	private TextView loadingText;
	
	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Passing this with attach set to true adds the layout as children, so the findViewById
		// calls below search the inflated tree.
		LayoutInflater.from(getContext()).inflate(R.layout.com_mask, this, true);
		
		loadingText = (TextView) findViewById(R.id.com_loading_text);
		loadingImg = (FontAwesomeText) findViewById(R.id.com_loading_img);
		
		loadingText.setText("加载中...");
		loadingImg.startRotate(getContext(), true, FontAwesomeText.AnimationSpeed.SLOW);
	}

}
