/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

/**
 * One request as the endpoints see it: the method, the route path, the parameters of the query
 * string and of the form body together (a body value wins), the uploaded files of a multipart body,
 * the headers, and the user whose login token was sent.
 */
public class Req {

	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/** An uploaded file of a multipart body. */
	public static class Upload {
		public String name;
		public String fileName;
		public String contentType;
		public byte[] data;
	}

	public final String method;
	/** The route path, e.g. "/SysAction/initNew.do" (the context prefix removed). */
	public final String path;
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	/** Every value of each parameter, in order (a search query repeats fq). */
	public final Map<String, List<String>> multi = new LinkedHashMap<String, List<String>>();
	public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
	public final Headers headers;
	public final Store store;
	/** The logged-in user (a record of {@link Store#users}), or null. */
	public JSONObject user;

	Req(HttpExchange ex, String path, Store store) throws IOException {
		this.method = ex.getRequestMethod().toUpperCase();
		this.path = path;
		this.headers = ex.getRequestHeaders();
		this.store = store;
		parseQuery(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		if (body.length > 0) {
			String type = headers.getFirst("Content-Type");
			type = type == null ? "" : type.toLowerCase();
			if (type.startsWith("multipart/")) {
				parseMultipart(body, type);
			} else if (type.contains("json")) {
				JSONObject jo = JSON.parseObject(new String(body, UTF8));
				if (jo != null) {
					for (Map.Entry<String, Object> e : jo.entrySet()) {
						Object v = e.getValue();
						params.put(e.getKey(), v == null ? null : (v instanceof String ? (String) v : JSON.toJSONString(v)));
					}
				}
			} else {
				parseQuery(new String(body, UTF8));
			}
		}
	}

	/** For a test or another endpoint that calls an endpoint directly. */
	public Req(String method, String path, Map<String, String> params, Store store) {
		this.method = method;
		this.path = path;
		this.headers = new Headers();
		this.store = store;
		if (params != null) {
			this.params.putAll(params);
		}
	}

	// ---- parameters

	public boolean has(String name) {
		String v = params.get(name);
		return v != null && v.trim().length() > 0 && !"null".equals(v);
	}

	/** The value, or null when absent, blank or the text "null" (what the app sends for a null). */
	public String str(String name) {
		return has(name) ? params.get(name).trim() : null;
	}

	public String str(String name, String def) {
		String v = str(name);
		return v == null ? def : v;
	}

	public int integer(String name, int def) {
		String v = str(name);
		if (v == null) {
			return def;
		}
		try {
			return (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The part of a list that the "start" (default 0) and "limit" (default 10, at least 1) parameters ask for. */
	public <T> List<T> page(List<T> all) {
		int start = Math.min(all.size(), Math.max(0, integer("start", 0)));
		return all.subList(start, (int) Math.min(all.size(), (long) start + Math.max(1, integer("limit", 10))));
	}

	public double dbl(String name, double def) {
		String v = str(name);
		if (v == null) {
			return def;
		}
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A parameter that carries a JSON object, or null. */
	public JSONObject json(String name) {
		String v = str(name);
		if (v == null) {
			return null;
		}
		try {
			Object o = JSON.parse(v);
			return o instanceof JSONObject ? (JSONObject) o : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A parameter that carries a JSON array (or a comma-separated list), or an empty array. */
	public JSONArray array(String name) {
		String v = str(name);
		JSONArray ja = new JSONArray();
		if (v == null) {
			return ja;
		}
		if (!v.startsWith("[") && !v.startsWith("{")) {
			for (String part : v.split(",")) {
				if (part.trim().length() > 0) {
					ja.add(part.trim());
				}
			}
			return ja;
		}
		try {
			Object o = JSON.parse(v);
			if (o instanceof JSONArray) {
				return (JSONArray) o;
			}
			if (o != null) {
				ja.add(o);
				return ja;
			}
		} catch (RuntimeException e) {
			for (String s : v.split(",")) {
				if (s.trim().length() > 0) {
					ja.add(s.trim());
				}
			}
		}
		return ja;
	}

	/** Every value of a parameter (empty when absent). */
	public List<String> values(String name) {
		List<String> all = multi.get(name);
		if (all == null) {
			all = new ArrayList<String>();
			if (params.get(name) != null) {
				all.add(params.get(name));
			}
		}
		return all;
	}

	public String header(String name) {
		return headers.getFirst(name);
	}

	// ---- the caller

	public String token() {
		return str("token");
	}

	public String clientId() {
		return str("clientId");
	}

	/** The user name of the logged-in user, or null. */
	public String userName() {
		return user == null ? null : user.getString("USER_NAME");
	}

	// ---- parsing

	private void parseQuery(String q) {
		if (q == null || q.length() == 0) {
			return;
		}
		for (String pair : q.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			String key = decode(k);
			String value = decode(v);
			params.put(key, value);
			List<String> all = multi.get(key);
			if (all == null) {
				all = new ArrayList<String>();
				multi.put(key, all);
			}
			all.add(value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private void parseMultipart(byte[] body, String type) {
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		String boundary = type.substring(b + 9);
		if (boundary.indexOf(';') >= 0) {
			boundary = boundary.substring(0, boundary.indexOf(';'));
		}
		boundary = boundary.replace("\"", "").trim();
		// Latin-1 keeps one char per byte, so offsets in the text are offsets in the bytes.
		String all = new String(body, LATIN1);
		String delim = "--" + boundary;
		int pos = all.indexOf(delim);
		while (pos >= 0) {
			int start = pos + delim.length();
			if (all.startsWith("--", start)) {
				break;
			}
			int next = all.indexOf(delim, start);
			if (next < 0) {
				break;
			}
			String part = all.substring(start, next);
			if (part.startsWith("\r\n")) {
				part = part.substring(2);
			}
			if (part.endsWith("\r\n")) {
				part = part.substring(0, part.length() - 2);
			}
			int sep = part.indexOf("\r\n\r\n");
			if (sep >= 0) {
				String head = part.substring(0, sep);
				String data = part.substring(sep + 4);
				String name = null;
				String fileName = null;
				String ctype = null;
				for (String line : head.split("\r\n")) {
					String lower = line.toLowerCase();
					if (lower.startsWith("content-disposition")) {
						name = attr(line, "name");
						fileName = attr(line, "filename");
					} else if (lower.startsWith("content-type")) {
						ctype = line.substring(line.indexOf(':') + 1).trim();
					}
				}
				if (name != null) {
					if (fileName != null) {
						Upload u = new Upload();
						u.name = name;
						u.fileName = new String(fileName.getBytes(LATIN1), UTF8);
						u.contentType = ctype;
						u.data = data.getBytes(LATIN1);
						files.put(name, u);
					} else {
						params.put(name, new String(data.getBytes(LATIN1), UTF8));
					}
				}
			}
			pos = next;
		}
	}

	private static String attr(String line, String key) {
		String k = key + "=\"";
		int i = -1;
		int from = 0;
		while ((i = line.indexOf(k, from)) >= 0) {
			// "name=" must not match the tail of "filename=".
			if (i == 0 || line.charAt(i - 1) == ' ' || line.charAt(i - 1) == ';') {
				int end = line.indexOf('"', i + k.length());
				return end < 0 ? null : line.substring(i + k.length(), end);
			}
			from = i + 1;
		}
		return null;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
