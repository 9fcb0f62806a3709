/*
 * Sends Volley JSON requests through one shared queue and delivers each result, success or
 * failure, to an Android Handler as a JSON string inside a Bundle. post and get first let a global
 * callback add parameters to the HttpReq and record the mask context, and get also appends
 * URL-encoded parameters to the URL. request then checks the URL, optionally shows a cancellable
 * mask, builds a JsonObjectRequest with a retry policy and a tag, and queues it. Success and error
 * payloads both echo the sent parameters under "params", and static listeners can observe each
 * request and each successful response.
 */
package com.lee.android.common.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.JsonObjectRequest;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.mask.OnMaskCancelListener;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class HttpUtils {
    private final static String TAG = "HttpUtils";
    /**
     * 参数
     */
    public final static String RESPONSE_PARAMS = "params";
    /**
     * 结果的根节点
     */
    public final static String RESPONSE_ROOT = "response";
    /**
     * Global hooks shared by every caller: REQUEST_LISTENER receives (method, req) before each
     * request is built, and RESPONSE_LISTENER receives each successful response JSON after
     * "params" has been added to it.
     */
    public static ICallback REQUEST_LISTENER, RESPONSE_LISTENER;
    /**
     * 默认超时时间
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;
    /**
     * 默认重试次数
     */
    private static final int DEFAULT_MAX_RETRIES = 0;
    /**
     * 默认退避乘数
     */
    private static final float DEFAULT_BACKOFF_MULT = 1f;
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance hands other
     * threads a fully constructed object.
     */
    private static volatile HttpUtils instance = null;
    /**
     * When true and the request has a non-blank host, getEncodingUrl sends the host followed by
     * the Base64 form of the URL instead of the plain URL.
     */
    public static boolean IS_BASE64 = false;
    /**
     * Charset passed to encodeParameters when get appends query parameters to the URL.
     */
    public static String ENCODING = "UTF-8";

    /**
     * Receives each HttpReq from post and get before it is sent; any exception it throws is
     * printed and swallowed, so the request still goes out.
     */
    public static ICallback addParamsICallback = null;
    private Context myContext;
    /**
     * The one Volley queue; because HttpUtils is a singleton, all requests and all cancellations
     * go through this queue.
     */
    private RequestQueue queue = null;

    static {
        // Runs once at class load and replaces the default CookieHandler, so connections that
        // consult it store cookies in memory and accept them from any domain.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * @param context 上下文
     */
    protected HttpUtils(Context context) {
        this.myContext = context;
        // The context used is the one from the first getInstance call; later calls with other
        // contexts reuse this queue.
        queue = Volley.newRequestQueue(context);
    }

    public static void setAddParamsICallback(ICallback addParamsICallback) {
        HttpUtils.addParamsICallback = addParamsICallback;
    }

    private static void addParams(HttpReq httpReq) {
        try {
            if (addParamsICallback != null) {
                addParamsICallback.onCallback(httpReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 采取Post方法进行异步请求，必须设置url及正确的参数 将返回一String类型的对象
     *
     * @param context 上下文
     * @param req     Req
     * @param handler Handler
     */
    public static void post(Context context, final HttpReq req, final Handler handler) {
        addParams(req);
        req.setMaskContext(context);
        // For POST the params map is not put into the URL; request passes it to the
        // JsonObjectRequest as body parameters.
        getInstance(context).request(Method.POST, req, handler);
    }

    /**
     * @param context 上下文
     * @param req     Req
     * @param handler Handler
     */
    public static void get(Context context, final HttpReq req, final Handler handler) {
        addParams(req);
        req.setMaskContext(context);

        if (req.getParams() != null && req.getUrl() != null) {
            String url = req.getUrl();
            if (url.indexOf("?") == -1) {
                url += "?";
            } else {
                url += "&";
            }
            url += encodeParameters(req.getParams(), ENCODING);
            req.setUrl(url);
        }
        getInstance(context).request(Method.GET, req, handler);
    }

    /**
     * 采用单例模式
     *
     * @param context 上下文
     */
    public static HttpUtils getInstance(Context context) {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two racing threads from both creating one.
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * 开始请求
     *
     * @param method
     * @param req
     * @param handler
     */
    private void request(int method, HttpReq req, final Handler handler) {
        // A null or blank URL fails at once, before the listener, the mask or the queue are
        // touched.
        if (StringUtils.isBlank(req.getUrl())) {
            throw new IllegalArgumentException("request缺少参数：url");
        }
        if (REQUEST_LISTENER != null) {
            REQUEST_LISTENER.onCallback(method, req);
        }
        // Held final because the error listener logs it; this is the possibly Base64-wrapped URL,
        // not necessarily req.getUrl().
        final String url = getEncodingUrl(req);
        // jsonReq copies the params so both listeners can echo them under "params"; paramsString
        // is used only for the log line.
        final JSONObject jsonReq = new JSONObject();
        String paramsString = "";
        if (req.getParams() != null) {
            paramsString = JSONObject.toJSON(req.getParams()).toString();
            jsonReq.putAll(req.getParams());
        }
        Log.i(TAG, "开始调用远程地址：" + url + (StringUtils.isNotBlank(paramsString) ? ("，参数：" + paramsString) : ""));

        Map<String, String> reqParams = null;
        // GET parameters were already appended to the URL by get, so they are not passed again as
        // body parameters.
        if (method != Method.GET) {// GET请求，URL后直接拼接参数
            reqParams = req.getParams();
        }
        final int what = req.getWhat();
        // Without a caller tag a random UUID is used, so the mask's cancel action can still cancel
        // exactly this request.
        final String tag = req.getTag() == null ? UUID.randomUUID().toString() : req.getTag();
        final boolean isShowMask = req.isShowMask();
        final Context maskCtx = req.getMaskContext();
        if (isShowMask) {
            // Cancelling the mask cancels the queued request by its tag; myContext only serves to
            // reach the singleton.
            MaskHelper.mask(maskCtx, new OnMaskCancelListener() {
                @Override
                public void cancel(Context context) {
                    cancelReq(myContext, tag);
                }
            });
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, reqParams,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject responseJson) {
                        try {
                            // Puts the sent parameters into the response so the handler can tell
                            // which request it answers; if put fails, the response is delivered
                            // without them.
                            responseJson.put("params", jsonReq);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (RESPONSE_LISTENER != null) {
                            RESPONSE_LISTENER.onCallback(responseJson);
                        }
                        if (handler != null) {
                            sendMessage(what, handler, responseJson.toString());
                        }
                        if (isShowMask) {
                            MaskHelper.unmask(maskCtx);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String errorTitle;
                        String errorMsg;
                        int errorCode;
                        // Maps Volley error types to an HTTP-like code and a user message: timeout
                        // 408, auth 401, server 500, connection problems 502, anything else 500.
                        // NoConnectionError is a subclass of NetworkError in Volley, so it must be
                        // tested first to get its own log line; both branches yield 502.
                        if (volleyError instanceof TimeoutError) {
                            Log.e("onErrorResponse", "连接服务器：" + url + "，超时！");
                            errorTitle = "ERROR:" + (errorCode = 408);
                            errorMsg = "服务器维护中，请稍后再试！";
                        } else if (volleyError instanceof AuthFailureError) {
                            Log.e("AuthFailureError", volleyError.toString());
                            errorTitle = "ERROR:" + (errorCode = 401);
                            errorMsg = "认证失败！";
                        } else if (volleyError instanceof ServerError) {
                            Log.e("ServerError", volleyError.toString());
                            errorTitle = "ERROR:" + (errorCode = 500);
                            errorMsg = "服务器发生异常！";
                        } else if (volleyError instanceof NoConnectionError) {
                            Log.e("NetworkError", volleyError.toString());
                            errorTitle = "ERROR:" + (errorCode = 502);
                            errorMsg = "网络不给力，请检查网络是否正常！";
                        } else if (volleyError instanceof NetworkError) {
                            Log.e("NetworkError", volleyError.toString());
                            errorTitle = "ERROR:" + (errorCode = 502);
                            errorMsg = "网络不给力，请检查网络是否正常！";
                        } else {
                            Log.e("OtherError", volleyError.toString());
                            errorTitle = "ERROR:" + (errorCode = 500);
                            errorMsg = "网络不给力，请检查网络是否正常！";
                        }
                        printError(errorTitle, errorMsg);

                        if (isShowMask) {
                            MaskHelper.unmask(maskCtx);
                        }

                        if (handler != null) {
                            // Builds a failure payload with success=false, code, msg and the same
                            // "params" echo, so the handler reads both outcomes from the same
                            // bundle key.
                            JSONObject result = new JSONObject();
                            result.put("success", false);
                            result.put("code", errorCode);
                            result.put("msg", errorMsg);
                            result.put("params", jsonReq);
                            sendMessage(what, handler, result.toJSONString());
                        }
                    }
                });
        jsonObjectRequest.setShouldCache(req.isShouldCache());
        // A non-positive timeout falls back to 30000 ms, a negative retry count to 0 (0 itself is
        // kept), and a non-positive backoff to 1. Example: timeout 0, retries -1, backoff 0 gives
        // DefaultRetryPolicy(30000, 0, 1f), a single attempt.
        int timeout = req.getTimeout() > 0 ? req.getTimeout() : DEFAULT_TIMEOUT_MS;
        int retries = req.getRetries() > -1 ? req.getRetries() : DEFAULT_MAX_RETRIES;
        float backoff = req.getBackoff() > 0 ? req.getBackoff() : DEFAULT_BACKOFF_MULT;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, retries, backoff));
        // The tag is what cancelReq(context, tag) and the mask's cancel action match against.
        jsonObjectRequest.setTag(tag);
        queue.add(jsonObjectRequest);
    }

    public static String getEncodingUrl(HttpReq req) {
        String url = req.getUrl();
        if (StringUtils.isNotBlank(req.getHost()) && IS_BASE64) {
            url = req.getHost() + Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
        }
        return url;
    }

    /**
     * 取消指定请求
     *
     * @param context
     * @param tag
     */
    public static void cancelReq(Context context, String tag) {
        // Cancels every queued request whose tag equals this one; if the singleton does not exist
        // yet, this call creates it first.
        getInstance(context).queue.cancelAll(tag);
    }

    /**
     * 取消指定请求
     *
     * @param context
     * @param filter
     */
    public static void cancelReq(Context context, RequestQueue.RequestFilter filter) {
        getInstance(context).queue.cancelAll(filter);
    }

    /**
     * 打印错误信息
     *
     * @param title 标题
     * @param msg   错误内容
     */
    private void printError(String title, String msg) {
        Log.e(TAG, msg);
    }

    /**
     * 发送消息
     */
    private void sendMessage(int what, Handler handler, String response) {
        // obtainMessage takes a pooled Message whose what routes the result; receivers read the
        // JSON with bundle.getString("response").
        Message message = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(RESPONSE_ROOT, response);
        message.setData(bundle);
        handler.sendMessage(message);
    }


    /**
     * Entries with null values are skipped, and every kept pair ends with '&'. Example: {a=1,
     * b=null} gives "a=1&", and an empty map gives "". The pair order follows the map's iteration
     * order, and an unknown charset name becomes a RuntimeException.
     */
    public static String encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    public Context getMyContext() {
        return myContext;
    }

    public RequestQueue getQueue() {
        return queue;
    }
}
