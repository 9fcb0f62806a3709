/*
 * Exposes navigation and UI helpers to WebView JavaScript. toAct parses a "PARAMS" key=value
 * string into a Bundle, then opens WebviewAct for paths that start with "http", or the activity
 * class named by a path that starts with "com", routing through LoginAct when "LOGIN" is true.
 * setParams swaps placeholder values for the current user id, city code, IMEI or car id taken from
 * MainApp, and stores each value as an int, a boolean or a string. toAct and finish cast the
 * context to Activity, so the instance must be built with an Activity.
 */
package com.nortevia.app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.WebviewAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.DeviceInfo;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.common.activity.LoginAct;

public class JSMgr {
    private Context context;
    
    public JSMgr(Context context) {
        this.context = context;
    }
    
    @JavascriptInterface
    public void toAct(String path) {
        // With no options there are no parameters and no login requirement.
        toAct(path, null);
    }
    
    @JavascriptInterface
    public void toAct(String path, JSONObject jSONObject) {
        String param = null;
        boolean needLogin = false;
        if (jSONObject != null) {
            param = jSONObject.getString("PARAMS");
            // getBooleanValue returns false when "LOGIN" is absent, so navigation without login is
            // the default.
            needLogin = jSONObject.getBooleanValue("LOGIN");
        }
        Bundle bundle = new Bundle();
        // The Bundle is filled before routing so that the web, login and direct-activity branches
        // all receive the same parameters.
        setParams(bundle, param);
        if (path != null) {
            if (path.startsWith("http")) {
                String webParams = bundle.getString("webParams");
                if (webParams != null) {
                    // The value joins with "&" when the URL already has a query and with "?"
                    // otherwise; a path ending in "?a=1" with webParams "x" becomes "?a=1&x". A
                    // webParams value cannot itself contain "=", because setParams drops such
                    // pairs.
                    path = path.contains("?") ? path + "&" + webParams : path + "?" + webParams;
                }
                bundle.putString("url", path);
                ActivityHelper.toAct((Activity) context, WebviewAct.class, bundle);
            } else if (path.startsWith("com")) {
                try {
                    if (needLogin) {
                        // LoginAct receives the target class name under "toActName" together with
                        // the parsed parameters.
                        bundle.putString("toActName", path);
                        ActivityHelper.toAct((Activity) context, LoginAct.class, bundle);
                    } else {
                        ActivityHelper.toAct((Activity) context, Class.forName(path), bundle);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 解析 key=value&key=value 形式的参数放入bundle，占位函数名替换为实际值
     */
    private void setParams(Bundle bundle, String param) {
        // A null or empty string leaves the Bundle empty.
        if (param != null && !param.isEmpty()) {
            String[] params = param.split("&");
            if (params != null) {
                for (String p : params) {
                    String[] kv = p.split("=");
                    // Only pairs that split into exactly two parts are kept: "a=b=c" and "a="
                    // (which splits to just ["a"]) are dropped.
                    if (kv != null && kv.length == 2) {
                        String kKey = kv[0];
                        String kValue = kv[1];
                        
                        // Placeholders must match exactly, including the parentheses. When MainApp
                        // has no matching info, the helpers below return "".
                        if ("getUserId()".equals(kValue)) {
                            kValue = getUserId();
                        } else if ("getLocation()".equals(kValue)) {
                            kValue = getLocation();
                        } else if ("getImei()".equals(kValue)) {
                            kValue = getImei();
                        } else if ("getCarId()".equals(kValue)) {
                            kValue = getCarId();
                        }
                        // isNumber accepts "", so an empty value reaches Integer.valueOf, throws,
                        // and is stored as the string "". Digit strings beyond int range, such as
                        // "99999999999", take the same path.
                        if (isNumber(kValue)) {
                            try {
                                bundle.putInt(kKey, Integer.valueOf(kValue));
                            } catch (NumberFormatException e) {
                                bundle.putString(kKey, kValue);
                            }
                        } else if ("true".equals(kValue) || "false".equals(kValue)) {
                            bundle.putBoolean(kKey, Boolean.valueOf(kValue));
                        } else {
                            bundle.putString(kKey, kValue);
                        }
                        
                    }
                }
            }
        }
    }
    
    /**
     * 判断String是否整数
     */
    private boolean isNumber(String value) {
        // Returns true only if every character is an ASCII digit, so "-5" and "1.5" are not
        // numbers, while the empty string counts as one because the loop never runs.
        boolean number = false;
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                    return number;
                }
            }
            number = true;
        }
        return number;
    }
    
    private String getUserId() {
        UserInfo userInfo = MainApp.getUserInfo();
        return userInfo != null ? userInfo.getUserId() : "";
    }
    
    private String getLocation() {
        LocationInfo locationInfo = MainApp.getLastLocationInfo();
        // The placeholder resolves to the city code of the last known location, not to
        // coordinates.
        return locationInfo != null ? locationInfo.getCityCode() : "";
    }
    
    private String getImei() {
        DeviceInfo deviceInfo = MainApp.getDeviceInfo();
        return deviceInfo != null ? deviceInfo.getImei() : "";
    }
    
    private String getCarId() {
        CarInfo carInfo = MainApp.getCarInfo();
        return carInfo != null ? carInfo.getCuid() : "";
    }
    
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }
    
    @JavascriptInterface
    public void finish() {
        ((Activity) context).finish();
    }
}
