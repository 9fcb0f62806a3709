/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * /LocationAction: the city list (a "热门" row holding the hot cities, then every city with its
 * letter) and the districts of a city.
 */
public class LocationApi {

	static void register(Backend b) {
		b.route("/LocationAction/getCitys.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONArray out = new JSONArray();
				JSONArray hot = new JSONArray();
				for (JSONObject c : Store.all(s.cities)) {
					if (c.getBooleanValue("HOT")) {
						hot.add(cityRow(c));
					}
				}
				if (!hot.isEmpty()) {
					JSONObject row = new JSONObject(true);
					row.put("LABEL_CN", "热门城市");
					row.put("sortLetters", "热门");
					row.put("children", hot);
					out.add(row);
				}
				for (JSONObject c : byLetter(Store.all(s.cities))) {
					out.add(cityRow(c));
				}
				return Backend.ok(out);
			}
		});
		b.route("/LocationAction/getDistrcits.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String name = req.str("cityName", req.str("cityId"));
				JSONObject city = s.cityOf(name);
				if (city == null && name != null && !name.endsWith("市")) {
					city = s.cityOf(name + "市");
				}
				if (city == null) {
					return Backend.fail("没有该城市：" + name);
				}
				JSONArray out = new JSONArray();
				for (JSONObject d : Store.filter(s.districts, "CITY", city.getString("CUID"))) {
					out.add(Store.copy(d));
				}
				return Backend.ok(out);
			}
		});
	}

	static JSONObject cityRow(JSONObject c) {
		JSONObject r = new JSONObject(true);
		r.put("CUID", c.getString("CUID"));
		r.put("LABEL_CN", c.getString("LABEL_CN"));
		r.put("sortLetters", c.getString("sortLetters"));
		r.put("PROVINCE", c.getString("PROVINCE"));
		r.put("PROVINCE_NAME", c.getString("PROVINCE_NAME"));
		return r;
	}

	/** Sorted by sortLetters, then by name (stable for equal letters). */
	static List<JSONObject> byLetter(List<JSONObject> list) {
		List<JSONObject> out = new ArrayList<JSONObject>(list);
		Collections.sort(out, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return String.valueOf(a.getString("sortLetters")).compareTo(String.valueOf(b.getString("sortLetters")));
			}
		});
		return out;
	}
}
