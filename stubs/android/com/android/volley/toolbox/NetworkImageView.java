/*
 * A replacement of Volley's com.android.volley.toolbox.NetworkImageView, written for this project
 * from the app's calls: the app calls setAutoHeight(boolean) on it, which no served Volley has.
 * It sits in the Volley package and comes before the Volley jar, so this class is the one used;
 * the rest of Volley (ImageLoader and the queue) is the jar's.
 *
 * An ImageView that shows the picture at a url, loaded through an ImageLoader: the default
 * picture while loading or with no url, the error picture when loading fails. With
 * setAutoHeight(true) its height follows the picture's aspect ratio at the width it is given.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;

public class NetworkImageView extends ImageView {

	private String url;

	private ImageLoader imageLoader;

	/**
	 * The load in progress or done for url; null before the first load.
	 */
	private ImageLoader.ImageContainer container;

	private int defaultImageId;

	private int errorImageId;

	private boolean failed = false;

	private boolean autoHeight = false;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the picture at url. A null or empty url shows the default picture. The load starts
	 * at once when the view has a size, otherwise when it is laid out.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		this.url = url;
		this.imageLoader = imageLoader;
		loadImage(false);
	}

	/**
	 * Shown while the picture loads and when there is no url; shown at once if no picture is
	 * there yet.
	 */
	public void setDefaultImageResId(int defaultImage) {
		this.defaultImageId = defaultImage;
		if (defaultImage != 0 && !failed && !hasPicture()) {
			setImageResource(defaultImage);
		}
	}

	/**
	 * Shown when the picture cannot be loaded; shown at once if the load has failed already.
	 */
	public void setErrorImageResId(int errorImage) {
		this.errorImageId = errorImage;
		if (errorImage != 0 && failed) {
			setImageResource(errorImage);
		}
	}

	/**
	 * With true the height is worked out from the width and the aspect ratio of the picture shown.
	 */
	public void setAutoHeight(boolean autoHeight) {
		if (this.autoHeight != autoHeight) {
			this.autoHeight = autoHeight;
			requestLayout();
		}
	}

	private boolean hasPicture() {
		return container != null && container.getBitmap() != null;
	}

	private void showDefaultImage() {
		if (defaultImageId != 0) {
			setImageResource(defaultImageId);
		} else {
			setImageBitmap(null);
		}
	}

	/**
	 * @param inLayoutPass true when called from onLayout, where a picture from the memory cache
	 *            must not be set at once (setting it asks for a new layout)
	 */
	private void loadImage(final boolean inLayoutPass) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		boolean wrapWidth = lp != null && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT;
		boolean wrapHeight = lp != null && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT;
		int width = getWidth();
		int height = getHeight();
		// No size yet and none to wait for: onLayout loads it later.
		if (width == 0 && height == 0 && !wrapWidth && !wrapHeight) {
			return;
		}
		if (TextUtils.isEmpty(url) || imageLoader == null) {
			cancelLoad();
			failed = false;
			showDefaultImage();
			return;
		}
		// The same url is loading or shown already.
		if (container != null && url.equals(container.getRequestUrl())) {
			return;
		}
		cancelLoad();
		failed = false;
		showDefaultImage();

		// The picture is decoded no bigger than the view; a wrapped or auto side is not bounded.
		int maxWidth = wrapWidth ? 0 : width;
		int maxHeight = wrapHeight || autoHeight ? 0 : height;
		final String requestUrl = url;
		container = imageLoader.get(requestUrl, new ImageLoader.ImageListener() {

			@Override
			public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
				if (isImmediate && inLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
					return;
				}
				if (!requestUrl.equals(url)) {
					return;
				}
				Bitmap bitmap = response.getBitmap();
				if (bitmap != null) {
					setImageBitmap(bitmap);
				} else if (defaultImageId != 0) {
					setImageResource(defaultImageId);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (!requestUrl.equals(url)) {
					return;
				}
				failed = true;
				if (errorImageId != 0) {
					setImageResource(errorImageId);
				}
			}
		}, maxWidth, maxHeight);
	}

	private void cancelLoad() {
		if (container != null) {
			container.cancelRequest();
			container = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		loadImage(true);
	}

	/**
	 * A load still running is dropped, and starts again when the view is laid out once more. A
	 * picture already shown stays.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (container != null && container.getBitmap() == null) {
			cancelLoad();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (autoHeight && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
			int contentHeight = (int) ((long) contentWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
			setMeasuredDimension(width, contentHeight + getPaddingTop() + getPaddingBottom());
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
