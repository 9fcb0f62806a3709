/*
 * Pairs an HttpReq's URL and optional string parameters with a list of FileEntity items to upload.
 */
package com.lee.android.common.http;

import java.util.List;
import java.util.Map;

/**
 * 可以通过该类封装 http/https 数据请求中包含文件上传的请求数据
 * 
 */
public class FileUploadReq extends HttpReq {

	/**
	 * Holds the list exactly as given by either constructor or the setter, so null is kept as
	 * null.
	 */
	private List<FileEntity> fileList = null;
	
	public FileUploadReq(String url, List<FileEntity> fileList) {
		super(url);
		this.fileList = fileList;
	}

	public FileUploadReq(String url, Map<String, String> params, List<FileEntity> fileList) {
		super(url, params);
		this.fileList = fileList;
	}

	public List<FileEntity> getFileList() {
		return fileList;
	}

	public void setFileList(List<FileEntity> fileList) {
		this.fileList = fileList;
	}
	
}
