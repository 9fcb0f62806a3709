/*
 * Stand-in for android-bootstrap's BootstrapButton, which no registry serves (a small working
 * replacement): a Button with rounded corners in the colour of its type.
 * XML attribute: bb_type (defaultType, primary, success, info, warning, danger); the text is
 * android:text.
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.nortevia.app.R;

public class BootstrapButton extends Button {
	/** Fill colours by bb_type: defaultType, primary, success, info, warning, danger. */
	private static final int[] COLORS = { 0xFFFFFFFF, 0xFF428BCA, 0xFF5CB85C, 0xFF5BC0DE, 0xFFF0AD4E, 0xFFD9534F };

	public BootstrapButton(Context context) {
		super(context);
		init(0);
	}

	public BootstrapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BootstrapButton);
		int type = a.getInt(R.styleable.BootstrapButton_bb_type, 0);
		a.recycle();
		init(type);
	}

	private void init(int type) {
		int color = COLORS[type >= 0 && type < COLORS.length ? type : 0];
		float radius = 4 * getResources().getDisplayMetrics().density;
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, shape(darker(color), radius));
		background.addState(new int[0], shape(color, radius));
		setBackgroundDrawable(background);
		setTextColor(type == 0 ? Color.DKGRAY : Color.WHITE);
	}

	private static GradientDrawable shape(int color, float radius) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(radius);
		shape.setStroke(1, darker(color));
		return shape;
	}

	private static int darker(int color) {
		return Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
	}
}
