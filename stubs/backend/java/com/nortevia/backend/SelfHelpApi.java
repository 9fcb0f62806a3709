/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * /SelfHelpAction: self-help maintenance. The maintenance items in groups (each tied to a goods
 * category and a labour item), the maintenance packages (小保养, 大保养, 全面保养), and the goods that
 * fit the car for a package, a mileage or a set of items, grouped by maintenance group.
 */
public class SelfHelpApi {

	static void register(Backend b) {
		b.route("/SelfHelpAction/findMaintainItem.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONArray out = new JSONArray();
				for (JSONObject group : Store.all(s.maintainGroups)) {
					JSONObject g = new JSONObject(true);
					g.put("id", group.getIntValue("id"));
					g.put("name", group.getString("name"));
					JSONArray items = new JSONArray();
					for (JSONObject item : Store.all(Store.list(group, "items"))) {
						JSONObject svc = s.serviceItem(item.getIntValue("serviceItemId"));
						JSONObject r = Store.copy(item);
						r.put("price", svc == null ? 0 : svc.getDoubleValue("SERVICE_ITEM_COST"));
						r.put("serviceItemName", svc == null ? "" : svc.getString("SERVICE_ITEM_NAME"));
						items.add(r);
					}
					g.put("items", items);
					out.add(g);
				}
				return Backend.ok(out);
			}
		});
		b.route("/SelfHelpAction/findMaintainPkg.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONArray out = new JSONArray();
				for (JSONObject p : Store.all(s.maintainPkgs)) {
					JSONObject r = Store.copy(p);
					r.put("price", labourOf(s, ints(Store.list(p, "items"))));
					out.add(r);
				}
				return Backend.ok(out);
			}
		});
		b.route("/SelfHelpAction/findGoodsByPkg.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject p = Store.find(req.store.maintainPkgs, "id", req.str("pkg"));
				if (p == null) {
					return Backend.fail("保养套餐不存在");
				}
				return goods(req, ints(Store.list(p, "items")), "「" + p.getString("name") + "」" + p.getString("description") + "。");
			}
		});
		b.route("/SelfHelpAction/findGoodsByMileage.do", new Handler() {
			@Override
			public Object handle(Req req) {
				int km = req.integer("mileage", -1);
				if (km <= 0) {
					return Backend.fail("里程必须为正整数！");
				}
				// An item is due when the mileage reaches a multiple of its period (within 10%).
				List<Integer> due = new ArrayList<Integer>();
				for (JSONObject p : Store.all(req.store.maintainPeriods)) {
					int period = p.getIntValue("km");
					int rest = km % period;
					if (km >= period * 9 / 10 && (rest >= period * 9 / 10 || rest <= period / 10)) {
						due.add(p.getIntValue("id"));
					}
				}
				if (due.isEmpty()) {
					// Below the first period: the basic service.
					JSONObject small = Store.find(req.store.maintainPkgs, "id", 1);
					due.addAll(ints(Store.list(small, "items")));
				}
				return goods(req, due, "行驶" + km + "公里建议保养项目");
			}
		});
		b.route("/SelfHelpAction/findGoodsByItem.do", new Handler() {
			@Override
			public Object handle(Req req) {
				List<Integer> ids = ints(req.array("itemIdList"));
				if (ids.isEmpty()) {
					return Backend.fail("请选择保养项目");
				}
				return goods(req, ids, "");
			}
		});
	}

	/** The maintenance item of an id (of any group), or null. */
	static JSONObject item(Store s, int id) {
		for (JSONObject group : Store.all(s.maintainGroups)) {
			JSONObject item = Store.find(Store.list(group, "items"), "id", id);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	static JSONObject groupOf(Store s, int itemId) {
		for (JSONObject group : Store.all(s.maintainGroups)) {
			if (Store.find(Store.list(group, "items"), "id", itemId) != null) {
				return group;
			}
		}
		return null;
	}

	/** The labour of items (each labour item counted once). */
	static double labourOf(Store s, List<Integer> itemIds) {
		Set<Integer> svc = new LinkedHashSet<Integer>();
		for (int id : itemIds) {
			JSONObject item = item(s, id);
			if (item != null) {
				svc.add(item.getIntValue("serviceItemId"));
			}
		}
		double sum = 0;
		for (int id : svc) {
			JSONObject si = s.serviceItem(id);
			sum += si == null ? 0 : si.getDoubleValue("SERVICE_ITEM_COST");
		}
		return sum;
	}

	/** The goods for the items, grouped: result {goodsList:[{mtClassName, goodsList:[..]}], notify}. */
	static JSONObject goods(Req req, List<Integer> itemIds, String notify) {
		Store s = req.store;
		String carId = req.str("carId");
		if (carId == null || s.car(carId) == null) {
			return Backend.fail("还未设定车型！");
		}
		JSONObject car = s.car(carId);
		JSONArray groups = new JSONArray();
		for (JSONObject group : Store.all(s.maintainGroups)) {
			JSONArray rows = new JSONArray();
			for (JSONObject item : Store.all(Store.list(group, "items"))) {
				if (itemIds.contains(item.getIntValue("id"))) {
					rows.add(goodsRow(s, item, pick(s, item.getIntValue("catId"), carId), car));
				}
			}
			if (!rows.isEmpty()) {
				JSONObject g = new JSONObject(true);
				g.put("mtClassName", group.getString("name"));
				g.put("goodsList", rows);
				groups.add(g);
			}
		}
		JSONObject r = new JSONObject(true);
		r.put("goodsList", groups);
		r.put("notify", notify);
		return Backend.ok(r);
	}

	/** The goods of a category that fit the car best (best, then most sold), or null. */
	static JSONObject pick(Store s, int catId, String carId) {
		JSONObject best = null;
		for (JSONObject g : Store.filter(s.goods, "CAT_ID", catId)) {
			if (!Store.fits(g, carId) || g.getIntValue("GOODS_NUMBER") <= 0) {
				continue;
			}
			if (best == null || g.getIntValue("IS_BEST") > best.getIntValue("IS_BEST")
					|| (g.getIntValue("IS_BEST") == best.getIntValue("IS_BEST") && g.getIntValue("SALESNUM") > best.getIntValue("SALESNUM"))) {
				best = g;
			}
		}
		return best;
	}

	static JSONObject goodsRow(Store s, JSONObject item, JSONObject g, JSONObject car) {
		JSONObject svc = s.serviceItem(item.getIntValue("serviceItemId"));
		JSONObject r = new JSONObject(true);
		r.put("id", item.getIntValue("id"));
		r.put("itemName", item.getString("name"));
		r.put("catId", item.getIntValue("catId"));
		// The items asked for (a package's, a mileage's or the user's checked ones) come selected.
		r.put("type", 1);
		r.put("serviceItemId", svc == null ? 0 : svc.getIntValue("SERVICE_ITEM_ID"));
		r.put("serviceItemName", svc == null ? "" : svc.getString("SERVICE_ITEM_NAME"));
		r.put("serviceItemCost", svc == null ? 0 : svc.getDoubleValue("SERVICE_ITEM_COST"));
		r.put("unitPrice", svc != null && svc.getIntValue("IS_UNIT_PRICE") > 0);
		r.put("maxNumCode", svc == null ? "" : svc.getString("MAX_NUM_CODE"));
		if (g == null) {
			r.put("goodsId", 0);
			r.put("goodsName", "暂无适配商品");
			r.put("goodsNum", 0);
			r.put("goodsPrice", 0);
			r.put("marketPrice", 0);
			r.put("type", 0);
			return r;
		}
		int num = 1;
		if (svc != null && "cylinder_count".equals(svc.getString("MAX_NUM_CODE"))) {
			num = Math.max(1, car.getIntValue("CYLINDER_COUNT"));
		}
		r.put("goodsId", g.getIntValue("CUID"));
		r.put("goodsName", g.getString("LABEL_CN"));
		r.put("goodsImg", g.getString("IMG"));
		r.put("goodsThumb", g.getString("GOODS_THUMB"));
		r.put("goodsSn", g.getString("GOODS_SN"));
		r.put("goodsNum", num);
		r.put("goodsPrice", g.getDoubleValue("SHOP_PRICE"));
		r.put("marketPrice", g.getDoubleValue("MARKET_PRICE"));
		return r;
	}

	static List<Integer> ints(JSONArray a) {
		return GoodsApi.ints(a);
	}
}
