package com.lee.android.common.http;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * volley 通信基类, 请求参数以表单方式提交
 * 
 * Hands the parsed result to the listener. A POST sends its params as a form body.
 */
public abstract class JsonRequest<T> extends Request<T> {

	private Response.Listener<T> listener;

	private Map<String, String> params;

	public JsonRequest(int method, String url, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	/**
	 * Entries with a null value are left out, since the form encoder cannot write them. A null map
	 * stays null, so the request has no body.
	 */
	@Override
	protected Map<String, String> getParams() {
		if (params == null) {
			return null;
		}
		Map<String, String> formParams = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				formParams.put(entry.getKey(), entry.getValue());
			}
		}
		return formParams;
	}

}
