package com.lee.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request.Method;
import com.lee.android.common.http.BitmapEntity;
import com.lee.android.common.http.BitmapReq;
import com.lee.android.common.mask.MaskHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 图片上传工具：sends the params and bitmaps of a BitmapReq as one multipart/form-data POST on a
 * background thread, and gives the reply text to the Handler the way HttpUtils does: message
 * what = req.getWhat(), data "response" = the reply, or {"success":false,"msg":..} when the
 * upload fails.
 */
public class BitmapUploadUtils {

	private static final String TAG = "BitmapUploadUtils";

	private static final String LINE_END = "\r\n";

	private static final String PREFIX = "--";

	private static final int TIMEOUT_MS = 30000;

	/**
	 * The params go through the same hooks as an HttpUtils POST first (device, user, token and
	 * client keys), so the server sees the same request. The mask, when asked for, shows on
	 * context until the reply is handed over.
	 */
	public static void upload(final Context context, final BitmapReq req, final Handler handler) {
		if (HttpUtils.addParamsICallback != null) {
			try {
				HttpUtils.addParamsICallback.onCallback(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		req.setMaskContext(context);
		if (HttpUtils.REQUEST_LISTENER != null) {
			HttpUtils.REQUEST_LISTENER.onCallback(Method.POST, req);
		}
		final String url = HttpUtils.getEncodingUrl(req);
		final boolean isShowMask = req.isShowMask();
		if (isShowMask) {
			MaskHelper.mask(context);
		}
		// With no handler the mask is still closed, on the main thread.
		final Handler poster = handler != null ? handler : new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response;
				try {
					response = post(url, req);
					if (HttpUtils.RESPONSE_LISTENER != null) {
						try {
							HttpUtils.RESPONSE_LISTENER.onCallback(new org.json.JSONObject(response));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "上传失败：" + url, e);
					JSONObject result = new JSONObject();
					result.put("success", false);
					result.put("msg", "网络不给力，请检查网络是否正常！");
					response = result.toJSONString();
				}
				final String reply = response;
				// Posted to the handler's thread, so the mask is closed there and the reply
				// follows it.
				poster.post(new Runnable() {
					@Override
					public void run() {
						if (isShowMask) {
							MaskHelper.unmask(context);
						}
						if (handler != null) {
							Message message = handler.obtainMessage(req.getWhat());
							Bundle bundle = new Bundle();
							bundle.putString(HttpUtils.RESPONSE_ROOT, reply);
							message.setData(bundle);
							handler.sendMessage(message);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Writes each param with a value as a text part and each bitmap as a JPEG file part (its
	 * parameter name and file name), and returns the reply text. A reply status other than 2xx
	 * is an IOException.
	 */
	private static String post(String url, BitmapReq req) throws IOException {
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", HttpUtils.ENCODING);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			Map<String, String> params = req.getParams();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (entry.getKey() == null || entry.getValue() == null) {
						continue;
					}
					StringBuilder part = new StringBuilder();
					part.append(PREFIX).append(boundary).append(LINE_END);
					part.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					part.append("Content-Type: text/plain; charset=").append(HttpUtils.ENCODING).append(LINE_END);
					part.append(LINE_END);
					part.append(entry.getValue()).append(LINE_END);
					out.write(part.toString().getBytes(HttpUtils.ENCODING));
				}
			}
			if (req.getBitmapList() != null) {
				for (BitmapEntity entity : req.getBitmapList()) {
					Bitmap bitmap = entity.getThumb();
					if (bitmap == null) {
						throw new IOException("图片读取失败：" + entity.getPath());
					}
					StringBuilder part = new StringBuilder();
					part.append(PREFIX).append(boundary).append(LINE_END);
					part.append("Content-Disposition: form-data; name=\"").append(entity.getParameterName())
							.append("\"; filename=\"").append(entity.getFileName()).append("\"").append(LINE_END);
					part.append("Content-Type: image/jpeg").append(LINE_END);
					part.append(LINE_END);
					out.write(part.toString().getBytes(HttpUtils.ENCODING));
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
					out.write(jpeg.toByteArray());
					out.write(LINE_END.getBytes(HttpUtils.ENCODING));
				}
			}
			out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes(HttpUtils.ENCODING));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return new String(body.toByteArray(), HttpUtils.ENCODING);
		} finally {
			conn.disconnect();
		}
	}

}
