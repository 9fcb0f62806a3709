package com.lee.android.common.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * volley 通信类, 用于获取JSONObject返回值 
 * 
 */
public class JsonObjectRequest extends JsonRequest<JSONObject> {
	
	/**
	 * Creates a new request, GET without params and POST with them, and decodes
	 * the response body with the charset from its headers into a JSONObject.
	 */
	public JsonObjectRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Null and empty params both send GET. For example, an empty map never produces a POST.
		this(params == null || params.isEmpty() ? Request.Method.GET : Request.Method.POST, url, params, listener, errorListener);
	}

	/**
	 * Creates a new request with the given method
	 */
	public JsonObjectRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, params, listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header. Volley falls back to ISO-8859-1 when
			// the header has none.
			String jsonString = new String(response.data,	HttpHeaderParser.parseCharset(response.headers));
			// The cache entry is built from the response headers so Volley can cache this result.
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both failures become ParseError, so they reach errorListener instead of being
			// thrown.
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
