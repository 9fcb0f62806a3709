/*
 * Settings screen for the account. Most rows open MineSettingAct with a "type" string naming the
 * page to show, and the update row runs UpdateManager's check. Logging out notifies the server,
 * clears the local session and brings the home screen to the top. Clearing the cache runs on a
 * worker thread: it keeps the current user, car, device, location and secret info across a wipe of
 * local preferences, then reports back through a handler that shows a toast on the main thread.
 */
package com.nortevia.app.module.mine.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.DeviceInfo;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.SecretInfo;
import com.nortevia.app.common.UpdateManager;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.mine.view.MineSettingFeedView;
import com.lee.android.common.cache.DataCleanManager;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.SpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户设置
 *
 *
 */

public class MineUserSettingAct extends BaseActionBarReturnAct implements View.OnClickListener {

	/**
	 * Read once in onCreate and not refreshed afterwards; the logout button's visibility and the
	 * information row both decide on this snapshot.
	 */
	private UserInfo userInfo;
	private RelativeLayout setting,feedBack,about;
	private RelativeLayout cleanCache;
	private Button loginout;
	private MineSettingFeedView mineSettingFeedView;
    /**
     * Created with this activity in onCreate and used only by the update row.
     */
    private UpdateManager update;

	private ImageView imageView1,imageView2,imageView3,imageView4,imageView5,imageView6;

    //相关参数
	private final String modelName = "MineUserSettingAct";
	/**
	 * Log tag recorded each time a cache clean is started.
	 */
	private final String modelCleanCache = "modelCleanCache";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);

        setContentView(R.layout.mine_users_setting);
        update = new UpdateManager(this);
        setTitle("用户设置");
        userInfo = MainApp.getUserInfo();
        initView();
	    }
   private void initView(){
           setting = (RelativeLayout) findViewById(R.id.setting);
           setting.setOnClickListener(this);

       cleanCache = (RelativeLayout) findViewById(R.id.cleanchace);
       // Cache cleaning and logout use their own listeners, so onClick only handles the rows that
       // open other pages or check for updates.
       cleanCache.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View arg0) {
               CleanCache();
           }
       });

           information = (RelativeLayout) findViewById(R.id.infomation);
           information.setOnClickListener(this);

           feedBack = (RelativeLayout) findViewById(R.id.feedback);
           feedBack.setOnClickListener(this);

           UseHelp = (RelativeLayout) findViewById(R.id.help);
           UseHelp.setOnClickListener(this);

           checkUpdate = (RelativeLayout) findViewById(R.id.update);
           checkUpdate.setOnClickListener(this);

           about = (RelativeLayout) findViewById(R.id.about);
           about.setOnClickListener(this);

           loginout = (Button) findViewById(R.id.loginout);
           // With no signed-in user the logout button is hidden.
           if (userInfo == null) {
               loginout.setVisibility(View.GONE);
           }
           loginout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   LoginOut();
               }
           });
           // Logged each time this screen's views are built.
           OperationLogMgr.getInstance().logClientInfo(modelName);// 添加客户端操作日志
       }

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.setting) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "setting");
				ActivityHelper.toAct(this, MineSettingAct.class, bundle);
			}else if(v.getId()==R.id.infomation){
                // Personal information needs a user; without one, the login screen replaces this
                // one.
                if(userInfo!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "infomation");
                    ActivityHelper.toAct(this, MineSettingAct.class, bundle);
                }else{
                    ActivityHelper.replaceAct(this, LoginAct.class, null);
                }
			}else if(v.getId()==R.id.feedback){
                Bundle bundle = new Bundle();
                bundle.putString("type", "feedback");
			    ActivityHelper.toAct(this, MineSettingAct.class, bundle);
            }else if(v.getId()==R.id.help){
                Bundle bundle = new Bundle();
                bundle.putString("type", "help");
                ActivityHelper.toAct(this, MineSettingAct.class, bundle);
            }else if(v.getId()==R.id.update){
                update.checkUpdate();
            }else if(v.getId()==R.id.about){
                Bundle bundle = new Bundle();
                bundle.putString("type", "about");
                ActivityHelper.toAct(this, MineSettingAct.class, bundle);
		    }
		}

     /**
      * Sends the logout GET with a null handler, so its reply is ignored and the local logout
      * below happens whatever the server answers. The local modelName shadows the field, so the
      * logged path names the logout action.
      */
     private void LoginOut() {
	    String modelName = "MineUserLoginOut";
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("emm", OperationLogMgr.getModelPath(modelName));// 添加业务参数：操作流水日志
      String url = MainApp.getAppCtx() + "/json/loginout.do";
	    HttpReq req = new HttpReq(url);
	    req.setParams(params);
	    req.setShowMask(false);
      req.setShouldCache(false);
	    HttpUtils.get(this, req, null);
	    MainApp.logOut();
	    loginout.setVisibility(View.GONE);
	    // Home is brought to the top of the stack after the local session has been cleared.
	    ActivityHelper.replaceAct2Top(this, HomeAct.class, null);
     }
	private void CleanCache(){//清理缓存
		new Thread(new Runnable() {

			@Override
			public void run() {
				DataCleanManager.trimCache(MineUserSettingAct.this);
                DataCleanManager.trimExternalCache(MineUserSettingAct.this);
				// These five objects are read before SpUtils.clearAll runs and are set back on
				// MainApp after it, along with setVisited, so clearing the cache does not drop
				// them; the reads must stay ahead of the clear.
				DeviceInfo deviceInfo = MainApp.getDeviceInfo();
				UserInfo userInfo = MainApp.getUserInfo();
				CarInfo carInfo = MainApp.getCarInfo();
				SecretInfo secretInfo = MainApp.getSecretInfo();
				LocationInfo locInfo = MainApp.getLastLocationInfo();
				SpUtils.clearAll(MineUserSettingAct.this);// 清空本地数据
				MainApp.setVisited();

				MainApp.setCarInfo(carInfo);
				MainApp.setUserInfo(userInfo);
				MainApp.setLocationInfo(locInfo);
				MainApp.setSecretInfo(secretInfo);
				MainApp.setDeviceInfo(deviceInfo);

				// The worker thread posts the text to handler rather than showing the toast
				// itself, so the toast is created on the main thread.
				Message msg = handler.obtainMessage();
				msg.obj="缓存清理完毕！";
				handler.sendMessage(msg);
			}
		}).start();
		// Runs on the calling thread right after the worker starts, so this log entry does not
		// wait for cleaning to finish.
		OperationLogMgr.getInstance().logClientInfo(modelCleanCache);
	}
	
	 /**
	  * Created on the main thread during construction. It shows msg.obj as a short toast, so every
	  * message sent to it needs a non-null obj.
	  */
	 private Handler handler = new Handler() {

         @Override
         public void handleMessage(Message msg) {
        	 Toast.makeText(MineUserSettingAct.this, msg.obj
						.toString(), Toast.LENGTH_SHORT).show();
         }

     };

     private RelativeLayout UseHelp;

     private RelativeLayout information;

     private RelativeLayout checkUpdate;
 }
