/*
 * Stand-in for android-bootstrap's FontAwesomeText, which no registry serves (a small working
 * replacement): a TextView that shows one icon of the FontAwesome font. The font and the icon
 * names come from Debian's fonts-font-awesome, copied into the assets: the font as
 * FONT_ASSET, and its stylesheet as CSS_ASSET, from which the names ("fa-star", ...) are mapped to
 * the font's code points. Colour and size are the TextView's (android:textColor, android:textSize).
 * XML attribute: fa_icon (an icon name).
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.nortevia.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontAwesomeText extends TextView {
	private static final String TAG = "FontAwesomeText";
	public static final String FONT_ASSET = "fontawesome-webfont.ttf";
	public static final String CSS_ASSET = "font-awesome.css";

	/** One turn of startRotate takes this long. */
	public enum AnimationSpeed {
		SLOW(2000);

		private final long millis;

		AnimationSpeed(long millis) {
			this.millis = millis;
		}
	}

	private static Typeface font;
	/** Icon name to code point, read once from CSS_ASSET. */
	private static Map<String, Character> icons;

	public FontAwesomeText(Context context) {
		super(context);
		init(context, null);
	}

	public FontAwesomeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FontAwesomeText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setGravity(Gravity.CENTER);
		Typeface tf = getFont(context);
		if (tf != null) {
			setTypeface(tf);
		}
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontAwesomeText);
			String icon = a.getString(R.styleable.FontAwesomeText_fa_icon);
			a.recycle();
			if (icon != null) {
				setIcon(icon);
			}
		}
	}

	/** Shows the icon of that name ("fa-star"); an unknown name shows nothing. */
	public void setIcon(String name) {
		String key = name.trim();
		if (!key.startsWith("fa-")) {
			key = "fa-" + key;
		}
		Character glyph = getIcons(getContext()).get(key);
		if (glyph == null) {
			Log.w(TAG, "unknown icon " + name);
			setText("");
		} else {
			setText(String.valueOf(glyph.charValue()));
		}
	}

	/** Turns the icon round its centre until stopAnimation(). */
	public void startRotate(Context context, boolean clockwise, AnimationSpeed speed) {
		RotateAnimation rotate = new RotateAnimation(0, clockwise ? 360 : -360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(speed.millis);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.RESTART);
		startAnimation(rotate);
	}

	public void stopAnimation() {
		clearAnimation();
	}

	private static synchronized Typeface getFont(Context context) {
		if (font == null) {
			try {
				font = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
			} catch (RuntimeException e) {
				Log.w(TAG, "no font " + FONT_ASSET + ": " + e.getMessage());
			}
		}
		return font;
	}

	/**
	 * Reads the rules of the stylesheet: each ".fa-name:before" selector of a rule gets the code
	 * point of the rule's content ("\f005").
	 */
	private static synchronized Map<String, Character> getIcons(Context context) {
		if (icons == null) {
			icons = new HashMap<String, Character>();
			Pattern selector = Pattern.compile("\\.(fa-[a-z0-9-]+):before");
			Pattern content = Pattern.compile("content:\\s*\"\\\\([0-9a-fA-F]+)\"");
			AssetManager assets = context.getAssets();
			try {
				InputStream in = assets.open(CSS_ASSET);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				List<String> names = new ArrayList<String>();
				String line;
				while ((line = reader.readLine()) != null) {
					Matcher m = selector.matcher(line);
					while (m.find()) {
						names.add(m.group(1));
					}
					Matcher c = content.matcher(line);
					if (c.find()) {
						char glyph = (char) Integer.parseInt(c.group(1), 16);
						for (String n : names) {
							icons.put(n, glyph);
						}
					}
					if (line.contains("}")) {
						names.clear();
					}
				}
				reader.close();
			} catch (IOException e) {
				Log.w(TAG, "no icon names " + CSS_ASSET + ": " + e.getMessage());
			}
		}
		return icons;
	}
}
