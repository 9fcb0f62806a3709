/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The shipping query that ShippingAct asks ({@code /shipping/query?type=<SHIPPING_PY>&postid=<INVOICE_NO>}):
 * the tracking of a shipped order, made from its shipping time (a step every two hours, up to now)
 * and its receipt. Reply {"status":"200","message":"ok","data":[{"time","context"}]}, newest first;
 * status "201" for an unknown waybill.
 */
public class ShippingApi {

	public static final String CONTEXT = "/shipping";
	static final long STEP = 2 * 3600;

	static void register(Backend b) {
		b.prefix(CONTEXT + "/", new Handler() {
			@Override
			public Object handle(Req req) {
				if (!req.path.equals(CONTEXT + "/query")) {
					return Reply.text(404, "no such path: " + req.path);
				}
				return query(req.store, req.str("type"), req.str("postid"));
			}
		});
	}

	static JSONObject query(Store s, String type, String postid) {
		JSONObject r = new JSONObject(true);
		JSONObject order = null;
		for (JSONObject o : Store.all(s.orders)) {
			if (postid != null && postid.equals(o.getString("INVOICE_NO")) && (type == null || type.equals(o.getString("SHIPPING_PY")))) {
				order = o;
			}
		}
		if (order == null) {
			r.put("status", "201");
			r.put("message", "快递公司参数异常：单号不存在或者已经过期");
			r.put("data", new JSONArray());
			return r;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray tracks = s.shippingTracks;
		long shipped = order.getLongValue("SHIPPING_TIME");
		long received = order.getLongValue("RECEIVE_TIME");
		long now = Store.now();
		JSONArray data = new JSONArray();
		// All steps but the last (signed for) follow the shipping time; the last comes with the receipt.
		for (int i = 0; i < tracks.size() - 1; i++) {
			long t = shipped + i * STEP;
			if (i > 0 && t > now && received == 0) {
				break;
			}
			if (received != 0 && t > received) {
				t = received - (tracks.size() - 1 - i);
			}
			data.add(0, step(f, t, tracks.getString(i)));
		}
		if (received != 0) {
			data.add(0, step(f, received, tracks.getString(tracks.size() - 1)));
		}
		r.put("message", "ok");
		r.put("nu", postid);
		r.put("com", order.getString("SHIPPING_PY"));
		r.put("status", "200");
		r.put("state", received != 0 ? "3" : "0");
		r.put("data", data);
		return r;
	}

	static JSONObject step(SimpleDateFormat f, long t, String context) {
		JSONObject d = new JSONObject(true);
		d.put("time", f.format(new Date(t * 1000)));
		d.put("ftime", f.format(new Date(t * 1000)));
		d.put("context", context);
		return d;
	}
}
