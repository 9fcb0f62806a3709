package com.lee.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.lee.android.common.http.ImageReq;

/**
 * 图片加载工具：one Volley ImageLoader with its own queue and a memory cache of the bitmaps
 * shown lately, and the decoding of local pictures to a bounded size.
 */
public class ImageUtils {

	private static volatile ImageUtils instance = null;

	private RequestQueue queue;

	private ImageLoader imageLoader;

	/**
	 * The queue is apart from the one of HttpUtils, so cancelling data requests leaves pictures
	 * loading.
	 */
	private ImageUtils(Context context) {
		queue = Volley.newRequestQueue(context);
		imageLoader = new ImageLoader(queue, new BitmapCache());
	}

	/**
	 * The application context of the first caller is kept, never an Activity.
	 */
	public static ImageUtils getInstance(Context context) {
		if (instance == null) {
			synchronized (ImageUtils.class) {
				if (instance == null) {
					instance = new ImageUtils(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Loads req's url into req's view. The view shows the no-image picture while loading and for
	 * a blank url, and the error picture when loading fails. An auto-height view takes the height
	 * that keeps the picture's aspect ratio at its width.
	 */
	public static void get(Context context, ImageReq req) {
		NetworkImageView view = req.getView();
		if (view == null) {
			return;
		}
		view.setDefaultImageResId(req.getNoImgResId());
		view.setErrorImageResId(req.getErrorImgResId());
		view.setAutoHeight(req.isAutoHeight());
		view.setImageUrl(req.getUrl(), getInstance(context).getImageLoader());
	}

	/**
	 * Decodes the picture at path so that it fits in maxWidth x maxHeight, keeping its aspect
	 * ratio. 0 for both gives the picture at full size; 0 for one bounds only the other. Returns
	 * null when the file cannot be decoded.
	 */
	public static Bitmap getImageThumbnail(String path, int maxWidth, int maxHeight) {
		if (path == null) {
			return null;
		}
		if (maxWidth <= 0 && maxHeight <= 0) {
			return BitmapFactory.decodeFile(path);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}
		float scale = getScale(width, height, maxWidth, maxHeight);
		// Decoding at a power of two below the wanted size keeps memory low; the exact size is
		// made after.
		int sampleSize = 1;
		while (width / (sampleSize * 2) >= width * scale && height / (sampleSize * 2) >= height * scale) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || scale >= 1f) {
			return bitmap;
		}
		int dstWidth = Math.max(1, Math.round(width * scale));
		int dstHeight = Math.max(1, Math.round(height * scale));
		if (bitmap.getWidth() == dstWidth && bitmap.getHeight() == dstHeight) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * The factor that fits width x height in maxWidth x maxHeight, at most 1 (never enlarged).
	 */
	private static float getScale(int width, int height, int maxWidth, int maxHeight) {
		float scale = 1f;
		if (maxWidth > 0) {
			scale = Math.min(scale, (float) maxWidth / width);
		}
		if (maxHeight > 0) {
			scale = Math.min(scale, (float) maxHeight / height);
		}
		return scale;
	}

	/**
	 * Memory cache of decoded bitmaps, an eighth of the memory the app may use.
	 */
	private static class BitmapCache implements ImageLoader.ImageCache {

		private LruCache<String, Bitmap> cache;

		public BitmapCache() {
			int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
			cache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			return cache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			cache.put(url, bitmap);
		}
	}

}
