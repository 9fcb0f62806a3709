/*
 * Describes one image to upload by its file path, file name and request parameter name. The full
 * image and a size-bounded thumbnail are each loaded only on first request and then reused.
 */
package com.lee.android.common.http;

import android.graphics.Bitmap;

import com.lee.android.common.utils.ImageUtils;

public class BitmapEntity {

	private Bitmap bitmap;
	private Bitmap thumb;
	
	private String path;
	
	private String fileName;
	
	private String parameterName;
	
	private int maxWidth, maxHeight;

	public BitmapEntity(String path, String fileName, String parameterName, int maxWidth, int maxHeight) {
		this.path = path;
		this.fileName = fileName;
		this.parameterName = parameterName;
		
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * Passes 0, 0 as size bounds, unlike getThumb. The result is cached in bitmap, so a later
	 * change to the file on disk is not reloaded.
	 */
	public Bitmap getBitmap() {
		if(bitmap == null)
			bitmap = ImageUtils.getImageThumbnail(path, 0, 0);
		return bitmap;
	}

	public String getPath() {
		return path;
	}
	
	/**
	 * Loads once using the constructor's maxWidth and maxHeight, then caches the result in thumb.
	 * path has no setter, so both cached bitmaps stay tied to the same file.
	 */
	public Bitmap getThumb() {
		if(thumb == null)
			thumb = ImageUtils.getImageThumbnail(path, maxWidth, maxHeight);
		return thumb;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}
	
}
