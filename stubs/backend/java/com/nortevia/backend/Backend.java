/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The backend replacement: a small working stand-in for the app's server, on 127.0.0.1 (port
 * 18765, or the system property {@code backend.port}), as the app's settings
 * (src/main/assets/env/dev.properties) name it:
 * <ul>
 * <li>{@code /CarServer/...}: the app server ({@code server.app}), every {@code /XxxAction/yyy.do}
 * and {@code /json/*.do} in the routing table, GET query or POST form, answering the envelope
 * {@code {"success":..,"result":..,"msg":..}}; a path with {@code /auth/} answers
 * {@code errorcode "nologin"} unless the request carries the token of a logged-in user
 * ({@code "expiry_token"} for a token that a password change ended);</li>
 * <li>{@code /search/coreN/select}: the search server ({@code server.search}), see {@link SearchServer};</li>
 * <li>{@code /image/...}: the image server ({@code server.image}), see {@link FileServer};</li>
 * <li>{@code /shipping/query}: the shipping query, see {@link ShippingApi}.</li>
 * </ul>
 * The state lives in a {@link Store} seeded from data.json; the endpoint groups (SysApi, UserApi,
 * ...) each register their paths in {@link #start()}. Tests call {@link #start()} (one server per
 * JVM) and read the state through the static methods below.
 */
public class Backend {

	public static final int DEFAULT_PORT = 18765;
	/** The path prefix of the app server ({@code server.app} = http://127.0.0.1:18765/CarServer). */
	public static final String APP_CONTEXT = "/CarServer";

	private static Backend instance;
	/** "port:nonce" of the server running in this JVM (class loaders each have their own statics). */
	private static final String JVM_KEY = "com.nortevia.backend.server";

	private final String nonce = java.util.UUID.randomUUID().toString();

	private final HttpServer server;
	private final ExecutorService executor;
	private volatile Store store;
	private volatile Sms sms = new Sms();
	/** The app server's routes: path after /CarServer (e.g. "/SysAction/initNew.do") → endpoint. */
	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
	/** Routes by path prefix, inside the app server (e.g. "/download/") or beside it (e.g. "/search/"). */
	private final Map<String, Handler> prefixes = new LinkedHashMap<String, Handler>();
	private final boolean quiet = Boolean.getBoolean("backend.quiet");

	private Backend(int port, Store store) throws IOException {
		this.store = store;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			private int n;

			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend-" + (++n));
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				dispatch(ex);
			}
		});
		// The endpoint groups. A new group is a class with a static register(Backend) added here.
		SysApi.register(this);
		UserApi.register(this);
		LocationApi.register(this);
		CarApi.register(this);
		GoodsApi.register(this);
		CartApi.register(this);
		OrderApi.register(this);
		BonusApi.register(this);
		StationApi.register(this);
		PackageApi.register(this);
		SelfHelpApi.register(this);
		HomeApi.register(this);
		ShippingApi.register(this);
		SearchServer.register(this);
		FileServer.register(this);
		TopicApi.register(this);
	}

	// ---- starting and stopping

	/** Starts the backend on its port (system property backend.port, default 18765); once per JVM. */
	public static synchronized Backend start() throws IOException {
		return start(Integer.getInteger("backend.port", DEFAULT_PORT));
	}

	/** Starts the backend on a port (0: a free one); a second call returns the running one. */
	public static synchronized Backend start(int port) throws IOException {
		if (instance != null && !(instance.port() + ":" + instance.nonce).equals(System.getProperty(JVM_KEY))) {
			instance = null; // handed over to the backend of another class loader: this one starts again
		}
		if (instance == null) {
			// A backend of another class loader (e.g. an earlier Robolectric sandbox) hands over,
			// so that there is one server per JVM and it is this class's.
			String other = System.getProperty(JVM_KEY);
			if (other != null) {
				handOver(other);
			}
			Backend b = new Backend(port, new Store(Store.defaultFile()));
			b.server.start();
			System.setProperty(JVM_KEY, b.port() + ":" + b.nonce);
			instance = b;
			System.out.println("[backend] listening on " + b.url() + " (data " + b.store.file + ")");
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			System.clearProperty(JVM_KEY);
			instance.server.stop(0);
			instance.executor.shutdownNow();
			instance = null;
		}
	}

	/** Asks the server of another class loader to stop ("port:nonce"), and waits until its port is free. */
	private static void handOver(String other) {
		String[] p = other.split(":");
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + p[0]
					+ "/__backend/handover?nonce=" + p[1]).openConnection();
			c.getResponseCode();
			c.disconnect();
			for (int i = 0; i < 50; i++) {
				try (java.net.ServerSocket probe = new java.net.ServerSocket()) {
					probe.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(p[0])));
					break;
				} catch (IOException busy) {
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			// Nobody answers: the port is free already.
		}
		System.clearProperty(JVM_KEY);
	}

	/** The running backend, or null. */
	public static synchronized Backend get() {
		return instance;
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			System.setProperty("backend.port", args[0]);
		}
		start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:port */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	// ---- what tests read and do

	private static Backend running() {
		Backend b = get();
		if (b == null) {
			throw new IllegalStateException("the backend is not started");
		}
		return b;
	}

	/** The state; lock it ({@code synchronized (Backend.store())}) while reading it beside requests. */
	public static Store store() {
		return running().store;
	}

	public static Sms sms() {
		return running().sms;
	}

	/** The last SMS (or voice) code sent to a phone number, or null. */
	public static String smsCode(String mobile) {
		return running().sms.lastCode(mobile);
	}

	/** A copy of the client logs (log.do and logNew.do), oldest first. */
	public static JSONArray logs() {
		Store s = store();
		synchronized (s) {
			return (JSONArray) JSON.parse(JSON.toJSONString(s.logs));
		}
	}

	/** Reads data.json again and forgets every change (tokens, carts, orders, logs, codes). */
	public static void reset() throws IOException {
		Backend b = running();
		Store s = new Store(b.store.file);
		synchronized (b) {
			b.store = s;
			b.sms = new Sms();
		}
	}

	/** Marks a confirmed, unpaid order as paid (a test's stand-in for a payment): see {@link OrderApi#pay}. */
	public static JSONObject payOrder(int orderId) {
		Store s = store();
		synchronized (s) {
			return Store.copy(OrderApi.pay(s, orderId));
		}
	}

	/** Ships a paid goods order (status 2, 待收货) with a waybill number: see {@link OrderApi#ship}. */
	public static JSONObject shipOrder(int orderId, String invoiceNo) {
		Store s = store();
		synchronized (s) {
			return Store.copy(OrderApi.ship(s, orderId, invoiceNo));
		}
	}

	/** Finishes a paid service order at the station (status 3): see {@link OrderApi#serve}. */
	public static JSONObject serveOrder(int orderId) {
		Store s = store();
		synchronized (s) {
			return Store.copy(OrderApi.serve(s, orderId));
		}
	}

	/** A copy of an order, or null. */
	public static JSONObject order(int orderId) {
		Store s = store();
		synchronized (s) {
			return Store.copy(Store.find(s.orders, "ORDER_ID", orderId));
		}
	}

	// ---- routing

	/** Registers an app-server endpoint: path after /CarServer, e.g. "/SysAction/initNew.do". */
	public void route(String path, Handler h) {
		if (routes.put(path, h) != null) {
			throw new IllegalStateException("route registered twice: " + path);
		}
	}

	/** Registers a handler for every path under a prefix, e.g. "/search/" or (in the app server) "/download/". */
	public void prefix(String prefix, Handler h) {
		prefixes.put(prefix, h);
	}

	/** The routes of the app server (read only). */
	public Map<String, Handler> routes() {
		return java.util.Collections.unmodifiableMap(routes);
	}

	private void dispatch(HttpExchange ex) throws IOException {
		Object out;
		String path = "";
		try {
			URI uri = ex.getRequestURI();
			path = uri.getPath().replaceAll("/{2,}", "/");
			if (path.equals("/__backend/handover") && ("nonce=" + nonce).equals(uri.getRawQuery())) {
				send(ex, Reply.text(200, "bye"));
				new Thread("backend-handover") {
					@Override
					public void run() {
						server.stop(0);
						executor.shutdownNow();
					}
				}.start();
				return;
			}
			Handler h = null;
			String key = path;
			if (path.startsWith(APP_CONTEXT)) {
				key = path.substring(APP_CONTEXT.length());
				h = routes.get(key);
				if (h == null) {
					h = prefixHandler(APP_CONTEXT + key);
				}
			} else {
				h = prefixHandler(path);
			}
			if (h == null) {
				out = Reply.json(404, JSON.toJSONString(fail("没有这个接口：" + path)));
			} else {
				Store s = store;
				Req req = new Req(ex, key, s);
				synchronized (s) {
					req.user = s.userByToken(req.token());
					if (key.contains("/auth/") && req.user == null) {
						out = s.endedTokens.contains(req.token()) ? expired() : nologin();
					} else {
						out = h.handle(req);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = Reply.json(500, JSON.toJSONString(fail("服务器发生异常：" + e)));
		}
		Reply r = out instanceof Reply ? (Reply) out
				: Reply.json(200, JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect));
		if (!quiet) {
			System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + r.status);
		}
		send(ex, r);
	}

	private Handler prefixHandler(String path) {
		for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
			if (path.startsWith(e.getKey())) {
				return e.getValue();
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, Reply r) throws IOException {
		ex.getResponseHeaders().set("Content-Type", r.contentType);
		for (Map.Entry<String, String> h : r.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(r.status, head ? -1 : (r.body.length == 0 ? -1 : r.body.length));
		OutputStream os = ex.getResponseBody();
		if (!head && r.body.length > 0) {
			os.write(r.body);
		}
		os.close();
	}

	// ---- the envelope

	/** {"success":true,"result":result,"msg":""} */
	public static JSONObject ok(Object result) {
		return ok(result, "");
	}

	public static JSONObject ok(Object result, String msg) {
		JSONObject jo = new JSONObject(true);
		jo.put("success", true);
		jo.put("result", result);
		jo.put("msg", msg);
		return jo;
	}

	/** {"success":false,"msg":msg} */
	public static JSONObject fail(String msg) {
		JSONObject jo = new JSONObject(true);
		jo.put("success", false);
		jo.put("msg", msg);
		return jo;
	}

	/** The answer to an /auth/ call without a logged-in user. */
	public static JSONObject nologin() {
		JSONObject jo = fail("您还未登录，请先登录！");
		jo.put("errorcode", "nologin");
		return jo;
	}

	/** The answer to an /auth/ call with a token that a password change ended. */
	public static JSONObject expired() {
		JSONObject jo = fail("登录信息已失效，请重新登录！");
		jo.put("errorcode", "expiry_token");
		return jo;
	}

	/** http://host:port as the client reached it (for absolute links in replies). */
	public static String base(Req req) {
		String host = req.header("Host");
		if (host == null) {
			Backend b = get();
			host = "127.0.0.1:" + (b == null ? DEFAULT_PORT : b.port());
		}
		return "http://" + host;
	}

	/** The data file of a running backend. */
	public static File dataFile() {
		return store().file;
	}
}
