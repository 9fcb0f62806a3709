/*
 * Checks the server for a newer app build and, when one exists, lets the user download it.
 * checkUpdate sends the current version code, IMEI and log path in a GET request tagged
 * WHAT_GETVERSION. The lazily built handler parses the response and routes it to
 * doCheckNewVersion, which shows either a toast or an update dialog. Confirming the dialog queues
 * a DownloadManager job and saves its id in preferences, where UpdateComleteReceiver later matches
 * it to start the install.
 */
package com.nortevia.app.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.SpUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateManager {
	private Handler handler;
	private final String modelName="checkUpdate";
	private Context mContext;
	/** 更新说明*/
	private String updateRemark = null;
	/** 更新链接*/
	private String dowloadUrl = null;
	/** 下载id*/
	private long downloadId = 0;
	/**
	 * Tags the request in checkUpdate so the shared handler can tell its response apart.
	 */
	private final int WHAT_GETVERSION = 0x1;
	
	public UpdateManager(Context context) {
		this.mContext = context;
	}
	/**
	 * 检测软件更新
	 */
	public void checkUpdate() {
		Map<String,String> params= new HashMap<String,String>();
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			int curVersionCode = info.versionCode;
			params.put("versionCode", String.valueOf(curVersionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		params.put("imei", MainApp.getDeviceInfo().getImei());
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		HttpReq req = new HttpReq(MainApp.getAppCtx()
				+"/SysAction/checkVersionNew.do?client=nortevia", params);
		req.setWhat(WHAT_GETVERSION);
		req.setShowMask(false);
		HttpUtils.get(mContext, req, getHandler());
	}
	
	private Handler getHandler() {
		// The handler is created once and reused, so repeated checks share it.
		if(handler == null) {
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					String rp = msg.getData().getString("response");
					JSONObject jo = JSONObject.parseObject(rp);
					switch (msg.what) {
						case WHAT_GETVERSION:
							doCheckNewVersion(jo);
							break;
						default:
							break;
					}
				}
			};
		}
		return handler;
	}
	
	@SuppressLint("NewApi")
	private void doCheckNewVersion(JSONObject jo){
		try {
			// When success is false the server's msg is shown; when success is true but isUpdate
			// is false, an up-to-date toast is shown.
			boolean success = jo.getBooleanValue("success");
			if(success) {
				JSONObject result = jo.getJSONObject("result");
				boolean isupdate = result.getBooleanValue("isUpdate");
				if (isupdate) {
					updateRemark = result.getString("name") + "\n" + result.getString("remark");
					dowloadUrl = MainApp.getAppCtx() + "/" + result.getString("path");
					// Appends appId with the right separator: path "apk/app.apk" becomes
					// ".../apk/app.apk?appId=...", while "down.do?id=5" becomes
					// ".../down.do?id=5&appId=...".
					if(dowloadUrl.indexOf("?")>-1) {
						dowloadUrl += "&";
					}else{
						dowloadUrl += "?";
					}
					dowloadUrl += "appId=" + MainApp.appId;
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
			        builder.setTitle(R.string.check_new_version) .setMessage(updateRemark)  
			        .setPositiveButton(R.string.button_ok,  
			                new DialogInterface.OnClickListener() {   
			                        @SuppressLint("NewApi")
									@Override  
			                        public void onClick(DialogInterface dialog, int which) {
										DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
										Uri uri = Uri.parse(dowloadUrl);
										DownloadManager.Request request = new DownloadManager.Request(uri);
										// The query is cut off before the last path segment is
										// taken, so ".../apk/app.apk?appId=..." is saved as
										// app.apk.
										String fileName = StringUtils.substringAfterLast(StringUtils.substringBefore(dowloadUrl, "?"), "/");
										request.setDestinationInExternalFilesDir(mContext, null, fileName);  
										request.setTitle(mContext.getString(R.string.app_name));
										request.setDescription(updateRemark);
										request.setVisibleInDownloadsUi(true);
										
										// 下载中及下载完成后在通知栏显示
										request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
										request.setMimeType("application/vnd.android.package-archive");
										downloadId = downloadManager.enqueue(request);
										// UpdateComleteReceiver compares against this stored id
										// when the download-complete broadcast arrives; each new
										// enqueue replaces it.
										SpUtils.putLong(mContext, "updateDownloadId", downloadId);
					  	    	}  
			                });
			        // 屏蔽按键，对话框不能通过返回键关闭
			        builder.setOnKeyListener(  
			                new DialogInterface.OnKeyListener() {    
			                @Override  
			                public boolean onKey(DialogInterface dialog, int keyCode,  
			                        KeyEvent event) {  
			                    // Consuming every key stops the back key from closing the dialog.
			                    return true;  
			                }  
			            });  
			        boolean force = result.getBooleanValue("force");
			        // Without the force flag a cancel button is added; a forced update offers only
			        // the download button.
			        if(!force) {
			        	builder.setNegativeButton(R.string.button_cancel,  
				                new DialogInterface.OnClickListener() {  
				                        @Override  
				                        public void onClick(DialogInterface dialog, int which) {  
				                        	  
				                    }  
				                });  
			        }
			        builder.create().show();
				} else {
					Toast.makeText(mContext, "当前版本为最新版本", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(mContext, jo.getString("msg"), Toast.LENGTH_LONG).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
