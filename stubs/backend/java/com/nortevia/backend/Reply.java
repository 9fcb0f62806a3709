/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A raw answer: status, content type, extra headers and body bytes.
 */
public class Reply {

	public int status = 200;
	public String contentType = "application/octet-stream";
	public final Map<String, String> headers = new LinkedHashMap<String, String>();
	public byte[] body = new byte[0];

	public Reply() {
	}

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(Charset.forName("UTF-8")));
	}

	public static Reply json(int status, String json) {
		return new Reply(status, "application/json; charset=UTF-8", json.getBytes(Charset.forName("UTF-8")));
	}

	public Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
