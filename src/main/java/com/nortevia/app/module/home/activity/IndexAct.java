/*
 * Startup screen: it shows the app version tagged by environment, records device details and
 * registers push notifications, then posts an init request to the server. The reply stores or
 * clears the user and car info and decides whether an update is offered. With no update, or when
 * the request fails, control passes to the welcome or home screen. Accepting an update starts
 * DownloadFilesTask, which streams the package to external storage, resuming from the byte offset
 * held in nPos, checks its package name and signatures against this app, and then opens the system
 * installer or offers a retry.
 */
package com.nortevia.app.module.home.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.DeviceInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IndexAct extends Activity {
	private final String modelName="IndexAct";
	private TextView version;
	
	/**
	 * Count of package bytes already written to disk. It lives on the activity rather than the
	 * task, so a retry resumes where the last attempt stopped; it is reset to 0 when a finished
	 * file fails the signature check.
	 */
	private long nPos=0;
	/**
	 * Full package URL built by update(); the retry dialog hands the same URL to the next task.
	 */
	private String dowloadUrl;
	private DownloadFilesTask downloadFilesTask;
	private TextView loaddingText;
	private FontAwesomeText loadingImg;
	private ProgressBar progressBar;
	private String updateRemark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		
		loaddingText=(TextView)findViewById(R.id.com_loading_text); 
		loaddingText.setText("程序启动中，请稍后...");
		
		loadingImg=(FontAwesomeText)findViewById(R.id.com_loading_img);
		loadingImg.startRotate(this,true, FontAwesomeText.AnimationSpeed.SLOW);
		
		progressBar=(ProgressBar)findViewById(R.id.com_loading_progress);
		progressBar.setVisibility(View.GONE);
		
		version=(TextView) findViewById(R.id.com_version);
		PackageManager manager;
		try {
			manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			String versionName=info.versionName;
			
			//非线上版本，版本号后面的标记不一样
			String app=MainApp.getAppProp("env", "");
			// Picks the version label from the "env" property: "dev", "dev_test" and "online_dev"
			// wrap versionName in the app label plus a suffix, "online" leaves it unchanged, and
			// any other value only appends a trailing marker.
			if(app.equals("dev")){
				versionName="车来网"+versionName+" 开发调试版";
			}else if(app.equals("dev_test")){
				versionName="车来网"+versionName+" 开发测试版";
			}else if(app.equals("online")){
				//线上版本不加标记
			}else if(app.equals("online_dev")){
				versionName="车来网"+versionName+" beta";
			}else{
				versionName+=" 未知";
			}
			version.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If this package can't be looked up, the version label is hidden rather than shown
			// blank.
			version.setVisibility(View.GONE);
		}
		
		// Device info must be stored before systemInit runs, because systemInit reads the IMEI
		// from MainApp.getDeviceInfo() into the request parameters.
		initDevice();
		initBaiduMessage();
		systemInit("nortevia");
	}
	
	@Override
	protected void onDestroy() {
		MainApp.logClientInfo(this,"启动页","destroy",false,null);
		super.onDestroy();
	}
	
	private void initBaiduMessage(){
		
		// Registration with the API key runs only when MainApp reports no existing binding, but
		// the notification builder below is set on every launch.
		if(MainApp.hasBind(getApplicationContext())==false){
			//以API Key方式登录
			PushManager.startWork(getApplicationContext(),
					0, 
					MainApp.getEnvProp("baidu.key", ""));    	
	        PushManager.enableLbs(getApplicationContext());
		}
        Resources resource = getResources();  
        String pkgName = getPackageName(); 
        
        // Layout and view ids are looked up by name at run time; getIdentifier returns 0 for a
        // name the package doesn't contain.
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
              getApplicationContext(), 
              resource.getIdentifier(
                "notification_custom_builder", "layout", pkgName), 
              resource.getIdentifier("notification_icon", "id", pkgName), 
              resource.getIdentifier("notification_title", "id", pkgName), 
              resource.getIdentifier("notification_text", "id", pkgName));
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon); 
        cBuilder.setLayoutDrawable(R.drawable.ic_launcher);  
        // Registers the builder under id 1: FLAG_AUTO_CANCEL removes a notification once it is
        // tapped, and the defaults add sound and vibration.
        PushManager.setNotificationBuilder(this, 1, cBuilder);
        
	}

	private void systemInit(String client){
		Map<String, String> params = new HashMap<String, String>();
		PackageManager manager;
		try {
			manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			int curVersionCode=info.versionCode;
			
			// If the package lookup fails, versionCode is just left out of the request and startup
			// goes on.
			params.put("versionCode", curVersionCode+"");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		params.put("imei", MainApp.getDeviceInfo().getImei());
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		// client travels as a query parameter, while versionCode, imei and emm go in the POST
		// body.
		HttpReq req=new HttpReq(MainApp.getAppCtx()+"/SysAction/initNew.do?client="+client, params);
		
		
		// Caching is off so each launch gets a fresh update decision and fresh user state.
		req.setShowMask(true);
		req.setShouldCache(false);
		HttpUtils.post(this, req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The response is expected to be JSON with a boolean "success"; when that is true,
				// "result" holds a JSON string that is parsed a second time.
				String rp=msg.getData().getString("response");
				JSONObject jo=JSONObject.parseObject(rp);
				boolean success=jo.getBooleanValue("success");
				if(success){
					String resultStr=jo.getString("result");
					JSONObject result=JSONObject.parseObject(resultStr);
					
					//保存用户信息
					JSONObject user=result.getJSONObject("user");
					// user may be null, and setUserInfo handles that case by clearing state.
					setUserInfo(user);
					
					//检查是否更新
					JSONObject version=result.getJSONObject("version");
					boolean isupdate=version.getBooleanValue("isUpdate");
					// When an update is offered, navigation waits on the dialog: cancel calls
					// startNextAct and confirm starts the download.
					if(isupdate){
						IndexAct.this.update(version);
					}else{
						startNextAct();
					}
				}else{
					// A failed init still lets the user in, only without fresh user data or an
					// update check.
					Toast.makeText(IndexAct.this, "网络不给力，请稍后再试！", Toast.LENGTH_SHORT).show();
					startNextAct();
				}
			}
		});
	}
	
	private void startNextAct(){
		// First visit goes to the welcome pages, whose start button calls MainApp.setVisited();
		// otherwise it goes straight to the home screen.
		if(MainApp.isFirstVisit()){
			ActivityHelper.replaceAct(this, WelComeAct.class,null);
		}else{
			ActivityHelper.replaceAct(this, HomeAct.class,null);
		}
	}
	
	/**
	 * Builds the update dialog from the server's version object: name and remark make up the
	 * message (trimToEmpty turns null into empty), path becomes the download URL, and force
	 * decides whether a cancel button exists.
	 */
	private void update(JSONObject version) {
		
		//获取是否强制更新，如果是强制更新，则不出现取消按钮
		String name=version.getString("name");
		name=StringUtils.trimToEmpty(name);
		String remark=version.getString("remark");
		remark=StringUtils.trimToEmpty(remark);
		boolean force=version.getBooleanValue("force");
		updateRemark=name+"\n"+remark;
		
		//更新APP
		//获取下载地址
		dowloadUrl=MainApp.getAppCtx()+"/"+version.getString("path");
		// Appends appId with the right separator: path "pkg/app.apk" gives
		// ctx+"/pkg/app.apk?appId=…", while "pkg/app.apk?v=3" gives "…?v=3&appId=…".
		if(dowloadUrl.indexOf("?")>-1){
			dowloadUrl+="&";
		}else{
			dowloadUrl+="?";
		}
		dowloadUrl+="appId="+MainApp.appId;
		
		AlertDialog.Builder builder= new AlertDialog.Builder(IndexAct.this);
		builder.setTitle(R.string.check_new_version)
				.setMessage(updateRemark)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					//创建异步下载类  
		            downloadFilesTask = new DownloadFilesTask(IndexAct.this, dowloadUrl);
		            downloadFilesTask.execute();
				}
		});
		
		
		//屏蔽所有按键，对话框只能通过按钮关闭
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Both branches return true, so every key, back included, is consumed and the
				// dialog can only close through its buttons.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {  

		        	return true;  
		        } else {  
		        	return true;
		        }
			}
			
		});

		// A forced update offers only the OK button, so downloading is the only way on, and it
		// calls MainApp.clearVisited().
		if(!force){
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						startNextAct();
					}
			});
		}else{
			//强制升级
			MainApp.clearVisited();
		}
		
		builder.create().show();
	}
	
	
	/**
	 * Downloads the package on a background thread and reports 0–100 progress to the loading text
	 * and bar. Back on the UI thread it either launches the installer or offers retry or exit.
	 */
	class DownloadFilesTask extends AsyncTask<String, Integer, Boolean> { //第一个泛型String:传递给后台的参数；第二个Integer:进度值类型；第三个Boolean:后台任务的返回值类型
      private String urlString; //下载地址
      private Context context;
      
      private String filename;
      private String filePath;

      /**
       * The constructor updates views, so it has to be created on the UI thread, as both callers
       * (dialog button handlers) do.
       */
      public DownloadFilesTask(Context context, String urlString) {
        this.context = context;
        this.urlString = urlString;

        //设置下载后文件的名称
        filename = "NorteVia.apk";
        
        // The package is saved as NorteVia.apk in Download under the external storage root;
        // onPostExecute builds the installer Uri from this same path.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";

        loaddingText.setText("车来网客户端更新中... "+ 0 +"/100");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
			
      }
      
      public void attach(Context context){
    	  this.context = context;
      }
      
      public void detach(){
    	  this.context = null;
      }
      
      @Override
      protected Boolean doInBackground(String... params) {
         try {
        	//下载函数
             //链接网络  
             URL url = new URL(urlString);  
             //打开链接  
             URLConnection conn = url.openConnection();
             //定义已下载长度。设置从N个字节开始读取
             conn.setRequestProperty("Accept-Encoding", "identity");
             conn.setRequestProperty("connection", "close"); 
             // Asks only for the bytes still missing: with 1000 bytes stored the header is
             // "bytes=1000-". Identity encoding keeps the reported length equal to the raw byte
             // count that progress depends on.
             conn.setRequestProperty("Range", "bytes="+nPos+"-");  
           
             //链接   
             conn.connect();  
             //获取文件长度  			
             long lenghtOfFile = conn.getContentLength() + nPos;  

             File file = new File(filePath);
             if (!file.exists()) {  
                 file.mkdirs();  
             }
             File outputFile = new File(file, filename);
             // A fresh start (nPos 0) deletes any leftover file so stale bytes can't remain; on
             // resume the file is kept and writing seeks to nPos.
             if (nPos == 0 && outputFile.exists()) {  
                 outputFile.delete();  
             }
             
             //定义输入流  
             InputStream input = new BufferedInputStream(conn.getInputStream());
             RandomAccessFile raf = null;
             try {
             //定义随机读取文件对象，也是写的对象。  指定文件的写入类型为读写
             raf = new RandomAccessFile(outputFile, "rw");
             //定义读取的长度  
             int len = -1;  
             //定义缓存的大小  
             byte[] buffer = new byte[1024];

             //从已下载的位置开始写
             raf.seek(nPos);
             // Each chunk of up to 1024 bytes is written and added to nPos, then progress is
             // nPos*100/lenghtOfFile, where the total is remaining plus stored. With 1000 stored
             // and 9000 reported the total is 10000, and at nPos 5000 progress is 50.
             while ((len = input.read(buffer)) != -1) {
                 //把文件追加到后边
                 raf.write(buffer, 0, len);
                 //记录下载的大小
                 nPos = nPos + len;
                
                //当前下载的进度  
                int progress = (int)(nPos*100/lenghtOfFile);
                publishProgress(progress);
             }
             } finally {
                 // The nested finally closes the input stream even if closing the file throws.
                 try {
                     if (raf != null) raf.close();
                 } finally {
                     input.close();
                 }
             }

             // Success needs some bytes written and a package whose name and signatures match this
             // app. A mismatch resets nPos and deletes the file so a retry starts from zero, while
             // a thrown exception leaves nPos as it is so the retry resumes.
             if(nPos>0 && isSignedLikeThisApp(outputFile)) return true;
             if(nPos>0){
                 //安装包与当前应用的包名或签名不一致，删除后重新下载
                 nPos=0;
                 outputFile.delete();
             }
             return false;
         }catch (Exception e){
        	e.printStackTrace();
            return false;
         }
      }
   
		// 更新进度  
	    @Override  
	    protected void onProgressUpdate(Integer... progress) {  
	    	// Runs on the UI thread, so the views can be updated directly.
	    	loaddingText.setText("车来网客户端更新中... "+ progress[0] +"/100");
	    	progressBar.setProgress(progress[0]);
	    }  

      // 安装APK  
      @Override  
      protected void onPostExecute(Boolean result) {  

    	 // Opens the installer on the saved file with the package MIME type in a new task, then
    	 // finishes this activity.
    	 if(result){
    		Intent intent = new Intent(Intent.ACTION_VIEW);  
    	     intent.setDataAndType(Uri.fromFile(new File(filePath,  filename)),  
    	                      "application/vnd.android.package-archive");  
    	     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
    	     startActivity(intent);
    	     IndexAct.this.finish();
    	 }else{
    		 // 下载失败
    		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		 builder.setTitle("下载失败");
    		 builder.setMessage("是否尝试再次更新？点击取消退出软件。");
    		 
    		 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
                       @Override  
                       public void onClick(DialogInterface dialog, int which) {
                            IndexAct.this.finish();                              
                       }  
               });
    		 
    		 builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//创建异步下载类  
		            downloadFilesTask = new DownloadFilesTask(IndexAct.this, urlString);
		            downloadFilesTask.execute();
				}
			});
    		 
    		 builder.create().show();
    	 }  
      }  
    }
	
	 
	/**
	 * 检查安装包的包名和签名是否与当前应用一致
	 */
	private boolean isSignedLikeThisApp(File apk){
		// Reads the package name and signatures from the downloaded archive; a null result (file
		// not parsable) or a different package name fails at once.
		PackageManager pm=getPackageManager();
		PackageInfo archive=pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if(archive==null || !getPackageName().equals(archive.packageName)){
			return false;
		}
		try {
			PackageInfo installed=pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Requires at least one signature and an exact match with the installed app's array,
			// with the same count and order.
			return archive.signatures!=null && archive.signatures.length>0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * 设置用户信息或车辆信息
	 * @param user
	 */
	private void setUserInfo(JSONObject user){
		// A non-null user is stored. Car info is built only when CAR_ID is non-zero (getIntValue
		// yields 0 when the key is absent), copying the server's upper-case fields into CarInfo.
		if(user!=null){
			MainApp.setUserIofo(user);
			int carId=user.getIntValue("CAR_ID");
			if(carId!=0){
				CarInfo car=new CarInfo();
				car.setBrandImg(user.getString("BRAND_LOGO"));
				car.setBrandName(user.getString("BRAND_NAME"));
				car.setTypeName(user.getString("TYPE_NAME"));
				car.setLabelCn(user.getString("CAR_NAME"));
				car.setImg(user.getString("CAR_IMG"));
				car.setCuid(user.getString("CAR_ID"));
				car.setCylinderCount(user.getIntValue("CYLINDER_COUNT"));
				car.setFirstMaintenanceKm(user.getIntValue("FIRST_MAINTENANCE_KM"));
				car.setPeriodMaintenanceKm(user.getIntValue("PERIOD_MAINTENANCE_KM"));
				car.setPeriodMaintenanceMonth(user.getIntValue("PERIOD_MAINTENANCE_MONTH"));
				
				MainApp.setCarInfo(car);
			}
		}else{
			// For a null user: if car info remains, only the user info is cleared and the car is
			// kept; otherwise logOut is called.
			if(MainApp.getCarInfo()!=null){
				//删除之前用户信息，但是车辆信息还在
				MainApp.setUserInfo(null);
			}else{
				//没有车辆信息，退出登录
				MainApp.logOut();
			}
		}
	}
	
	private void initDevice(){
		DeviceInfo deviceInfo=new DeviceInfo();
		
		// IMEI and IMSI are stored exactly as TelephonyManager returns them, with no check for
		// null.
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				
		String imei=tm.getDeviceId();

		String imsi=tm.getSubscriberId();

		DisplayMetrics dm = new DisplayMetrics();  
		// Fills dm with the default display's size in pixels.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		deviceInfo.setImei(imei);
		deviceInfo.setImsi(imsi);
		
		deviceInfo.setHeigthPixles(dm.heightPixels);
		deviceInfo.setWidthPixles(dm.widthPixels);
		
		deviceInfo.setModel(android.os.Build.MODEL);
		deviceInfo.setRelease(android.os.Build.VERSION.RELEASE);
		deviceInfo.setSdk(android.os.Build.VERSION.SDK);
		deviceInfo.setManufacturer(android.os.Build.MANUFACTURER);
		
		Log.i("boco", deviceInfo.getRelease()+","+deviceInfo.getSdk()+","+deviceInfo.getModel());
		
		// Must finish before systemInit reads the IMEI from MainApp.
		MainApp.setDeviceInfo(deviceInfo);
	}
}
