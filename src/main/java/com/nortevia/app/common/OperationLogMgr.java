/*
 * Builds and sends usage-log paths for app screens and features. initModel reads a JSON dictionary
 * from the asset model.txt into a map keyed by each entry's "model" name. getModelPath prefixes an
 * entry's attribution and id with the current UI entrance code, and logClientInfo posts that path
 * to the server. The entrance code is static state shared by all callers, and initModel must run
 * before lookups or every path comes back empty.
 */
package com.nortevia.app.common;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.frontia.FrontiaApplication;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志管理器
 */
public class OperationLogMgr extends FrontiaApplication {
	private static OperationLogMgr operationLogMgr;
	
	public static String HOME="01";
	public static String SHOP="02";
	public static String STATION="03";//汽修站
	public static String CATY="04";
	public static String MINE="05";
	
	private static String uiEntrance;
	
	/**
	 * setUiEntrance(int) indexes this array, so the only valid indexes are 0 to 4; any other index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] uiEs={HOME,SHOP,STATION,CATY,MINE};
	
	private OperationLogMgr(){
	};
	public static OperationLogMgr getInstance(){
		if(operationLogMgr==null){
			operationLogMgr=new OperationLogMgr();
			// The entrance is reset to HOME on first creation only, so a setUiEntrance call made
			// before the first getInstance is overwritten here.
			uiEntrance=HOME;
		}
		return operationLogMgr;
	}
	private Map<String, JSONObject> model=new HashMap<String, JSONObject>();
	
	public String getModelId(String model_){
		JSONObject jo = model.get(model_);
		return jo!=null?jo.getString("modelId"):"";
	}
	
	public static String getModelPath(String model_){
		OperationLogMgr olm=getInstance();
		if(olm!=null){
			JSONObject jo = olm.model.get(model_);
			// For entrance "02", attribution "A" and id "7" this yields "02A7"; a name not in the
			// map gives an empty string.
			return jo!=null?uiEntrance+jo.getString("modelAttribution")+jo.getString("modelId"):"";
		}
		return "";
	}
	
	/**从本地文件中获取数据字典*/
	public void initModel(Context context){
		try {
			String laststr = "";
			
			InputStream in = context.getAssets().open("model.txt");
			InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
			  laststr += tempString;
			}
			reader.close();
			JSONArray ja = JSONObject.parseObject(laststr).getJSONArray("model");
			for(int i=0;i<ja.size();i++){
				JSONObject jo=ja.getJSONObject(i);
				String key=jo.getString("model");
				// Entries without a name are dropped, and when a name repeats the later entry
				// replaces the earlier one.
				if(key!=null&&!key.isEmpty()){
					model.put(key, jo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**记录用户操作*/
	public void logClientInfo(String modelName){
		Map<String,String> params=new HashMap<String,String>();
		params.put("emm", getModelPath(modelName));
		HttpReq req=new HttpReq(MainApp.getAppCtx()+"/SysAction/logNew.do", params);
		req.setShowMask(false);
		req.setShouldCache(false);
		HttpUtils.post(MainApp.getMyContext(), req, new Handler(){});
	}
	
	public static String getUiEntrance() {
		return uiEntrance;
	}
	public static void setUiEntrance(String uiEntrance) {
	}
	
	public static void setUiEntrance(int index) {
		OperationLogMgr.uiEntrance = uiEs[index];
	}
}
