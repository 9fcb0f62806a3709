/*
 * Application entry point that loads the assets property files, hooks the shared HTTP utility so
 * every request gets identity and session parameters, and reacts to login errors in responses. It
 * also keeps app-wide state in static fields: the application context, current user, car,
 * location, device and the IM and hint managers. The user, car, location and device objects are
 * cached in memory and mirrored as JSON in shared preferences, so getters reload them lazily after
 * a restart. Most static helpers need onCreate to have run first, because they use myContext,
 * appId and the loaded properties.
 */
package com.nortevia.app.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.nortevia.app.location.AbstractBDLocListener;
import com.nortevia.app.location.BdLocUtils;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.im.utils.IMMgr;
import com.nortevia.app.util.FileOperateHelper;
import com.nortevia.app.util.HintMgr;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.CUIDHexGenerator;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.MD5Utils;
import com.lee.android.common.utils.SpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class MainApp extends FrontiaApplication{

	/**
	 * Stays null until onCreate reads it from the environment properties.
	 */
	public static String appId;	//应用程序id
	public static String appSecret = "APP_SECRET_PLACEHOLDER";	//应用密匙
	/**
	 * These two paths are built before appId is known; onCreate rebuilds both once appId has been
	 * loaded.
	 */
	public static String downloadPath = "/"+appId+"/download";	//下载路径
	public static String dbFileName = "/"+appId+"/db/db.sql";	//数据库脚本路径
	
	public static final String TAG = "NorteVia";
	
	
	/**环境变量*/
	private static String ENV;
	/**
	 * Filled by initProps from the env/<ENV>.properties asset; empty when no such file matches.
	 */
	private static Properties ENV_PROPS;
	/**项目配置文件*/
	private static Properties APP_PROPS;
	
	/**sharedPreferences keys*/
	public final static String SHARESTORE_CAR = "sharestore_car";
	public final static String SHARESTORE_SECRET = "sharestore_secret";
	public final static String SHARESTORE_USER = "sharestore_user";
	public final static String SHARESTORE_CLIENT_SESSION = "sharestore_client_session";
	public final static String SHARESTORE_LOCATION = "sharestore_location";
	public final static String SHARESTORE_DEVICE = "sharestore_device";
	
	public static final String SHARESTORE_USER_HIS = "sharestore_user_his";//用户历史
	public static final String SHARESTORE_FIRSTVISIT = "sharestore_firstvisit";//首次访问
	public static final String SHARESTORE_SEARCH_RECENT = "sharestore_search_recent";//搜索历史
	

	public final static String EXCEPTION_NET = "网络连接失败";
	public final static String EXCEPTION_PARSE_JSON = "数据格式有误";
	public final static String DIALOG_TITLE = "温馨提示";
	
	/**广播message参数key*/
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
	
	
	public static final String ACTION_SHOW_NOTIFICATION = "com.sharera.capitalcircle.SHOW_NOTIFICATION";
	private static Context myContext;
	public static Context getMyContext(){
		return myContext;
	}
	private static String IMEI;
	private static String IMSI;
	private static CarInfo carInfo;	//车型信息
	private static UserInfo userInfo;	//当前用户信息
	private static LocationInfo locationInfo;	//当前坐标信息
	private static DeviceInfo deviceInfo;	//当前设备信息

	private static IMMgr imMgr;//im资源管理
	private static HintMgr hintMgr;//提示资源管理
	

	/**
	 * Registered by initHttp through HttpUtils.setAddParamsICallback. It adds device and login
	 * fields only when the request already has a params map and a URL. Without a logged-in user,
	 * lgt is "0" and uc is "0"; with one, lgt is "1" and uc is the user id.
	 */
	public ICallback addParamsIcallback = new ICallback () {
		@Override
		public void onCallback(Object... arg0) {
			HttpReq request = (HttpReq)arg0[0];
			Map<String, String> params = request.getParams();
			if(params != null){
				String url = request.getUrl();
				if(url != null){
					DeviceInfo di = MainApp.getDeviceInfo();
					if(di != null){
						params.put("imei", di.getImei());
						params.put("dt", di.getModel());
						params.put("av", di.getRelease());
						params.put("bt", di.getManufacturer());
						params.put("sr", di.getWidthPixles()+"x"+di.getHeigthPixles());
					}
					
					
					UserInfo u = MainApp.getUserInfo();
					if(u != null){
						params.put("lgt", "1");
						params.put("uc", u.getUserId());
					}else{
						params.put("lgt", "0");
						params.put("uc", "0");
					}
				}
			}
		}
	};
	
	/**
	 * The order matters. initProps must run before initHttp, which reads http.encodetype. appId
	 * must be read before dbFileName and downloadPath are rebuilt from it.
	 */
	public void onCreate(){
		super.onCreate();
		myContext = getApplicationContext();
		//读取本地配置文件
        initProps();
        //初始化引用http请求
        initHttp();
        
        //获取系统服务
		TelephonyManager tm=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// 获取手机唯一识别码
		IMEI = tm.getDeviceId();  
		// 获取sim唯一码
		IMSI = tm.getSubscriberId();
		// 获取appId
		appId = MainApp.getEnvProp("appId", ""); 
		dbFileName = "/"+appId+"/db/db.sql";
		downloadPath = "/"+appId+"/download";
		OperationLogMgr.getInstance().initModel(getApplicationContext());
		
		//初始化im管理
		imMgr = new IMMgr(myContext);
		
		//初始化通知管理
		hintMgr = new HintMgr(myContext);
	}
	
	/**
	 * <p>将assets/app.properties和assets/env/下对应环境的properties文件变成值对</p>
	 * 
	 */
	public void initProps(){
		// Both property sets are replaced on every call, so values from an earlier load never
		// linger.
		APP_PROPS = new Properties();
		ENV_PROPS = new Properties();
		//初始化默认资源
		try {
			InputStream in = getApplicationContext().getAssets().open("app.properties");
			APP_PROPS.load(in);
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Falls back to "dev" when app.properties has no env key or could not be loaded.
		ENV = APP_PROPS.getProperty("env", "dev");
        //初始化指定环境资源
		try {
			String folder = "env";
			String[] envs = getApplicationContext().getAssets().list(folder);
			String findEnv = null;
			//忽略大小写查找相应的properties文件
			for (String env : envs) {
				// The match ignores case, so env=Prod selects an asset named prod.properties. With
				// no match, ENV_PROPS stays empty and every getEnvProp call returns its default.
				if ((ENV+".properties").equalsIgnoreCase(env)) {
					findEnv = env;
					break;
				}
			}
			if(findEnv != null){
				InputStream in = getApplicationContext().getAssets().open(folder+"/"+findEnv);
				ENV_PROPS.load(in);
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  常量配置
	 */
	public static String getAppProp(Object key,String defaultValue){
		// Returns null rather than defaultValue if initProps has not run yet. Stored values are
		// cast to String.
		String value = null;
		if(APP_PROPS!=null){
			Object obj = APP_PROPS.get(key);
			if(obj==null){
				value = defaultValue;
			}else{
				value = (String)obj;
			}
		}
		
		return value;
	}
	/**
	 *  环境配置
	 */
	public static String getEnvProp(Object key,String defaultValue){
		// Works like getAppProp but reads the environment file. Before initProps it returns null,
		// not the default.
		String value = null;
		if(ENV_PROPS!=null){
			Object obj = ENV_PROPS.get(key);
			if(obj==null){
				value = defaultValue;
			}else{
				value = (String)obj;
			}
		}
		
		return value;
	}

	/**
	 * 获取app接口服务器上下文
	 * @return
	 */
	public static String getAppCtx(){
		// The three server context getters return "" when the environment file lacks the key.
		return getEnvProp("server.app","");
	}
	
	/**
	 * 获取检索服务器上下文
	 * @return
	 */
	public static String getSearchCtx(){
		return getEnvProp("server.search","");
	}
	
	/**
	 * 获取图片服务器上下文
	 * @return
	 */
	public static String getImageServerCtx(){
		return getEnvProp("server.image","");
	}
	
	/**
	 * 获取Meta信息
	 * @param context
	 * @param metaKey
	 * @return
	 */
	public static String getMetaValue(Context context,String metaKey){
		// Returns null when either argument is null, the package is not found, or the manifest has
		// no metadata or no such key.
		Bundle metaData = null;
		String apiKey = null;
		if(context==null || metaKey==null){
			return null;
		}
		try{
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			if(null != ai){
				metaData = ai.metaData;
			}
			if(null != metaData){
				apiKey = metaData.getString(metaKey);
			}
		}catch(PackageManager.NameNotFoundException e){
			
		}
		
		return apiKey;
	}
	
	/**
	 * 获取DBsql文件
	 * @return
	 */
	public static String getDBSql(){
		// Loads the script as a classpath resource at the absolute path /<appId>/db/db.sql, so it
		// depends on appId set in onCreate.
		return FileOperateHelper.readInputStream(Application.class.getResourceAsStream(dbFileName));
	}
	
	
	/**
	 * 获取当前坐标信息（默认从本地缓存中获取）
	 * @return
	 */
	public static LocationInfo getLastLocationInfo() {
		// Only the first call that finds no cached value reads preferences. If parsing fails, the
		// warning is logged and the field stays null, so the next call tries again.
		if(locationInfo==null){
			String locStr = SpUtils.getString(myContext, SHARESTORE_LOCATION);
			if(StringUtils.isNotBlank(locStr)){
				try{
					locationInfo = JSONObject.parseObject(locStr, LocationInfo.class);
				}catch(Exception e){
					Log.w(TAG, "获取本地地理信息出错！错误原因："+e.getMessage());
				}
			}
		}
		return locationInfo;
	}
	
	/**
	 * 获取当前位置信息
	 * @return
	 */
	public static void getCurLocationInfo(OnLocationChangeListener listener) {
		// Fetches a fresh fix without writing it to the cache. updateLocationInfo is the caching
		// variant.
		getCurLocationInfo(listener, false);
	} 
	
	/**
	 * 更新当前位置信息
	 * @return
	 */
	public static void updateLocationInfo(OnLocationChangeListener listener) {
		getCurLocationInfo(listener, true);
	}
	/**
	 * Each request hands the listener at most one fresh result. A fix of any type other than the
	 * accepted one reaches the listener as null, and it is stored only when isCache is true.
	 */
	private static void getCurLocationInfo(final OnLocationChangeListener listener,final boolean isCache) {
		//获取最新坐标信息
		BdLocUtils.getLoc(new AbstractBDLocListener() {
			@Override
			public boolean onReceiveBdPoi(BDLocation poiLocation) {
				return true;
			}
			@Override
			public boolean onReceiveBdLoc(BDLocation location) {
				// 更新地理信息，仅接受网络定位结果（161）
				LocationInfo locationInfo = null;
				if(location.getLocType() == 161){
					locationInfo = new LocationInfo();
					locationInfo.setLatitude(location.getLatitude());
					locationInfo.setLongitude(location.getLongitude());
					locationInfo.setDirect(location.getDerect());
					locationInfo.setPoi(location.getPoi());
					// replace drops every 市 in the name, so 杭州市 becomes 杭州.
					locationInfo.setCityName(location.getCity().replace("市", ""));
					locationInfo.setCityCode(location.getCityCode());
					locationInfo.setAddress(location.getAddrStr());
					if(isCache){
						setLocationInfo(locationInfo);
					}
				}
				if(listener!=null){
					listener.locationChanged(locationInfo);
				}
				return true;
			}
		});
		
	}
	
	/**
	 * 更新当前坐标信息
	 */
	public static void setLocationInfo(LocationInfo locationInfo) {
		MainApp.locationInfo = locationInfo;
		// Updates the memory copy and the stored JSON together, so a later getLastLocationInfo
		// after a restart sees the same value.
		SpUtils.putString(myContext, SHARESTORE_LOCATION, JSONObject.toJSONString(locationInfo,SerializerFeature.UseISO8601DateFormat));
	}
	
	/**
	 * 从本地获取车型信息
	 * @return
	 */
	public static CarInfo getCarInfo(){
		// Reads the stored JSON into a local variable only and does not assign the static field,
		// so it parses again on each call until setCarInfo has set the field.
		CarInfo carInfo = MainApp.carInfo;
		if(carInfo==null){
			String carStr = SpUtils.getString(myContext, SHARESTORE_CAR);
			if(StringUtils.isNotBlank(carStr)){
				try{
					carInfo = JSONObject.parseObject(carStr, CarInfo.class);
				}catch(Exception e){
					Log.w(TAG, "获取本地地理信息出错！错误原因："+e.getMessage());
				}
			}
		}
		return carInfo;
	}
	/**
	 * 设置车型信息
	 * @param carInfo
	 */
	public static void setCarInfo(CarInfo carInfo) {
		MainApp.carInfo = carInfo;
		SpUtils.putString(myContext, SHARESTORE_CAR, JSONObject.toJSONString(carInfo,SerializerFeature.UseISO8601DateFormat));
	}
	/**
	 * 获取用户信息
	 * @return
	 */
	public static UserInfo getUserInfo(){
		// The parsed user is cached in the static field. A parse failure is swallowed and leaves
		// null, which callers treat as not logged in.
		if(userInfo == null){
			String userInfo = SpUtils.getString(myContext, SHARESTORE_USER);
			if(StringUtils.isNotBlank(userInfo)){
				try{
				MainApp.userInfo = JSONObject.parseObject(userInfo, UserInfo.class);
				}catch(Exception e){}
			}
			
		}
		return MainApp.userInfo;
	}
	/**
	 * 设置当前用户信息
	 * @param userInfo
	 */
	public static void setUserInfo(UserInfo userInfo){
		MainApp.userInfo = userInfo;
		SpUtils.putString(myContext, SHARESTORE_USER, JSONObject.toJSONString(MainApp.userInfo));
	}
	/**
	 * Merges a login result into the current user, or into a new one when none exists, then
	 * persists it. Both the user id and the user name come from USER_NAME.
	 */
	public static void setUserIofo(JSONObject result) {
		UserInfo userInfo = getUserInfo();
		if(userInfo == null){
			userInfo = new UserInfo();
		}
		userInfo.setUserId(result.getString("USER_NAME"));
		userInfo.setUserName(result.getString("USER_NAME") );
		userInfo.setPassword(result.getString("PASSWORD"));
		userInfo.setCityId(result.getString("RELATED_DISTRICT_CUID"));
		userInfo.setCityName(result.getString("DISTRICT_NAME"));
		userInfo.setOrgId(result.getString("RELATED_ORGANIZATION_CUID"));
		userInfo.setOrgName(result.getString("ORGANIZATION_NAME"));
		userInfo.setEmail(result.getString("EMAIL"));
		userInfo.setMobilephone(result.getString("MOBILE_PHONE"));
		userInfo.setHeadPic(result.getString("HEAD_PIC"));
		userInfo.setNickname(result.getString("NICKNAME"));
		setUserInfo(userInfo);
	}
	
	/**
	 * 获取当前设备信息
	 * @return
	 */
	public static DeviceInfo getDeviceInfo(){
		// Lazy load that matches getUserInfo. It returns null until setDeviceInfo has stored a
		// device at least once.
		if(deviceInfo == null){
			String deviceInfo = SpUtils.getString(myContext, SHARESTORE_DEVICE);
			if(StringUtils.isNotBlank(deviceInfo)){
				try{
				MainApp.deviceInfo = JSONObject.parseObject(deviceInfo, DeviceInfo.class);
				}catch(Exception e){}
			}
			
		}
		return MainApp.deviceInfo;
	}
	/**
	 * 设置当前设备信息
	 * @param deviceInfo
	 */
	public static void setDeviceInfo(DeviceInfo deviceInfo){
		MainApp.deviceInfo = deviceInfo;
		SpUtils.putString(myContext, SHARESTORE_DEVICE, JSONObject.toJSONString(MainApp.deviceInfo));
	}
	
	/**清理一些缓存，退出登陆*/
	public static void logOut() {

		//缓存该用户，用于切换账户
		if(MainApp.userInfo != null){
			// The history is saved before setUserInfo(null), because that call clears the field
			// read here. contains keeps the same user from being added twice.
			List<UserInfo> list = getHisUserInfoList();
			if(!list.contains(MainApp.userInfo)){
				list.add(MainApp.userInfo);
			}
			SpUtils.putString(myContext, SHARESTORE_USER_HIS, JSON.toJSONString(list));
		}
		//清理登陆用户数据
		MainApp.setUserInfo(null);
		//清理用户的车型信息
		MainApp.setCarInfo(null);
		//清理会话标示
		clearClientId();
	}
	
	/**
	 * 获取本地历史用户
	 * @return
	 */
	public static List<UserInfo> getHisUserInfoList() {
		// Returns an empty, modifiable list when nothing is stored or parsing fails, so logOut can
		// add to it safely.
		List<UserInfo> list = new ArrayList<UserInfo>();
		String hisUserInfoList = SpUtils.getString(myContext, SHARESTORE_USER_HIS);
		if(StringUtils.isNotBlank(hisUserInfoList)){
			try{
			list = JSONArray.parseArray(hisUserInfoList, UserInfo.class);
			}catch(Exception e){}
		}
		return list;
	}
	
	/**
	 * 获取密匙信息
	 * @return
	 */
	public static SecretInfo getSecretInfo(){
		// Reads preferences on each call with no memory cache. Unlike the other getters, a
		// malformed stored value is not caught here.
		SecretInfo secretInfo = null;
		String secretStr = SpUtils.getString(myContext, SHARESTORE_SECRET);
		if(StringUtils.isNotBlank(secretStr)){
			secretInfo = JSON.parseObject(secretStr, SecretInfo.class);
		}
		return secretInfo;
	}
	/**
	 * 设置密匙信息
	 * @param secretInfo
	 */
	public static void setSecretInfo(SecretInfo secretInfo){
		SpUtils.putString(myContext, SHARESTORE_SECRET, JSON.toJSONString(secretInfo));
	}
	
	/**
	 * 获取票据id
	 * @return
	 */
	public static String getTicketId(){
		// MD5 of appId followed by appSecret. It stays the same for a given appId and is sent with
		// every request by initHttp.
		return MD5Utils.getMD5String(appId+appSecret);
	}
	
	/**
	 * 获取客户端唯一标识
	 * @return
	 */
	public static String getClientId() {
		// Generates and stores a new id only when the stored value reads back as null. Otherwise
		// the same id is reused across requests.
		String sessionId = SpUtils.getString(myContext, SHARESTORE_CLIENT_SESSION);
		if(sessionId==null){
			sessionId = CUIDHexGenerator.getInstance().generate();
			SpUtils.putString(myContext, SHARESTORE_CLIENT_SESSION, sessionId);
		}
		return sessionId;
	}
	public static void clearClientId() {
		SpUtils.putString(myContext, SHARESTORE_CLIENT_SESSION, null);
	}
	
	/**
	 * 首次访问
	 * @return
	 */
	public static boolean isFirstVisit(){
		// Reads true until setVisited stores false. clearVisited stores true again.
		return SpUtils.getBoolean(myContext, SHARESTORE_FIRSTVISIT, true);
	}
	/**
	 * 设置已经访问
	 * @return
	 */
	public static void setVisited(){
		SpUtils.putBoolean(myContext, SHARESTORE_FIRSTVISIT, false);
	}
	/**
	 * 用于测试
	 * @return
	 */
	public static void clearVisited(){
		SpUtils.putBoolean(myContext, SHARESTORE_FIRSTVISIT, true);
	}
	
	/**
	 * http服务配置
	 */
	private void initHttp(){
		// Base64 is turned on only for an exact, case-sensitive "base64" value. A missing key
		// gives "default", which turns it off.
		HttpUtils.IS_BASE64 = getEnvProp("http.encodetype", "default").equals("base64");
				
		HttpUtils.REQUEST_LISTENER = new ICallback(){
			@Override
			public void onCallback(Object... objects) {
				// objects[0] is the method code and objects[1] the request. Code 0 means GET, so
				// the auth fields go into the URL query; any other code adds them to the params
				// map.
				int method = (Integer)objects[0];
				HttpReq req = (HttpReq)objects[1];
				SecretInfo secretInfo = MainApp.getSecretInfo();
				//0：GET请求，参数拼接到url上
				if(method==0){
					Map<String, String> params = new HashMap<String, String>();
					if(secretInfo!=null)
						params.put("token", secretInfo.getToken());
					params.put("appId", appId);
					params.put("ticketId", getTicketId());
					params.put("clientId", getClientId());
					String appendParams = HttpUtils.encodeParameters(params, HttpUtils.ENCODING);
					String url = req.getUrl();
					if(url.indexOf("?")== -1){
						url+="?";
					} else if(!url.endsWith("&")){
						url+="&";
					}
					url+=appendParams;
					req.setUrl(url);
				}else{
					Map<String, String> params = req.getParams();
					// Creates and attaches a params map when the request has none, so the auth
					// fields are never dropped.
					if(params==null){
						params = new HashMap<String, String>();
						req.setParams(params);
					}
					if(secretInfo!=null)
						params.put("token", secretInfo.getToken());
					params.put("appId", appId);
					params.put("ticketId", getTicketId());
					params.put("clientId", getClientId());
				}
				
			}};
			
		HttpUtils.RESPONSE_LISTENER = new ICallback(){
			@Override
			public void onCallback(Object... objects) {
				org.json.JSONObject response = (org.json.JSONObject)objects[0];
				// A response without an errorcode field leaves errorcode null, and none of the
				// branches below runs.
				String errorcode = null;
				try {
					 errorcode = response.getString("errorcode");
				} catch (JSONException e) {
				}
				if("nologin".equalsIgnoreCase(errorcode)  || "expiry_token".equalsIgnoreCase(errorcode)){
					Bundle bundle = new Bundle();
					String msg = "";
					// nologin opens the login screen with an empty message. expiry_token passes a
					// re-login notice.
					if("expiry_token".equalsIgnoreCase(errorcode)){
						msg = "登录信息发生变化，请重新登录！";
					}
					bundle.putString("msg", msg);
					Intent intent = new Intent(myContext,LoginAct.class);
					// Needed because myContext is the application context and not an Activity, so
					// the login screen must start in a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        intent.putExtras(bundle);
					myContext.startActivity(intent);
				} else if("illegal_request".equalsIgnoreCase(errorcode)){
					Toast.makeText(myContext, "非法的请求！", Toast.LENGTH_SHORT).show();
				}
				
			}};
		HttpUtils.setAddParamsICallback(addParamsIcallback);
	}

	/**
	 * 通知栏是否选中推送
	 * @param context
	 * @return
	 */
	public static boolean hasBind(Context context) {
		// Only the value "ok", in any case, counts as bound. A missing key reads as "" and returns
		// false.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String flag = sp.getString("bind_flag", "");
		if("ok".equalsIgnoreCase(flag)){
			return true;
		}
		return false;
	}
	/**
	 * 是否显示消息提示
	 * @param context
	 * @param flag true:表示选中，false未选中
	 */
	public static void setBind(Context context,boolean flag){
		// Stores "ok" or "not". commit writes synchronously, so hasBind sees the new value right
		// away.
		String flagStr = "not";
		if(flag){
			flagStr = "ok";
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("bind_flag", flagStr);
		editor.commit();
	}
	
	/**
	 * 活动日志统计
	 * @param ctx
	 * @param module 活动对象
	 * @param type 活动类型，如打开、点击、添加
	 * @param refreshLocation 是否重新获取地理位置
	 * @param extMap 其它需要记录的数据信息
	 */
	public static void logClientInfo(final Context ctx,final String module,final String type,final boolean refreshLocation,final Map<String,Object> extMap){
		// Builds one log request carrying the client id, IMEI, appId, module, type and extMap as a
		// JSON string, then posts it once with any location fields added.
		String clientId = getClientId();
		String imei = getDeviceInfo().getImei();
		final String appId = MainApp.appId;
		
		Double latitude = 0d;
		Double longitude = 0d;
		final Map<String, String> params = new HashMap<String, String>();
		params.put("clientId", clientId);
		params.put("imei", imei);
		params.put("appId", appId);
		params.put("module", module);
		params.put("type", type);
		//以json格式传扩展信息
		params.put("ext", JSON.toJSONString(extMap));
		
		final HttpReq req = new HttpReq(MainApp.getAppCtx()+"/SysAction/log.do", params);
		req.setShouldCache(false);
		req.setShowMask(false);

		
		LocationInfo  locationInfo = MainApp.getLastLocationInfo();
		
		// Uses the cached location when one exists and no refresh is asked for, and posts at once.
		// Otherwise it asks for a fresh, cached fix and posts from the callback.
		if(locationInfo!=null && !refreshLocation){
			String address = locationInfo.getAddress();
			String city = locationInfo.getCityName();
			latitude = locationInfo.getLatitude();
			longitude = locationInfo.getLongitude();
			//地址
			params.put("address", address);
			//城市
			params.put("city", city);
			//纬度
			params.put("latitude", latitude+"");
			//经度
			params.put("longitude", longitude+"");
			HttpUtils.post(ctx, req, null);
		}else{
			MainApp.updateLocationInfo(new OnLocationChangeListener() {
				@Override
				public void locationChanged(LocationInfo locationInfo) {
					// When the fresh fix comes back null, the log is still posted, just without
					// address or coordinate fields.
					if(locationInfo!=null){
						String address = locationInfo.getAddress();
						String city = locationInfo.getCityName();
						Double latitude = locationInfo.getLatitude();
						Double longitude = locationInfo.getLongitude();
						//地址
						params.put("address", address);
						//城市
						params.put("city", city);
						//纬度
						params.put("latitude", latitude+"");
						//经度
						params.put("longitude", longitude+"");
					}
					HttpUtils.post(ctx, req, null);
				}
			});
		}
		
	}
	
	/**
	 * 获取SD卡路径
	 */
	public static String getSDPath(){
		File sdDir = null;   
		// Uses the external storage root when it is mounted and the app's internal files directory
		// otherwise. Either way it appends "/chelaiw/", with a trailing slash, so callers can add
		// file names directly.
		boolean sdCardExist = Environment.getExternalStorageState().equals(   
		Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		if   (sdCardExist)   
		{                                
		sdDir = Environment.getExternalStorageDirectory();//获取根目录
		} else {
		sdDir = myContext.getFilesDir();
		}
		return sdDir.toString()+"/chelaiw/"; 

	}

	/**
	 * Both managers are created in onCreate and stay null before it runs.
	 */
	public static IMMgr getImMgr() {
		return imMgr;
	}
	
	public static HintMgr getHintMgr() {
		return hintMgr;
	}
}
