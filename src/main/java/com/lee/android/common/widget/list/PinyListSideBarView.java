/*
 * Draws 27 letters in equal-height cells and maps touches onto them. onTouchEvent turns the touch
 * height into a cell index and stores it in choose. It calls the listener only when the index
 * changes, then invalidates so onDraw shows that cell bold in the chosen color. Lifting or
 * cancelling the touch resets choose to -1.
 */
package com.lee.android.common.widget.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lee.android.common.R;
import com.lee.android.common.utils.DisplayUtils;

/**
 * 字母索引条：the letters A to Z and # from top to bottom. Touching or sliding over a letter tells
 * the listener, which scrolls the pinyin list to the group of that letter.
 */
public class PinyListSideBarView extends View {

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/**
	 * Told the letter under the finger each time it changes.
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String letter);
	}

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	/**
	 * The index of the letter under the finger, -1 when not touched.
	 */
	private int choose = -1;

	private Paint paint = new Paint();

	private float maxTextSize;

	private int textColor, chosenColor;

	public PinyListSideBarView(Context context) {
		super(context);
		init();
	}

	public PinyListSideBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		maxTextSize = DisplayUtils.dip2px(getContext(), 13);
		textColor = getResources().getColor(R.color.common_widget_sidebar_text);
		chosenColor = getResources().getColor(R.color.common_widget_sidebar_chosen);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float cellHeight = (float) getHeight() / LETTERS.length;
		// Text is capped at 13 dip but shrinks to 80% of a cell on a short bar, e.g. a 270 px bar
		// gives 10 px cells and 8 px text.
		paint.setTextSize(Math.min(maxTextSize, cellHeight * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? chosenColor : textColor);
			paint.setFakeBoldText(i == choose);
			// Since ascent is negative, this puts the middle of the glyphs, halfway between ascent
			// and descent, at the middle of cell i.
			float baseline = cellHeight * i + (cellHeight - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(LETTERS[i], width / 2f, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Y as a share of the height times 27, e.g. y 135 on a 270 px bar gives 13.5, cut to 13,
		// "N".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// A finger slid above or below the bar is held to the first or last letter.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Further moves inside the same cell cause no callback or redraw.
			if (index != choose) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			// Returning true on DOWN keeps the rest of the gesture coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

}
