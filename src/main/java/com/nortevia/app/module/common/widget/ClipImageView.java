/*
 * Lets the user place a picture under a fixed frame and then cut out the framed square.
 * setImageBitmap clears the centred flag and requests layout, so onLayout centres the new picture
 * at its natural size once the view has a size. After that, each touch event rebuilds one Matrix
 * from savedMatrix, the copy taken when the gesture began, and curScale carries the zoom across
 * gestures so the limits hold in total.
 */
package com.nortevia.app.module.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、缩放的图片，配合ClipView的框截取头像
 * 
 * One finger moves the picture, two fingers zoom it (from 1 to 4 times the size it was set at).
 * clip() returns what lies inside ClipView's square frame: BORDERDISTANCE pixels in from the left
 * and right edges, centred vertically.
 */
public class ClipImageView extends ImageView {

	/**
	 * DRAG starts at the first finger down, ZOOM once a second finger lands far enough away, and
	 * NONE follows when any finger lifts.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private static final float MAX_SCALE = 4f;

	private Matrix matrix = new Matrix();
	/**
	 * Each move rebuilds matrix from this copy, so the offsets are measured from the start of the
	 * gesture instead of piling up event by event.
	 */
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the zoom began; every later spacing is divided by it.
	 */
	private float oldDist = 1f;
	/** 当前相对初始大小的缩放倍数 **/
	private float curScale = 1f;
	/**
	 * curScale as it was when the zoom began, so the clamp applies to the total scale and not only
	 * to this gesture's share.
	 */
	private float savedScale = 1f;
	/** 图片是否已摆到框的中间 **/
	private boolean centered = false;

	public ClipImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		centered = false;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!centered) {
			center();
		}
	}

	/**
	 * 把图片的中心放到视图的中心
	 */
	private void center() {
		Drawable d = getDrawable();
		// With no drawable, or before the view is measured, centered stays false, so the next
		// layout tries again.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		matrix.reset();
		// The picture is moved without scaling: a 400x300 picture in a 720x1000 view is shifted by
		// (160, 350).
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth()) / 2f,
				(getHeight() - d.getIntrinsicHeight()) / 2f);
		curScale = 1f;
		setImageMatrix(matrix);
		centered = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A second finger within 10 pixels does not start a zoom, and this also keeps the
			// later ratio from dividing by a tiny distance.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				savedScale = curScale;
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture, and the finger still down moves nothing until a
		// fresh ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float scale = newDist / oldDist;
					// Keeps the total scale within 1..MAX_SCALE of the size the picture was set at.
					float total = Math.max(1f, Math.min(MAX_SCALE, savedScale * scale));
					// Example: with savedScale 3 and a pinch ratio of 2, total is capped from 6 to
					// 4, so the step applied about the midpoint is 4/3.
					scale = total / savedScale;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
					curScale = total;
				}
			}
			break;
		}
		// The matrix is applied on every event, even on DOWN and UP where it has not changed.
		setImageMatrix(matrix);
		return true;
	}

	/** 两指间的距离 **/
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** 两指的中点 **/
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 截取框内的图片
	 * 
	 * @return 框内部分，边长为视图宽度减去两边的BORDERDISTANCE
	 */
	public Bitmap clip() {
		int width = getWidth();
		int height = getHeight();
		// Renders the view as the user sees it, with the current matrix, into an offscreen bitmap
		// the size of the view.
		Bitmap whole = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		draw(new Canvas(whole));
		// With a 720-wide view and a BORDERDISTANCE of 50, the side is 620 and the crop starts at
		// y = (height - 620) / 2.
		int borderlength = width - 2 * ClipView.BORDERDISTANCE;
		Bitmap clipped = Bitmap.createBitmap(whole, ClipView.BORDERDISTANCE,
				(height - borderlength) / 2, borderlength, borderlength);
		// createBitmap can return its source bitmap itself, so the whole bitmap is recycled only
		// when a separate copy was made.
		if (clipped != whole) {
			whole.recycle();
		}
		return clipped;
	}
}
