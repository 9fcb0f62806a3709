/*
 * Offers two static helpers. One checks connectivity through ConnectivityManager. The other makes
 * a blocking HTTP call: it builds the URL from a Sender, lets HttpUtils' global request listener
 * act on it, and reads the whole reply as UTF-8 text. request connects and reads on the calling
 * thread and throws IOException, so on Android it must run off the main thread.
 */
package com.nortevia.app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortevia.app.common.MainApp;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络状态帮助类
 *
 */
public class NetworkHelper {

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 发送请求：相对地址接在app接口服务器上下文之后，并像HttpUtils的GET请求一样在地址上带上登录令牌等公共参数
	 * @return statusCode（http状态码，Integer）与 result（应答文本）
	 */
	public static Map<String, Object> request(Sender sender) throws IOException {
		String url = sender.getUrl();
		// A URL starting with http, https included, is used as given. Otherwise "a/b.do" becomes
		// getAppCtx() + "/a/b.do".
		if (!url.startsWith("http")) {
			url = MainApp.getAppCtx() + "/" + url;
		}
		HttpReq req = new HttpReq(url);
		if (HttpUtils.REQUEST_LISTENER != null) {
			HttpUtils.REQUEST_LISTENER.onCallback(0, req);
		}
		// The connection opens req.getUrl() rather than url, so any change the listener made to
		// the request is used.
		HttpURLConnection conn = (HttpURLConnection) new URL(req.getUrl()).openConnection();
		conn.setRequestMethod(sender.getMethod());
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		try {
			int statusCode = conn.getResponseCode();
			// Codes of 400 and above are read from the error stream, which may be null; the result
			// text is then empty.
			InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
			}
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("statusCode", statusCode);
			resultMap.put("result", out.toString("UTF-8"));
			return resultMap;
		} finally {
			// Runs whether the read succeeded or threw, so the connection is always released.
			conn.disconnect();
		}
	}
}
