package com.lee.android.common.http;

/**
 * File to upload: the local path, the file name sent with it and the form field it goes in.
 */
public class FileEntity {

	private String path;
	
	private String fileName;
	
	private String parameterName;

	public FileEntity(String path, String fileName, String parameterName) {
		this.path = path;
		this.fileName = fileName;
		this.parameterName = parameterName;
	}

	public String getPath() {
		return path;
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
