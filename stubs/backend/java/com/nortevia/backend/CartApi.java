/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * /CartAction: the cart of the logged-in user (or, without a login, of the client): rows per car
 * and goods item with a number and an optional service station. addCart, countCart, findCartList,
 * setCartNumber, setCartStation, delCart.
 */
public class CartApi {

	static void register(Backend b) {
		b.route("/CartAction/addCart.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String owner = owner(req);
				if (owner == null) {
					return Backend.fail("缺少客户端标识");
				}
				JSONObject cart = req.json("cart");
				if (cart == null) {
					return Backend.fail("缺少参数：cart");
				}
				String carId = cart.getString("CAR_ID");
				JSONObject g = s.goods(cart.getString("GOODS_ID"));
				if (carId == null || s.car(carId) == null) {
					return Backend.fail("还未选择车型");
				}
				if (g == null) {
					return Backend.fail("商品不存在或已下架");
				}
				int add = Math.max(1, cart.getIntValue("GOODS_NUMBER"));
				JSONObject row = row(s, owner, carId, g.getIntValue("CUID"));
				int num = (row == null ? 0 : row.getIntValue("GOODS_NUMBER")) + add;
				if (num > g.getIntValue("GOODS_NUMBER")) {
					return Backend.fail("库存不足");
				}
				if (row == null) {
					row = new JSONObject(true);
					row.put("REC_ID", s.nextId("REC_ID"));
					row.put("OWNER", owner);
					row.put("CAR_ID", carId);
					row.put("GOODS_ID", g.getIntValue("CUID"));
					row.put("SERVICE_ID", stationOf(s, owner, carId));
					row.put("ADD_TIME", Store.now());
					s.carts.add(row);
				}
				row.put("GOODS_NUMBER", num);
				JSONObject r = new JSONObject(true);
				r.put("REC_ID", row.getIntValue("REC_ID"));
				r.put("GOODS_NUMBER", num);
				r.put("count", count(s, owner));
				return Backend.ok(r, "添加成功");
			}
		});
		b.route("/CartAction/countCart.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String owner = owner(req);
				return Backend.ok(owner == null ? 0 : count(req.store, owner));
			}
		});
		b.route("/CartAction/findCartList.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String owner = owner(req);
				JSONArray out = new JSONArray();
				if (owner != null) {
					for (JSONObject row : Store.filter(s.carts, "OWNER", owner)) {
						out.add(cartRow(s, row));
					}
				}
				return Backend.ok(out);
			}
		});
		b.route("/CartAction/setCartNumber.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject cart = req.json("cart");
				String owner = owner(req);
				JSONObject row = cart == null || owner == null ? null : row(s, owner, cart.getString("CAR_ID"), cart.getIntValue("GOODS_ID"));
				if (row == null) {
					return Backend.fail("购物车中没有该商品");
				}
				int num = cart.getIntValue("GOODS_NUMBER");
				if (num < 1) {
					return Backend.fail("数量至少为1");
				}
				JSONObject g = s.goods(row.getIntValue("GOODS_ID"));
				if (g != null && num > g.getIntValue("GOODS_NUMBER")) {
					return Backend.fail("库存不足");
				}
				row.put("GOODS_NUMBER", num);
				return Backend.ok(cartRow(s, row));
			}
		});
		b.route("/CartAction/setCartStation.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String owner = owner(req);
				if (owner == null) {
					return Backend.fail("缺少客户端标识");
				}
				JSONArray list = req.array("cartList");
				if (list.isEmpty()) {
					return Backend.fail("缺少参数：cartList");
				}
				for (int i = 0; i < list.size(); i++) {
					JSONObject c = list.getJSONObject(i);
					int sid = c.getIntValue("SERVICE_ID");
					JSONObject st = sid == 0 ? null : s.station(sid);
					if (sid != 0 && (st == null || st.getIntValue("TYPE") != 1)) {
						return Backend.fail("服务店不存在");
					}
					JSONObject row = row(s, owner, c.getString("CAR_ID"), c.getIntValue("GOODS_ID"));
					if (row == null) {
						return Backend.fail("购物车中没有该商品");
					}
					row.put("SERVICE_ID", sid);
				}
				return Backend.ok(null);
			}
		});
		b.route("/CartAction/delCart.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String owner = owner(req);
				JSONArray ids = req.array("idList");
				if (owner == null || ids.isEmpty()) {
					return Backend.fail("请选择要删除的商品");
				}
				int n = 0;
				for (Object id : ids) {
					JSONObject row = Store.find(s.carts, "REC_ID", id);
					if (row != null && owner.equals(row.getString("OWNER"))) {
						s.carts.remove(row);
						n++;
					}
				}
				return n == 0 ? Backend.fail("购物车中没有这些商品") : Backend.ok(n, "删除成功");
			}
		});
	}

	/** The cart's owner: "u:"+USER_NAME when logged in, else "c:"+clientId, else null. */
	static String owner(Req req) {
		if (req.user != null) {
			return "u:" + req.userName();
		}
		return req.clientId() == null ? null : "c:" + req.clientId();
	}

	static JSONObject row(Store s, String owner, String carId, int goodsId) {
		for (JSONObject r : Store.filter(s.carts, "OWNER", owner)) {
			if (String.valueOf(carId).equals(r.getString("CAR_ID")) && r.getIntValue("GOODS_ID") == goodsId) {
				return r;
			}
		}
		return null;
	}

	/** The station already chosen for the owner's goods of a car (0: none). */
	static int stationOf(Store s, String owner, String carId) {
		for (JSONObject r : Store.filter(s.carts, "OWNER", owner)) {
			if (String.valueOf(carId).equals(r.getString("CAR_ID")) && r.getIntValue("SERVICE_ID") != 0) {
				return r.getIntValue("SERVICE_ID");
			}
		}
		return 0;
	}

	static int count(Store s, String owner) {
		int n = 0;
		for (JSONObject r : Store.filter(s.carts, "OWNER", owner)) {
			n += r.getIntValue("GOODS_NUMBER");
		}
		return n;
	}

	/** A cart row as MineCartView reads it. */
	static JSONObject cartRow(Store s, JSONObject row) {
		JSONObject r = new JSONObject(true);
		String carId = row.getString("CAR_ID");
		JSONObject car = s.carFields(carId);
		JSONObject g = s.goods(row.getIntValue("GOODS_ID"));
		JSONObject st = s.station(row.getIntValue("SERVICE_ID"));
		r.put("REC_ID", row.getIntValue("REC_ID"));
		r.put("CAR_ID", carId);
		r.put("CAR_NAME", car.getString("CAR_NAME"));
		r.put("CAR_BRAND", car.getString("BRAND_NAME"));
		r.put("CAR_TYPE", car.getString("TYPE_NAME"));
		r.put("CYLINDER_COUNT", car.getIntValue("CYLINDER_COUNT"));
		if (st != null) {
			r.put("STATION", StationApi.stationRef(st));
		}
		r.put("GOODS_NUMBER", row.getIntValue("GOODS_NUMBER"));
		r.put("GOODS_ID", row.getIntValue("GOODS_ID"));
		if (g != null) {
			r.put("GOODS_NAME", g.getString("LABEL_CN"));
			r.put("GOODS_PRICE", g.getDoubleValue("SHOP_PRICE"));
			r.put("MARKET_PRICE", g.getDoubleValue("MARKET_PRICE"));
			r.put("GOODS_IMG", g.getString("IMG"));
			r.put("ITEM_NAME", g.getString("ITEM_NAME"));
			r.put("IS_ADJUST", Store.fits(g, carId) ? 1 : 0);
			JSONObject item = s.serviceItem(g.getIntValue("SERVICE_ITEM_ID"));
			r.put("SERVICE_ITEM_ID", item == null ? 0 : item.getIntValue("SERVICE_ITEM_ID"));
			r.put("SERVICE_ITEM_NAME", item == null ? "" : item.getString("SERVICE_ITEM_NAME"));
			r.put("SERVICE_ITEM_COST", item == null ? 0 : s.serviceCost(st, item.getIntValue("SERVICE_ITEM_ID")));
			r.put("MAX_NUM_CODE", item == null ? "" : item.getString("MAX_NUM_CODE"));
			r.put("IS_UNIT_PRICE", item == null ? 0 : item.getIntValue("IS_UNIT_PRICE"));
		}
		return r;
	}

	/** On login, the client's cart joins the user's (numbers add up for the same car and goods). */
	static void moveToUser(Store s, String clientId, JSONObject user) {
		String from = "c:" + clientId;
		String to = "u:" + user.getString("USER_NAME");
		List<JSONObject> rows = Store.filter(s.carts, "OWNER", from);
		for (JSONObject r : rows) {
			JSONObject mine = row(s, to, r.getString("CAR_ID"), r.getIntValue("GOODS_ID"));
			if (mine != null) {
				mine.put("GOODS_NUMBER", mine.getIntValue("GOODS_NUMBER") + r.getIntValue("GOODS_NUMBER"));
				s.carts.remove(r);
			} else {
				r.put("OWNER", to);
			}
		}
	}
}
