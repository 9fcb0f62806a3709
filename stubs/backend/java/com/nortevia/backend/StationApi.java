/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * /StationAction: the cities that have stations, the sort methods, the station list (by city,
 * type, distance from the client), a station's details (info, service items, the user's vouchers
 * that the station takes), more pictures, comments and service-flow page; and
 * /CuringAction/auth/confirmBuy.do (buying a car-wash service with vouchers: a service order).
 */
public class StationApi {

	static void register(Backend b) {
		b.route("/StationAction/getStationCity.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Set<String> ids = new LinkedHashSet<String>();
				// The city of the data first.
				ids.add(req.store.city.getString("CITY_ID"));
				for (JSONObject st : Store.all(req.store.stations)) {
					ids.add(st.getString("CITY_ID"));
				}
				JSONArray out = new JSONArray();
				for (String id : ids) {
					JSONObject c = req.store.cityOf(id);
					if (c != null && Store.find(req.store.stations, "CITY_ID", id) != null) {
						JSONObject r = new JSONObject(true);
						r.put("CITY_ID", id);
						r.put("CITYNAME", c.getString("LABEL_CN"));
						out.add(r);
					}
				}
				return Backend.ok(out);
			}
		});
		b.route("/StationAction/getSortMethod.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return Backend.ok(Store.copy(req.store.sortMethods));
			}
		});
		b.route("/StationAction/getStationList.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String cityId = req.str("cityId");
				int type = req.integer("stationType", 1);
				double[] at = location(req);
				List<JSONObject> hits = new ArrayList<JSONObject>();
				for (JSONObject st : Store.all(s.stations)) {
					if (st.getIntValue("TYPE") != type) {
						continue;
					}
					if (cityId != null && !cityId.equals(st.getString("CITY_ID"))) {
						continue;
					}
					hits.add(st);
				}
				sort(s, hits, req.str("sortCondition", ""), at);
				int start = Math.max(0, req.integer("start", 0));
				int limit = Math.max(1, req.integer("limit", 10));
				JSONArray docs = new JSONArray();
				for (int i = start; i < hits.size() && i < start + limit; i++) {
					docs.add(listRow(s, hits.get(i), at));
				}
				JSONObject response = new JSONObject(true);
				response.put("numFound", hits.size());
				response.put("start", start);
				response.put("docs", docs);
				JSONObject reply = Backend.ok(docs);
				reply.put("response", response);
				reply.put("numFound", hits.size());
				JSONObject bonus = new JSONObject(true);
				if (type == 2) {
					bonus.put("HINT", s.data.getString("stationBonusHint"));
				}
				reply.put("BONUSINFO", bonus);
				return reply;
			}
		});
		b.route("/StationAction/getStationDetails.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject st = s.station(req.str("serviceId"));
				if (st == null) {
					return Backend.fail("服务店不存在");
				}
				JSONObject r = new JSONObject(true);
				r.put("stationInfo", info(req, st, location(req)));
				r.put("serviceList", services(s, st));
				r.put("bonusList", req.user == null ? new JSONArray() : vouchers(s, req.user, st));
				return Backend.ok(r);
			}
		});
		b.route("/StationAction/detail.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject st = s.station(req.str("stationId"));
				if (st == null) {
					return Backend.fail("服务店不存在");
				}
				JSONObject r = info(req, st, null);
				List<JSONObject> comments = comments(s, st.getIntValue("SERVICE_ID"));
				r.put("COMMENT_NUM", comments.size());
				JSONArray latest = new JSONArray();
				for (int i = 0; i < comments.size() && i < 2; i++) {
					latest.add(Store.copy(comments.get(i)));
				}
				r.put("COMMENTS", latest);
				return Backend.ok(r);
			}
		});
		b.route("/StationAction/getStationMore.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject st = req.store.station(req.str("stationId"));
				if (st == null) {
					return Backend.fail("服务店不存在");
				}
				JSONArray out = new JSONArray();
				for (Object p : Store.list(st, "MORE")) {
					out.add(GoodsApi.image(String.valueOf(p)));
				}
				return Backend.ok(out);
			}
		});
		b.route("/StationAction/getStationComments.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject st = req.store.station(req.str("id"));
				if (st == null) {
					return Backend.fail("服务店不存在");
				}
				List<JSONObject> comments = comments(req.store, st.getIntValue("SERVICE_ID"));
				JSONArray out = new JSONArray();
				for (JSONObject item : req.page(comments)) {
					out.add(Store.copy(item));
				}
				return Backend.ok(out);
			}
		});
		b.route("/StationAction/flow.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject st = req.store.station(req.str("stationId"));
				if (st == null) {
					return Reply.text(404, "服务店不存在");
				}
				StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>保养流程</title></head><body><h3>")
						.append(st.getString("SERVICE_NAME")).append(" 保养流程</h3><ol>")
						.append("<li>在线选购商品并选择本店</li><li>到店出示服务码</li><li>技师按标准流程施工</li><li>验收并评价</li></ol><p>")
						.append(st.getString("EXPLAIN")).append("</p></body></html>");
				return FileServer.html(html.toString());
			}
		});
		b.route("/CuringAction/auth/confirmBuy.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return OrderApi.buyService(req);
			}
		});
	}

	/** The client's position {lat, lon} from locationInfo {"long","lat"}, or null. */
	static double[] location(Req req) {
		JSONObject li = req.json("locationInfo");
		if (li == null || li.get("lat") == null || li.get("long") == null) {
			return null;
		}
		return new double[] { li.getDoubleValue("lat"), li.getDoubleValue("long") };
	}

	static double distance(JSONObject st, double[] at) {
		return SearchServer.round(SearchServer.distanceKm(at[0], at[1], st.getDoubleValue("LATITUDE"), st.getDoubleValue("LONGITUDE")), 2);
	}

	/** By distance (with a position), by score, or by comment count; "" is distance when known, else score. */
	static void sort(final Store s, List<JSONObject> list, String how, final double[] at) {
		final String by = how.length() == 0 ? (at != null ? "distance" : "score") : how;
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = 0;
				if ("distance".equals(by) && at != null) {
					c = Double.compare(distance(a, at), distance(b, at));
				} else if ("comment".equals(by)) {
					c = comments(s, b.getIntValue("SERVICE_ID")).size() - comments(s, a.getIntValue("SERVICE_ID")).size();
				} else {
					c = Double.compare(b.getDoubleValue("SERVICE_SCORE"), a.getDoubleValue("SERVICE_SCORE"));
				}
				return c != 0 ? c : a.getIntValue("SERVICE_ID") - b.getIntValue("SERVICE_ID");
			}
		});
	}

	/** A row of the station list: the keys that StationListAdapter, StationFrag and the map read. */
	static JSONObject listRow(Store s, JSONObject st, double[] at) {
		JSONObject r = new JSONObject(true);
		r.put("CUID", st.getIntValue("SERVICE_ID"));
		r.put("LABEL_CN", st.getString("SERVICE_NAME"));
		r.put("LABELCN", st.getString("SERVICE_NAME"));
		r.put("ADDRESS", st.getString("SERVICE_ADDRESS"));
		r.put("IMG", st.getString("IMG"));
		r.put("RANK", st.getDoubleValue("SERVICE_SCORE"));
		r.put("is_best", st.getIntValue("IS_BEST"));
		r.put("GEO", geo(st));
		r.put("TYPE", st.getIntValue("TYPE"));
		r.put("CITY_ID", st.getString("CITY_ID"));
		r.put("SERVICE_PHONE", st.getString("SERVICE_PHONE"));
		r.put("COMMENT_TOTAL", comments(s, st.getIntValue("SERVICE_ID")).size());
		if (at != null) {
			r.put("DIST", distance(st, at));
		}
		return r;
	}

	static String geo(JSONObject st) {
		return st.getDoubleValue("LATITUDE") + "," + st.getDoubleValue("LONGITUDE");
	}

	/** The station as its detail screens read it (stationInfo). */
	static JSONObject info(Req req, JSONObject st, double[] at) {
		Store s = req.store;
		JSONObject r = stationRef(st);
		r.put("TYPE", st.getIntValue("TYPE"));
		r.put("GEO", geo(st));
		r.put("BUSINESS_TIME", st.getString("BUSINESS_TIME"));
		r.put("OFFICAL", st.getIntValue("OFFICAL"));
		r.put("IS_BEST", st.getIntValue("IS_BEST"));
		r.put("EXPLAIN", st.getString("EXPLAIN"));
		List<JSONObject> comments = comments(s, st.getIntValue("SERVICE_ID"));
		r.put("COMMENT_TOTAL", comments.size());
		r.put("COMMENT_NUM", comments.size());
		if (!comments.isEmpty()) {
			double sum = 0;
			for (JSONObject c : comments) {
				sum += c.getDoubleValue("COMMENT_RANK");
			}
			r.put("SERVICE_SCORE", Math.round(sum / comments.size() * 10) / 10.0);
		}
		JSONArray images = new JSONArray();
		for (Object p : Store.list(st, "IMAGES")) {
			images.add(GoodsApi.image(String.valueOf(p)));
		}
		r.put("IMAGES", images);
		if (st.getBooleanValue("WEB_PAGE")) {
			r.put("WEB_URL", Backend.base(req) + Backend.APP_CONTEXT + "/StationAction/flow.do?stationId=" + st.getIntValue("SERVICE_ID"));
		}
		if (at != null) {
			r.put("DIST", distance(st, at));
		}
		return r;
	}

	/** The station as an order, a cart row or StationInfo reads it. */
	static JSONObject stationRef(JSONObject st) {
		JSONObject r = new JSONObject(true);
		r.put("SERVICE_ID", st.getIntValue("SERVICE_ID"));
		r.put("SERVICE_NAME", st.getString("SERVICE_NAME"));
		r.put("SERVICE_ADDRESS", st.getString("SERVICE_ADDRESS"));
		r.put("SERVICE_PHONE", st.getString("SERVICE_PHONE"));
		r.put("IMG", st.getString("IMG"));
		r.put("SERVICE_SCORE", st.getDoubleValue("SERVICE_SCORE"));
		r.put("CITY_ID", st.getString("CITY_ID"));
		r.put("DISTRICT_ID", st.getString("DISTRICT_ID"));
		r.put("LATITUDE", st.getDoubleValue("LATITUDE"));
		r.put("LONGITUDE", st.getDoubleValue("LONGITUDE"));
		return r;
	}

	/** The station's service items with its prices. */
	static JSONArray services(Store s, JSONObject st) {
		JSONArray out = new JSONArray();
		for (JSONObject svc : Store.all(Store.list(st, "SERVICES"))) {
			JSONObject item = s.serviceItem(svc.getIntValue("SERVICE_ITEM_ID"));
			if (item == null) {
				continue;
			}
			JSONObject r = new JSONObject(true);
			r.put("SERVICE_ITEM_ID", item.getIntValue("SERVICE_ITEM_ID"));
			r.put("SERVICE_ITEM_NAME", item.getString("SERVICE_ITEM_NAME"));
			r.put("SERVICE_ITEM_COST", svc.getDoubleValue("SERVICE_ITEM_COST"));
			r.put("IS_UNIT_PRICE", item.getIntValue("IS_UNIT_PRICE"));
			r.put("CHECKED", false);
			out.add(r);
		}
		return out;
	}

	/** The user's usable vouchers that the station takes (its COUPONS types, for its service items). */
	static JSONArray vouchers(Store s, JSONObject user, JSONObject st) {
		Set<Integer> items = new LinkedHashSet<Integer>();
		for (JSONObject svc : Store.all(Store.list(st, "SERVICES"))) {
			items.add(svc.getIntValue("SERVICE_ITEM_ID"));
		}
		JSONArray coupons = Store.list(st, "COUPONS");
		JSONArray out = new JSONArray();
		for (JSONObject bonus : BonusApi.usable(s, user)) {
			JSONObject row = BonusApi.row(s, bonus);
			if (!coupons.contains(row.getIntValue("TYPE_ID"))) {
				continue;
			}
			JSONArray use = row.getJSONArray("USE_SERVICE_ID");
			boolean fits = false;
			for (Object id : use) {
				fits |= items.contains(Integer.parseInt(String.valueOf(id)));
			}
			if (fits) {
				out.add(row);
			}
		}
		return out;
	}

	/** A station's comments, newest first. */
	static List<JSONObject> comments(Store s, int stationId) {
		List<JSONObject> list = Store.filter(s.stationComments, "SERVICE_ID", stationId);
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.getLongValue("ADD_TIME"), a.getLongValue("ADD_TIME"));
			}
		});
		return list;
	}
}
