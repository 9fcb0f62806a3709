/*
 * Parses the "response" JSON string from each message's bundle, and also its nested "params"
 * string when present. It passes both, with msg.what, to the overridable handlerMessage hook.
 */
package com.lee.android.common.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于获取返回结果的JSON值
 * 
 */
public class JsonHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		
		String rp = msg.getData().getString("response");
		
		JSONObject response = JSONObject.parseObject(rp);
		
		String paramStr = response.getString("params");
		JSONObject params = null;
		
		// A missing or blank params string leaves params null, so handlerMessage overrides must
		// accept a null third argument.
		if(StringUtils.isNotBlank(paramStr)) {
			params = JSON.parseObject(paramStr);
		}
		
		handlerMessage(msg.what, response, params);  
		
        super.handleMessage(msg);   
	}
	
	public void handlerMessage(int what, JSONObject response, JSONObject params) {
		
	}

}
