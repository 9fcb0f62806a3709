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
 * /CarAction: the car picker's brands (with letters and logos), the types of a brand (grouped by
 * MANUFACTURER) and the models of a type (grouped by YEAR_ID, with the maintenance figures).
 */
public class CarApi {

	static void register(Backend b) {
		b.route("/CarAction/getBrands.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONArray out = new JSONArray();
				for (JSONObject br : LocationApi.byLetter(Store.all(req.store.carBrands))) {
					out.add(Store.copy(br));
				}
				return Backend.ok(out);
			}
		});
		b.route("/CarAction/getTypes.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String brandId = req.str("brandId");
				if (brandId == null || Store.find(req.store.carBrands, "CUID", brandId) == null) {
					return Backend.fail("品牌不存在");
				}
				List<JSONObject> types = Store.filter(req.store.carTypes, "BRAND_ID", brandId);
				sortBy(types, "MANUFACTURER", false);
				JSONArray out = new JSONArray();
				for (JSONObject t : types) {
					out.add(Store.copy(t));
				}
				return Backend.ok(out);
			}
		});
		b.route("/CarAction/getCars.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String typeId = req.str("typeId");
				if (typeId == null || Store.find(req.store.carTypes, "CUID", typeId) == null) {
					return Backend.fail("车系不存在");
				}
				List<JSONObject> cars = Store.filter(req.store.cars, "TYPE_ID", typeId);
				// The newest year first.
				sortBy(cars, "YEAR_ID", true);
				JSONArray out = new JSONArray();
				for (JSONObject c : cars) {
					out.add(Store.copy(c));
				}
				return Backend.ok(out);
			}
		});
	}

	static void sortBy(List<JSONObject> list, final String key, final boolean desc) {
		List<JSONObject> copy = new ArrayList<JSONObject>(list);
		Collections.sort(copy, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = String.valueOf(a.getString(key)).compareTo(String.valueOf(b.getString(key)));
				return desc ? -c : c;
			}
		});
		list.clear();
		list.addAll(copy);
	}
}
