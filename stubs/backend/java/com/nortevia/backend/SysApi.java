/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * /SysAction: start-up (initNew.do: the client's user and car, and the version check),
 * checkVersionNew.do, the client logs (log.do, logNew.do), the push binding (baiduBind.do), the
 * uninstall notice (uninstallNotify.do), and the app's download page (getApp.do).
 */
public class SysApi {

	static void register(Backend b) {
		b.route("/SysAction/initNew.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject result = new JSONObject(true);
				result.put("user", clientUser(req));
				result.put("version", versionCheck(req));
				return Backend.ok(result);
			}
		});
		b.route("/SysAction/checkVersionNew.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return Backend.ok(versionCheck(req));
			}
		});
		Handler log = new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject entry = new JSONObject(true);
				for (Map.Entry<String, String> e : req.params.entrySet()) {
					entry.put(e.getKey(), e.getValue());
				}
				entry.put("PATH", req.path);
				entry.put("TIME", Store.now());
				entry.put("USER_NAME", req.userName());
				req.store.logs.add(entry);
				return Backend.ok(null);
			}
		};
		b.route("/SysAction/log.do", log);
		b.route("/SysAction/logNew.do", log);
		b.route("/SysAction/baiduBind.do", new Handler() {
			@Override
			public Object handle(Req req) {
				if (req.str("baiduChannelId") == null || req.str("baiduUserId") == null) {
					return Backend.fail("缺少推送绑定参数");
				}
				JSONObject bind = new JSONObject(true);
				for (String k : new String[] { "baiduAppid", "baiduUserId", "baiduChannelId", "baiduRequestId", "clientId", "imei", "appId", "client" }) {
					bind.put(k, req.str(k));
				}
				bind.put("USER_NAME", req.userName());
				bind.put("TIME", Store.now());
				// One binding per client: a new one replaces the old.
				JSONObject old = Store.find(req.store.binds, "clientId", req.str("clientId"));
				if (old != null) {
					req.store.binds.remove(old);
				}
				req.store.binds.add(bind);
				return Backend.ok(null);
			}
		});
		b.route("/SysAction/uninstallNotify.do", new Handler() {
			@Override
			public Object handle(Req req) {
				if (req.str("imei") == null) {
					return Backend.fail("缺少参数：imei");
				}
				JSONObject n = new JSONObject(true);
				n.put("imei", req.str("imei"));
				n.put("METHOD", req.method);
				n.put("TIME", Store.now());
				req.store.uninstalls.add(n);
				return Backend.ok(null);
			}
		});
		b.route("/SysAction/getApp.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject v = req.store.version;
				String html = "<html><head><meta charset=\"UTF-8\"><title>车来网</title></head><body>"
						+ "<h3>" + v.getString("name") + "</h3><p>" + v.getString("remark").replace("\n", "<br>") + "</p>"
						+ "<p><a href=\"" + Backend.base(req) + Backend.APP_CONTEXT + "/" + v.getString("path") + "\">下载安装</a></p>"
						+ "</body></html>";
				return FileServer.html(html);
			}
		});
	}

	/**
	 * The client's user as IndexAct reads it: the logged-in user with its default car (CAR_ID 0
	 * without one); without a login, null, and the app keeps the car that it has stored.
	 */
	static JSONObject clientUser(Req req) {
		return req.user == null ? null : req.store.userReply(req.user);
	}

	/** isUpdate when the client's versionCode is older than the backend's, with name, remark, force, path. */
	static JSONObject versionCheck(Req req) {
		JSONObject v = req.store.version;
		int client = req.integer("versionCode", Integer.MAX_VALUE);
		JSONObject r = new JSONObject(true);
		boolean update = client < v.getIntValue("versionCode");
		r.put("isUpdate", update);
		r.put("versionCode", v.getIntValue("versionCode"));
		r.put("name", v.getString("name"));
		r.put("remark", v.getString("remark"));
		r.put("force", update && v.getBooleanValue("force"));
		r.put("path", v.getString("path"));
		return r;
	}
}
