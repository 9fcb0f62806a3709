/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The home screen: the advert wall (/SysAction/advertWall.do) and its pages, and the older home
 * body's navigation and adverts (/HomeAction/getNav.do, /HomeAction/getAd.do).
 */
public class HomeApi {

	static void register(Backend b) {
		b.route("/SysAction/advertWall.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONArray out = new JSONArray();
				for (JSONObject a : Store.all(req.store.adverts)) {
					JSONObject r = Store.copy(a);
					// A path of this server becomes an absolute link (JSMgr opens http links in WebviewAct).
					String path = r.getString("path");
					if (path != null && path.startsWith("/")) {
						r.put("path", Backend.base(req) + Backend.APP_CONTEXT + path);
					}
					out.add(r);
				}
				return Backend.ok(out);
			}
		});
		b.route("/SysAction/advertPage.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject p = Store.find(req.store.advertPages, "id", req.str("id"));
				if (p == null) {
					return Reply.text(404, "页面不存在");
				}
				return FileServer.html("<html><head><meta charset=\"UTF-8\"><title>" + p.getString("title") + "</title></head><body><h3>"
						+ p.getString("title") + "</h3><p>" + p.getString("content") + "</p></body></html>");
			}
		});
		b.route("/HomeAction/getNav.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return Backend.ok(Store.copy(req.store.homeNav));
			}
		});
		b.route("/HomeAction/getAd.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return Backend.ok(Store.copy(req.store.homeAd));
			}
		});
	}
}
