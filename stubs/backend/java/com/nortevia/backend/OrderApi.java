/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * /OrderAction: orders and how they move along.
 * <ul>
 * <li>made: auth/createOrder.do (goods from the cart or self-help, with a station's labour when one
 * is chosen), PackageAction/auth/panicBuying.do (a package), CuringAction/auth/confirmBuy.do (a
 * station's service with vouchers, confirmed at once); a made order is a draft, shown by
 * auth/orderForm.do with auth/getShippingFee.do and auth/findBonusList.do;</li>
 * <li>confirmed: auth/confirmOrder.do / PackageAction/auth/confirmSpOrder.do (receiver, invoice,
 * note, coupons; the cart rows go, the stock is taken): USER_ORDER_STATUS 0 待付款;</li>
 * <li>paid only when a test says so ({@link Backend#payOrder}): 1 待发货 (goods) or 6 待服务 (a
 * service), with a service code when a station serves it;</li>
 * <li>delivered: {@link Backend#shipOrder} (2 待收货, a waybill for the shipping query); received:
 * auth/receive.do (3 完成); a service done: {@link Backend#serveOrder} (3);</li>
 * <li>cancelled: auth/cancle.do while unpaid (5; coupons and stock come back);</li>
 * <li>commented: auth/commitByOrder.do once complete (COMMENT_ID).</li>
 * </ul>
 * Lists and details: auth/userOrders.do (by type), auth/detail.do, and
 * UserAction/auth/getUserOrderInfo.do (the counts on the mine tab).
 * Amounts: ORDER_AMOUNT is what is left to pay, MONEY_PAID what was paid.
 */
public class OrderApi {

	public static final int TO_PAY = 0, TO_DELIVER = 1, TO_RECEIVE = 2, DONE = 3, CANCELLED = 5, TO_SERVE = 6;
	public static final int TYPE_GOODS = 1, TYPE_SERVICE = 2, TYPE_PACKAGE = 3;

	private static final SecureRandom random = new SecureRandom();

	static void register(Backend b) {
		b.route("/OrderAction/auth/createOrder.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return createOrder(req);
			}
		});
		b.route("/OrderAction/auth/orderForm.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject o = own(req);
				if (o == null) {
					return Backend.fail("订单不存在");
				}
				if (o.getBooleanValue("CONFIRMED")) {
					return Backend.fail("订单已提交，请勿重复提交");
				}
				JSONObject r = new JSONObject(true);
				JSONArray addresses = Store.list(req.user, "ADDRESSES");
				if (!addresses.isEmpty()) {
					r.put("address", UserApi.addressRow(s, addresses.getJSONObject(0)));
				}
				r.put("invoiceTypeList", s.invoice.getJSONArray("invoiceTypeList"));
				r.put("invoiceContentList", s.invoice.getJSONArray("invoiceContentList"));
				r.put("order", detail(s, o));
				return Backend.ok(r);
			}
		});
		b.route("/OrderAction/auth/getShippingFee.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject o = own(req);
				if (o == null) {
					return Backend.fail("订单不存在");
				}
				String cityId = req.str("cityId");
				if (cityId == null) {
					return Backend.fail("请选择收货地址");
				}
				JSONObject r = new JSONObject(true);
				r.put("SHIPPING_FEE", shippingFee(req.store, cityId, o.getDoubleValue("GOODS_AMOUNT")));
				r.put("SHIPPING_NAME", req.store.shipping.getString("SHIPPING_NAME"));
				return Backend.ok(r);
			}
		});
		b.route("/OrderAction/auth/findBonusList.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject o = own(req);
				if (o == null) {
					return Backend.fail("订单不存在");
				}
				JSONObject r = new JSONObject(true);
				JSONObject order = new JSONObject(true);
				for (String k : new String[] { "ORDER_ID", "GOODS_AMOUNT", "SERVICE_ITEM_COST", "SHIPPING_FEE", "ORDER_AMOUNT" }) {
					order.put(k, o.get(k));
				}
				r.put("order", order);
				JSONArray l0 = new JSONArray(), l1 = new JSONArray(), l2 = new JSONArray(), l99 = new JSONArray();
				for (JSONObject bonus : BonusApi.usable(s, req.user)) {
					JSONObject row = BonusApi.row(s, bonus);
					row.put("DISABLED", !applies(row, o));
					int c = row.getIntValue("TYPE_CLASS");
					(c == 1 ? l1 : c == 2 ? l2 : c == 99 ? l99 : l0).add(row);
				}
				r.put("LIST_0", l0);
				r.put("LIST_1", l1);
				r.put("LIST_2", l2);
				r.put("LIST_99", l99);
				return Backend.ok(r);
			}
		});
		b.route("/OrderAction/auth/confirmOrder.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return confirm(req, true);
			}
		});
		b.route("/OrderAction/auth/userOrders.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String type = req.str("type");
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (JSONObject o : mine(s, req.user)) {
					if (matches(o, type)) {
						list.add(o);
					}
				}
				JSONArray out = new JSONArray();
				for (JSONObject item : req.page(list)) {
					out.add(listRow(s, item));
				}
				return Backend.ok(out);
			}
		});
		b.route("/OrderAction/auth/detail.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject o = own(req);
				if (o == null || !o.getBooleanValue("CONFIRMED")) {
					return Backend.fail("订单不存在");
				}
				return Backend.ok(detail(req.store, o));
			}
		});
		b.route("/OrderAction/auth/cancle.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject o = own(req);
				if (o == null || !o.getBooleanValue("CONFIRMED")) {
					return Backend.fail("订单不存在");
				}
				int status = o.getIntValue("USER_ORDER_STATUS");
				if (status == CANCELLED) {
					return Backend.fail("订单已取消");
				}
				if (status != TO_PAY) {
					return Backend.fail("订单已支付，不能取消");
				}
				o.put("USER_ORDER_STATUS", CANCELLED);
				o.put("CANCEL_TIME", Store.now());
				giveBack(s, req.user, o);
				return Backend.ok(o.getIntValue("ORDER_ID"), "订单已取消");
			}
		});
		b.route("/OrderAction/auth/receive.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject o = own(req);
				if (o == null || !o.getBooleanValue("CONFIRMED")) {
					return Backend.fail("订单不存在");
				}
				if (o.getIntValue("USER_ORDER_STATUS") != TO_RECEIVE) {
					return Backend.fail("订单尚未发货，不能确认收货");
				}
				o.put("USER_ORDER_STATUS", DONE);
				o.put("RECEIVE_TIME", Store.now());
				return Backend.ok(o.getIntValue("ORDER_ID"), "已确认收货");
			}
		});
		b.route("/OrderAction/auth/commitByOrder.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return comment(req);
			}
		});
		b.route("/UserAction/auth/getUserOrderInfo.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject r = new JSONObject(true);
				r.put("PAY_POINTS", req.user.getIntValue("PAY_POINTS"));
				r.put("BONUS_NUM", BonusApi.usable(s, req.user).size());
				int[] n = new int[4];
				String[] types = { "to_pay", "to_delevery", "to_recever", "to_comment" };
				for (JSONObject o : mine(s, req.user)) {
					for (int i = 0; i < types.length; i++) {
						if (matches(o, types[i])) {
							n[i]++;
						}
					}
				}
				r.put("TO_PAY_NUM", n[0]);
				r.put("TO_DELEVERY_NUM", n[1]);
				r.put("TO_RECEIVE_NUM", n[2]);
				r.put("TO_COMMENT_NUM", n[3]);
				return Backend.ok(r);
			}
		});
	}

	// ---- making orders

	static JSONObject newOrder(Store s, JSONObject user, int type) {
		JSONObject o = new JSONObject(true);
		int id = s.nextId("ORDER_ID");
		o.put("ORDER_ID", id);
		o.put("ORDER_SN", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", id));
		o.put("USER_NAME", user.getString("USER_NAME"));
		o.put("ORDERTYPE_ID", type);
		o.put("CONFIRMED", false);
		o.put("USER_ORDER_STATUS", TO_PAY);
		o.put("ADD_TIME", Store.now());
		o.put("SERVICE_ID", 0);
		o.put("SHIPPING_SERVICE_STATION", 0);
		o.put("GOODSLIST", new JSONArray());
		o.put("SERVICE_LIST", new JSONArray());
		o.put("GOODS_AMOUNT", 0.0);
		o.put("SERVICE_ITEM_COST", 0.0);
		o.put("SHIPPING_FEE", 0.0);
		o.put("BONUS", 0.0);
		o.put("MONEY_PAID", 0.0);
		o.put("ORDER_AMOUNT", 0.0);
		o.put("COMMENT_ID", "");
		return o;
	}

	/** createOrder.do {city, carId, cartList=[{cuid?, num, goods:{goodsId}}], stationId?}: a draft; result {orderId}. */
	static Object createOrder(Req req) {
		Store s = req.store;
		String carId = req.str("carId");
		if (carId == null || s.car(carId) == null) {
			return Backend.fail("请先选择车型");
		}
		JSONArray cartList = req.array("cartList");
		if (cartList.isEmpty()) {
			return Backend.fail("请先选择要购买的商品");
		}
		JSONObject station = null;
		if (req.str("stationId") != null) {
			station = s.station(req.str("stationId"));
			if (station == null || station.getIntValue("TYPE") != 1) {
				return Backend.fail("服务店不存在");
			}
		}
		JSONObject o = newOrder(s, req.user, TYPE_GOODS);
		JSONArray lines = o.getJSONArray("GOODSLIST");
		JSONArray cartIds = new JSONArray();
		for (int i = 0; i < cartList.size(); i++) {
			JSONObject c = cartList.getJSONObject(i);
			JSONObject gi = c.getJSONObject("goods");
			JSONObject g = gi == null ? null : s.goods(gi.getString("goodsId"));
			if (g == null) {
				return Backend.fail("商品不存在或已下架");
			}
			int num = Math.max(1, c.getIntValue("num"));
			if (num > g.getIntValue("GOODS_NUMBER")) {
				return Backend.fail(g.getString("LABEL_CN") + " 库存不足");
			}
			lines.add(goodsLine(s, g, num, station));
			if (c.getString("cuid") != null) {
				cartIds.add(c.getIntValue("cuid"));
			}
		}
		o.put("CITY", req.str("city"));
		o.put("CAR_ID", carId);
		o.put("CAR_NAME", s.carName(carId));
		o.put("CART_IDS", cartIds);
		if (station != null) {
			o.put("SERVICE_ID", station.getIntValue("SERVICE_ID"));
		}
		labour(s, o, station, s.car(carId).getIntValue("CYLINDER_COUNT"));
		total(o);
		s.orders.add(o);
		return Backend.ok(created(o), "订单已生成");
	}

	/** panicBuying.do {city, carId, categoryId, cartList=[{num, goods:{goodsId}}]}: a package order draft. */
	static Object buyPackage(Req req) {
		Store s = req.store;
		JSONArray cartList = req.array("cartList");
		if (cartList.isEmpty()) {
			return Backend.fail("请选择套餐");
		}
		JSONObject c = cartList.getJSONObject(0);
		JSONObject gi = c.getJSONObject("goods");
		JSONObject p = gi == null ? null : s.pkg(gi.getString("goodsId"));
		String cat = req.str("categoryId");
		if (p == null || (cat != null && !cat.equals(p.getString("CATEGORY_ID")))) {
			return Backend.fail("套餐不存在或已下架");
		}
		String carId = req.str("carId", "0");
		if (!Store.fits(p, carId)) {
			return Backend.fail("该套餐不适用于您的车型");
		}
		int num = Math.max(1, c.getIntValue("num"));
		if (p.getIntValue("STOCK_NUMBER") < num) {
			return Backend.fail("套餐已售罄");
		}
		JSONObject o = newOrder(s, req.user, TYPE_PACKAGE);
		JSONObject line = new JSONObject(true);
		line.put("GOODS_ID", p.getIntValue("GOODS_ID"));
		line.put("GOODS_NAME", p.getString("GOODS_NAME"));
		line.put("IMG", p.getString("GOODS_THUMB"));
		line.put("GOODS_NUMBER", num);
		line.put("GOODS_PRICE", p.getDoubleValue("SHOP_PRICE"));
		line.put("marketPrice", p.getDoubleValue("MARKET_PRICE"));
		line.put("MARKET_PRICE", p.getDoubleValue("MARKET_PRICE"));
		line.put("SERVICE_ITEM_ID", 0);
		line.put("SERVICE_ITEM_NAME", "");
		line.put("SERVICE_PRICE", 0);
		line.put("IS_SPGOODS", 1);
		line.put("CATEGORY_ID", p.getString("CATEGORY_ID"));
		o.getJSONArray("GOODSLIST").add(line);
		o.put("CITY", req.str("city"));
		o.put("CAR_ID", carId);
		o.put("CAR_NAME", s.car(carId) == null ? "" : s.carName(carId));
		o.put("CATEGORY_ID", p.getString("CATEGORY_ID"));
		total(o);
		s.orders.add(o);
		return Backend.ok(created(o), "订单已生成");
	}

	/** confirmBuy.do {serviceId, serviceList=[ids], bonusList=[BONUS_IDs]}: a confirmed service order; result {ORDER_ID}. */
	static Object buyService(Req req) {
		Store s = req.store;
		JSONObject st = s.station(req.str("serviceId"));
		if (st == null) {
			return Backend.fail("服务店不存在");
		}
		JSONArray ids = req.array("serviceList");
		if (ids.isEmpty()) {
			return Backend.fail("请选择服务项目");
		}
		JSONObject o = newOrder(s, req.user, TYPE_SERVICE);
		o.put("SERVICE_ID", st.getIntValue("SERVICE_ID"));
		o.put("SHIPPING_SERVICE_STATION", 1);
		JSONArray list = o.getJSONArray("SERVICE_LIST");
		double cost = 0;
		for (Object id : ids) {
			int sid = Integer.parseInt(String.valueOf(id).trim());
			if (Store.find(st.getJSONArray("SERVICES"), "SERVICE_ITEM_ID", sid) == null) {
				return Backend.fail("该店不提供此服务项目");
			}
			JSONObject item = s.serviceItem(sid);
			JSONObject line = new JSONObject(true);
			line.put("SERVICE_ITEM_ID", sid);
			line.put("SERVICE_ITEM_NAME", item.getString("SERVICE_ITEM_NAME"));
			line.put("SERVICE_PRICE", s.serviceCost(st, sid));
			line.put("SERVICE_NUM", 1);
			list.add(line);
			cost += s.serviceCost(st, sid);
		}
		o.put("SERVICE_ITEM_COST", round(cost));
		// A voucher sets the price of one service item it covers to its MONEY.
		JSONArray used = new JSONArray();
		double discount = 0;
		List<Integer> covered = new ArrayList<Integer>();
		JSONArray coupons = Store.list(st, "COUPONS");
		for (Object bid : req.array("bonusList")) {
			JSONObject bonus = Store.find(Store.list(req.user, "BONUSES"), "BONUS_ID", bid);
			if (bonus == null || BonusApi.status(s, bonus) != 0) {
				return Backend.fail("优惠券不可用");
			}
			JSONObject row = BonusApi.row(s, bonus);
			if (!coupons.contains(row.getIntValue("TYPE_ID"))) {
				return Backend.fail(row.getString("TYPE_NAME") + " 不能在该店使用");
			}
			JSONObject target = null;
			for (JSONObject line : Store.all(list)) {
				int sid = line.getIntValue("SERVICE_ITEM_ID");
				if (!covered.contains(sid) && row.getJSONArray("USE_SERVICE_ID").contains(sid)) {
					target = line;
					break;
				}
			}
			if (target == null) {
				return Backend.fail(row.getString("TYPE_NAME") + " 不适用于所选服务");
			}
			covered.add(target.getIntValue("SERVICE_ITEM_ID"));
			double off = Math.max(0, target.getDoubleValue("SERVICE_PRICE") - row.getDoubleValue("MONEY"));
			discount += off;
			JSONObject u = new JSONObject(true);
			u.put("BONUS_ID", bonus.getIntValue("BONUS_ID"));
			u.put("MONEY", round(off));
			used.add(u);
		}
		o.put("BONUS", round(discount));
		o.put("BONUS_USED", used);
		o.put("CAR_NAME", "");
		total(o);
		useBonuses(s, req.user, o);
		o.put("CONFIRMED", true);
		s.orders.add(o);
		JSONObject r = new JSONObject(true);
		r.put("ORDER_ID", o.getIntValue("ORDER_ID"));
		r.put("ORDER_SN", o.getString("ORDER_SN"));
		r.put("ORDER_AMOUNT", o.getDoubleValue("ORDER_AMOUNT"));
		return Backend.ok(r, "订单已生成");
	}

	static JSONObject created(JSONObject o) {
		JSONObject r = new JSONObject(true);
		r.put("orderId", o.getIntValue("ORDER_ID"));
		r.put("orderSn", o.getString("ORDER_SN"));
		return r;
	}

	static JSONObject goodsLine(Store s, JSONObject g, int num, JSONObject station) {
		JSONObject item = s.serviceItem(g.getIntValue("SERVICE_ITEM_ID"));
		JSONObject line = new JSONObject(true);
		line.put("GOODS_ID", g.getIntValue("CUID"));
		line.put("GOODS_NAME", g.getString("LABEL_CN"));
		line.put("IMG", g.getString("IMG"));
		line.put("GOODS_NUMBER", num);
		line.put("GOODS_PRICE", g.getDoubleValue("SHOP_PRICE"));
		line.put("marketPrice", g.getDoubleValue("MARKET_PRICE"));
		line.put("MARKET_PRICE", g.getDoubleValue("MARKET_PRICE"));
		line.put("SERVICE_ITEM_ID", item == null ? 0 : item.getIntValue("SERVICE_ITEM_ID"));
		line.put("SERVICE_ITEM_NAME", item == null ? "" : item.getString("SERVICE_ITEM_NAME"));
		line.put("SERVICE_PRICE", item == null ? 0 : s.serviceCost(station, item.getIntValue("SERVICE_ITEM_ID")));
		line.put("IS_SPGOODS", 0);
		return line;
	}

	/**
	 * The labour of a goods order, when a station does the work: each labour item once, a
	 * per-unit one (火花塞) times the units, at most the car's cylinders.
	 */
	static void labour(Store s, JSONObject o, JSONObject station, int cylinders) {
		JSONArray list = new JSONArray();
		double cost = 0;
		if (station != null) {
			Map<Integer, Integer> units = new LinkedHashMap<Integer, Integer>();
			for (JSONObject line : Store.all(o.getJSONArray("GOODSLIST"))) {
				int sid = line.getIntValue("SERVICE_ITEM_ID");
				if (sid != 0) {
					units.put(sid, (units.containsKey(sid) ? units.get(sid) : 0) + line.getIntValue("GOODS_NUMBER"));
				}
			}
			for (Map.Entry<Integer, Integer> e : units.entrySet()) {
				JSONObject item = s.serviceItem(e.getKey());
				int n = 1;
				if (item.getIntValue("IS_UNIT_PRICE") > 0) {
					n = e.getValue();
					if ("cylinder_count".equals(item.getString("MAX_NUM_CODE")) && cylinders > 0) {
						n = Math.min(n, cylinders);
					}
				}
				double unit = s.serviceCost(station, e.getKey());
				JSONObject row = new JSONObject(true);
				row.put("SERVICE_ITEM_ID", e.getKey());
				row.put("SERVICE_ITEM_NAME", item.getString("SERVICE_ITEM_NAME"));
				row.put("SERVICE_PRICE", unit);
				row.put("SERVICE_NUM", n);
				list.add(row);
				cost += unit * n;
			}
		}
		o.put("SERVICE_LIST", list);
		o.put("SERVICE_ITEM_COST", round(cost));
	}

	/** GOODS_AMOUNT from the lines; ORDER_AMOUNT = goods + labour + freight − coupons (not below 0). */
	static void total(JSONObject o) {
		double goods = 0;
		for (JSONObject line : Store.all(o.getJSONArray("GOODSLIST"))) {
			goods += line.getDoubleValue("GOODS_PRICE") * line.getIntValue("GOODS_NUMBER");
		}
		o.put("GOODS_AMOUNT", round(goods));
		double amount = goods + o.getDoubleValue("SERVICE_ITEM_COST") + o.getDoubleValue("SHIPPING_FEE") - o.getDoubleValue("BONUS");
		o.put("ORDER_AMOUNT", round(Math.max(0, amount)));
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/** The freight to a city: by city, then by province, then the default; free from FREE_FROM. */
	static double shippingFee(Store s, String cityId, double goodsAmount) {
		JSONObject sh = s.shipping;
		if (goodsAmount >= sh.getDoubleValue("FREE_FROM")) {
			return 0;
		}
		JSONObject fees = sh.getJSONObject("FEES");
		if (fees.containsKey(cityId)) {
			return fees.getDoubleValue(cityId);
		}
		if (cityId.length() == 6) {
			String province = cityId.substring(0, 2) + "0000";
			if (fees.containsKey(province)) {
				return fees.getDoubleValue(province);
			}
		}
		return fees.getDoubleValue("*");
	}

	// ---- confirming

	/**
	 * confirmOrder.do / confirmSpOrder.do {orderId, order={shippingServiceStation, receiver,
	 * invoice, note}, cartIdList, bonusList?}: the order is confirmed, unpaid; result the orderId.
	 */
	static Object confirm(Req req, boolean bonuses) {
		Store s = req.store;
		JSONObject o = own(req);
		if (o == null) {
			return Backend.fail("订单不存在");
		}
		if (o.getBooleanValue("CONFIRMED")) {
			return Backend.fail("订单已提交，请勿重复提交");
		}
		JSONObject form = req.json("order");
		JSONObject receiver = form == null ? null : form.getJSONObject("receiver");
		if (receiver == null || UserApi.trim(receiver.getString("CONSIGNEE")).length() == 0
				|| UserApi.trim(receiver.getString("MOBILE")).length() == 0 || UserApi.trim(receiver.getString("ADDRESS")).length() == 0) {
			return Backend.fail("请填写收货地址");
		}
		int atStation = form.getIntValue("shippingServiceStation");
		if (atStation == 1 && o.getIntValue("SERVICE_ID") == 0) {
			return Backend.fail("请先选择服务店");
		}
		// Stock is checked again: it may have gone since the draft.
		for (JSONObject line : Store.all(o.getJSONArray("GOODSLIST"))) {
			int have = line.getIntValue("IS_SPGOODS") == 1 ? s.pkg(line.getIntValue("GOODS_ID")).getIntValue("STOCK_NUMBER")
					: s.goods(line.getIntValue("GOODS_ID")).getIntValue("GOODS_NUMBER");
			if (have < line.getIntValue("GOODS_NUMBER")) {
				return Backend.fail(line.getString("GOODS_NAME") + " 库存不足");
			}
		}
		o.put("SHIPPING_SERVICE_STATION", atStation);
		String cityId = receiver.getString("CITY");
		o.put("SHIPPING_FEE", atStation == 1 || cityId == null ? 0.0 : shippingFee(s, cityId, o.getDoubleValue("GOODS_AMOUNT")));
		o.put("SHIPPING_NAME", atStation == 1 ? "门店自提" : s.shipping.getString("SHIPPING_NAME"));
		o.put("SHIPPING_PY", atStation == 1 ? "" : s.shipping.getString("SHIPPING_PY"));
		o.put("CONSIGNEE", receiver.getString("CONSIGNEE"));
		o.put("MOBILE", receiver.getString("MOBILE"));
		o.put("ADDRESS", receiver.getString("ADDRESS"));
		o.put("RECEIVER_CITY", cityId);
		o.put("RECEIVER_DISTRICT", receiver.getString("DISTRICT"));
		o.put("ZIPCODE", receiver.getString("ZIPCODE"));
		JSONObject invoice = form.getJSONObject("invoice");
		if (invoice != null && invoice.getBooleanValue("needInvoice")) {
			o.put("INV_TYPE", invoice.getString("INV_TYPE"));
			o.put("INV_PAYEE", invoice.getString("INV_PAYEE"));
			o.put("INV_CONTENT", invoice.getString("INV_CONTENT"));
		} else {
			o.put("INV_TYPE", "");
			o.put("INV_PAYEE", "");
			o.put("INV_CONTENT", "");
		}
		o.put("NOTE", form.getString("note"));
		o.put("BONUS", 0.0);
		o.put("BONUS_USED", new JSONArray());
		if (bonuses) {
			String err = applyBonuses(s, req.user, o, req.array("bonusList"));
			if (err != null) {
				return Backend.fail(err);
			}
		}
		total(o);
		useBonuses(s, req.user, o);
		// Stock is taken now and comes back on a cancel.
		for (JSONObject line : Store.all(o.getJSONArray("GOODSLIST"))) {
			if (line.getIntValue("IS_SPGOODS") == 1) {
				JSONObject p = s.pkg(line.getIntValue("GOODS_ID"));
				p.put("STOCK_NUMBER", p.getIntValue("STOCK_NUMBER") - line.getIntValue("GOODS_NUMBER"));
			} else {
				JSONObject g = s.goods(line.getIntValue("GOODS_ID"));
				g.put("GOODS_NUMBER", g.getIntValue("GOODS_NUMBER") - line.getIntValue("GOODS_NUMBER"));
			}
		}
		// The cart rows bought go.
		JSONArray cartIds = req.array("cartIdList");
		if (cartIds.isEmpty()) {
			cartIds = Store.list(o, "CART_IDS");
		}
		String owner = "u:" + req.userName();
		for (Object id : cartIds) {
			JSONObject row = Store.find(s.carts, "REC_ID", id);
			if (row != null && owner.equals(row.getString("OWNER"))) {
				s.carts.remove(row);
			}
		}
		o.put("CONFIRMED", true);
		o.put("USER_ORDER_STATUS", TO_PAY);
		o.put("CONFIRM_TIME", Store.now());
		return Backend.ok(o.getIntValue("ORDER_ID"), "订单提交成功");
	}

	/** Whether a coupon (a row of BonusApi.row) can be used on the order. */
	static boolean applies(JSONObject row, JSONObject o) {
		int c = row.getIntValue("TYPE_CLASS");
		double goods = o.getDoubleValue("GOODS_AMOUNT");
		if (c == 2) {
			if (o.getDoubleValue("SERVICE_ITEM_COST") <= 0) {
				return false;
			}
			JSONArray use = row.getJSONArray("USE_SERVICE_ID");
			if (use == null || use.isEmpty()) {
				return true;
			}
			for (JSONObject line : Store.all(Store.list(o, "SERVICE_LIST"))) {
				if (use.contains(line.getIntValue("SERVICE_ITEM_ID"))) {
					return true;
				}
			}
			return false;
		}
		if (c == 99) {
			return true;
		}
		return goods > 0 && goods >= row.getDoubleValue("MIN_GOODS_AMOUNT");
	}

	/** Checks the coupons picked and works out BONUS as the order form does; an error text or null. */
	static String applyBonuses(Store s, JSONObject user, JSONObject o, JSONArray picked) {
		double goodsAmount = o.getDoubleValue("GOODS_AMOUNT");
		double serviceAmount = o.getDoubleValue("SERVICE_ITEM_COST");
		double orderAmount = goodsAmount + serviceAmount + o.getDoubleValue("SHIPPING_FEE");
		double bonusAmount = 0;
		int singles = 0;
		int labours = 0;
		JSONArray used = new JSONArray();
		List<Object> seen = new ArrayList<Object>();
		for (Object p : picked) {
			Object id = p instanceof JSONObject ? ((JSONObject) p).get("BONUS_ID") : p;
			if (seen.contains(String.valueOf(id))) {
				continue;
			}
			seen.add(String.valueOf(id));
			JSONObject bonus = Store.find(Store.list(user, "BONUSES"), "BONUS_ID", id);
			if (bonus == null || BonusApi.status(s, bonus) != 0) {
				return "优惠券不可用";
			}
			JSONObject row = BonusApi.row(s, bonus);
			if (!applies(row, o)) {
				return row.getString("TYPE_NAME") + " 不满足使用条件";
			}
			int c = row.getIntValue("TYPE_CLASS");
			if (c == 2 && ++labours > 1) {
				return "每个订单只能使用一张工时券";
			}
			if (c != 1 && c != 2 && ++singles > 1) {
				return "每个订单只能使用一张优惠券";
			}
			double money = row.getDoubleValue("MONEY");
			double use = 0;
			if (orderAmount > 0) {
				if (c == 2) {
					use = Math.min(money, serviceAmount);
				} else if (c == 1) {
					use = goodsAmount > money + bonusAmount ? money : goodsAmount - bonusAmount;
				} else if (c == 0 || c == 3) {
					use = Math.min(money, goodsAmount);
				} else if (c == 99) {
					use = orderAmount - 0.01;
				} else if (c == 4) {
					use = orderAmount - money;
				}
			}
			use = Math.max(0, use);
			bonusAmount += use;
			JSONObject u = new JSONObject(true);
			u.put("BONUS_ID", bonus.getIntValue("BONUS_ID"));
			u.put("MONEY", round(use));
			used.add(u);
		}
		o.put("BONUS", round(bonusAmount));
		o.put("BONUS_USED", used);
		return null;
	}

	/** Marks the order's coupons used (a balance card loses the money used). */
	static void useBonuses(Store s, JSONObject user, JSONObject o) {
		for (JSONObject u : Store.all(Store.list(o, "BONUS_USED"))) {
			JSONObject bonus = Store.find(Store.list(user, "BONUSES"), "BONUS_ID", u.getIntValue("BONUS_ID"));
			JSONObject type = s.bonusType(bonus.getIntValue("TYPE_ID"));
			if (type.getIntValue("USE_TYPE") == 1) {
				double left = round(bonus.getDoubleValue("BALANCE") - u.getDoubleValue("MONEY"));
				bonus.put("BALANCE", left);
				if (left <= 0) {
					bonus.put("STATUS", 2);
				}
			} else {
				bonus.put("STATUS", 2);
			}
			bonus.put("ORDER_ID", o.getIntValue("ORDER_ID"));
			bonus.put("USE_TIME", Store.now());
		}
	}

	/** A cancelled order gives its coupons and stock back. */
	static void giveBack(Store s, JSONObject user, JSONObject o) {
		for (JSONObject u : Store.all(Store.list(o, "BONUS_USED"))) {
			JSONObject bonus = Store.find(Store.list(user, "BONUSES"), "BONUS_ID", u.getIntValue("BONUS_ID"));
			if (bonus == null) {
				continue;
			}
			JSONObject type = s.bonusType(bonus.getIntValue("TYPE_ID"));
			if (type.getIntValue("USE_TYPE") == 1) {
				bonus.put("BALANCE", round(bonus.getDoubleValue("BALANCE") + u.getDoubleValue("MONEY")));
			}
			bonus.put("STATUS", 0);
			bonus.remove("ORDER_ID");
			bonus.remove("USE_TIME");
		}
		if (o.getIntValue("ORDERTYPE_ID") == TYPE_SERVICE) {
			return;
		}
		for (JSONObject line : Store.all(o.getJSONArray("GOODSLIST"))) {
			if (line.getIntValue("IS_SPGOODS") == 1) {
				JSONObject p = s.pkg(line.getIntValue("GOODS_ID"));
				p.put("STOCK_NUMBER", p.getIntValue("STOCK_NUMBER") + line.getIntValue("GOODS_NUMBER"));
			} else {
				JSONObject g = s.goods(line.getIntValue("GOODS_ID"));
				g.put("GOODS_NUMBER", g.getIntValue("GOODS_NUMBER") + line.getIntValue("GOODS_NUMBER"));
			}
		}
	}

	// ---- moving along (the test's calls)

	/** Paid: 1 待发货, or 6 待服务 for a service order; a station gets a service code. */
	static JSONObject pay(Store s, int orderId) {
		JSONObject o = Store.find(s.orders, "ORDER_ID", orderId);
		if (o == null || !o.getBooleanValue("CONFIRMED")) {
			throw new IllegalArgumentException("no confirmed order " + orderId);
		}
		if (o.getIntValue("USER_ORDER_STATUS") != TO_PAY) {
			throw new IllegalStateException("order " + orderId + " is not waiting for payment");
		}
		o.put("MONEY_PAID", o.getDoubleValue("ORDER_AMOUNT"));
		o.put("ORDER_AMOUNT", 0.0);
		o.put("PAY_TIME", Store.now());
		o.put("USER_ORDER_STATUS", o.getIntValue("ORDERTYPE_ID") == TYPE_SERVICE ? TO_SERVE : TO_DELIVER);
		if (o.getIntValue("SERVICE_ID") != 0) {
			JSONObject code = new JSONObject(true);
			code.put("ID", s.nextId("SERVICE_CODE"));
			code.put("SERVICE_CODE", String.format("%08d", random.nextInt(100000000)));
			code.put("CODE_EXPIRED_TIME", Store.now() + 90L * BonusApi.DAY);
			o.put("SERVICE_CODE", code);
		}
		for (JSONObject line : Store.all(o.getJSONArray("GOODSLIST"))) {
			if (line.getIntValue("IS_SPGOODS") == 1) {
				JSONObject p = s.pkg(line.getIntValue("GOODS_ID"));
				p.put("DISPLAY_SALEDNUM", p.getIntValue("DISPLAY_SALEDNUM") + line.getIntValue("GOODS_NUMBER"));
			} else {
				JSONObject g = s.goods(line.getIntValue("GOODS_ID"));
				g.put("SALESNUM", g.getIntValue("SALESNUM") + line.getIntValue("GOODS_NUMBER"));
			}
		}
		JSONObject user = s.user(o.getString("USER_NAME"));
		if (user != null) {
			user.put("PAY_POINTS", user.getIntValue("PAY_POINTS") + (int) o.getDoubleValue("MONEY_PAID"));
		}
		return o;
	}

	/** Shipped: 2 待收货, with the shipping company and a waybill number. */
	static JSONObject ship(Store s, int orderId, String invoiceNo) {
		JSONObject o = Store.find(s.orders, "ORDER_ID", orderId);
		if (o == null || o.getIntValue("USER_ORDER_STATUS") != TO_DELIVER) {
			throw new IllegalStateException("order " + orderId + " is not waiting for delivery");
		}
		if (o.getString("SHIPPING_PY") == null || o.getString("SHIPPING_PY").length() == 0) {
			// Goods picked up at the station still travel there.
			o.put("SHIPPING_PY", s.shipping.getString("SHIPPING_PY"));
			o.put("SHIPPING_NAME", s.shipping.getString("SHIPPING_NAME"));
		}
		o.put("INVOICE_NO", invoiceNo);
		o.put("SHIPPING_TIME", Store.now());
		o.put("USER_ORDER_STATUS", TO_RECEIVE);
		return o;
	}

	/** A service order done at the station: 3 完成. */
	static JSONObject serve(Store s, int orderId) {
		JSONObject o = Store.find(s.orders, "ORDER_ID", orderId);
		if (o == null || (o.getIntValue("USER_ORDER_STATUS") != TO_SERVE && o.getIntValue("USER_ORDER_STATUS") != 7)) {
			throw new IllegalStateException("order " + orderId + " is not waiting for service");
		}
		o.put("USER_ORDER_STATUS", DONE);
		o.put("SERVE_TIME", Store.now());
		return o;
	}

	// ---- comments

	static Object comment(Req req) {
		Store s = req.store;
		JSONObject o = own(req);
		if (o == null || !o.getBooleanValue("CONFIRMED")) {
			return Backend.fail("订单不存在");
		}
		if (o.getIntValue("USER_ORDER_STATUS") != DONE) {
			return Backend.fail("订单完成后才能评价");
		}
		if (o.getString("COMMENT_ID") != null && o.getString("COMMENT_ID").length() > 0) {
			return Backend.fail("该订单已评价");
		}
		JSONArray comments = req.array("comments");
		if (comments.isEmpty()) {
			return Backend.fail("请填写评价");
		}
		String nick = req.user.getString("NICKNAME");
		String shown = nick != null && nick.length() > 0 ? nick : mask(req.userName());
		List<JSONObject> made = new ArrayList<JSONObject>();
		for (int i = 0; i < comments.size(); i++) {
			JSONObject c = comments.getJSONObject(i);
			int type = c.getIntValue("COMMENT_TYPE");
			int id = c.getIntValue("ID_VALUE");
			JSONObject rec = new JSONObject(true);
			rec.put("USER_NAME", shown);
			rec.put("CONTENT", UserApi.trim(c.getString("CONTENT")).length() == 0 ? "好评！" : c.getString("CONTENT").trim());
			rec.put("COMMENT_RANK", rank(c, "COMMENT_RANK"));
			rec.put("COMMENT_TYPE", type);
			rec.put("ADD_TIME", Store.now());
			rec.put("IP_ADDRESS", "127.0.0.1");
			rec.put("ORDER_ID", o.getIntValue("ORDER_ID"));
			if (type == 2) {
				if (id != o.getIntValue("SERVICE_ID") || id == 0) {
					return Backend.fail("评价的服务店与订单不符");
				}
				rec.put("COMMENT_ID", s.nextId("STATION_COMMENT"));
				rec.put("SERVICE_ID", id);
				rec.put("ATTITUDE_RANK", rank(c, "ATTITUDE_RANK"));
				rec.put("QUALITY_RANK", rank(c, "QUALITY_RANK"));
				rec.put("ENVIRONMENT_RANK", rank(c, "ENVIRONMENT_RANK"));
				rec.put("REPLYLIST", new JSONArray());
				made.add(rec);
			} else {
				if (Store.find(o.getJSONArray("GOODSLIST"), "GOODS_ID", id) == null) {
					return Backend.fail("评价的商品与订单不符");
				}
				rec.put("COMMENT_ID", s.nextId("GOODS_COMMENT"));
				rec.put("GOODS_ID", id);
				made.add(rec);
			}
		}
		for (JSONObject rec : made) {
			(rec.containsKey("SERVICE_ID") ? s.stationComments : s.goodsComments).add(rec);
		}
		o.put("COMMENT_ID", String.valueOf(made.get(0).getIntValue("COMMENT_ID")));
		o.put("COMMENT_TIME", Store.now());
		return Backend.ok(null, "评价成功");
	}

	static int rank(JSONObject c, String key) {
		int r = c.containsKey(key) ? Math.round(c.getFloatValue(key)) : 5;
		return Math.max(1, Math.min(5, r));
	}

	static String mask(String name) {
		return name != null && name.length() == 11 ? name.substring(0, 3) + "****" + name.substring(7) : name;
	}

	// ---- reading

	/** The user's order named by orderId, or null. */
	static JSONObject own(Req req) {
		JSONObject o = Store.find(req.store.orders, "ORDER_ID", req.integer("orderId", -1));
		return o != null && o.getString("USER_NAME").equals(req.userName()) ? o : null;
	}

	/** The user's confirmed orders, newest first. */
	static List<JSONObject> mine(Store s, JSONObject user) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : Store.filter(s.orders, "USER_NAME", user.getString("USER_NAME"))) {
			if (o.getBooleanValue("CONFIRMED")) {
				list.add(o);
			}
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.getIntValue("ORDER_ID") - a.getIntValue("ORDER_ID");
			}
		});
		return list;
	}

	/** The list filters: to_pay, to_delevery, to_recever, to_comment; anything else is all. */
	static boolean matches(JSONObject o, String type) {
		int st = o.getIntValue("USER_ORDER_STATUS");
		if ("to_pay".equals(type)) {
			return st == TO_PAY;
		}
		if ("to_delevery".equals(type)) {
			return st == TO_DELIVER;
		}
		if ("to_recever".equals(type)) {
			return st == TO_RECEIVE;
		}
		if ("to_comment".equals(type)) {
			return st == DONE && (o.getString("COMMENT_ID") == null || o.getString("COMMENT_ID").length() == 0);
		}
		return true;
	}

	/** The order as its detail screens read it. */
	static JSONObject detail(Store s, JSONObject o) {
		JSONObject r = Store.copy(o);
		for (String k : new String[] { "USER_NAME", "CONFIRMED", "CART_IDS", "BONUS_USED" }) {
			r.remove(k);
		}
		JSONObject st = s.station(o.getIntValue("SERVICE_ID"));
		if (st != null) {
			r.put("STATION", StationApi.stationRef(st));
			r.put("SERVICE_NAME", st.getString("SERVICE_NAME"));
			r.put("SERVICE_ADDRESS", st.getString("SERVICE_ADDRESS"));
			r.put("SERVICE_PHONE", st.getString("SERVICE_PHONE"));
			r.put("SERVICE_IMG", st.getString("IMG"));
		}
		if (!r.containsKey("SERVICE_CODE")) {
			r.put("SERVICE_CODE", new JSONObject());
		}
		double listed = 0;
		for (JSONObject line : Store.all(Store.list(o, "SERVICE_LIST"))) {
			listed += line.getDoubleValue("SERVICE_PRICE") * Math.max(1, line.getIntValue("SERVICE_NUM"));
		}
		r.put("SERVICE_AMOUNT", round(listed));
		// A service order's voucher saving (> 0: 活动优惠).
		r.put("SERVICE_LIST_AMOUNT", o.getIntValue("ORDERTYPE_ID") == TYPE_SERVICE ? o.getDoubleValue("BONUS") : 0);
		r.put("SERVICE_NUM", Store.list(o, "SERVICE_LIST").size());
		r.put("GOODS_NUM", goodsNum(o));
		r.put("ORDER_USER_STATUS", o.getIntValue("USER_ORDER_STATUS"));
		return r;
	}

	/** A row of the order list. */
	static JSONObject listRow(Store s, JSONObject o) {
		JSONObject r = new JSONObject(true);
		for (String k : new String[] { "ORDER_ID", "ORDER_SN", "ORDERTYPE_ID", "USER_ORDER_STATUS", "ADD_TIME", "CAR_NAME", "GOODS_AMOUNT",
				"SERVICE_ITEM_COST", "SHIPPING_FEE", "BONUS", "ORDER_AMOUNT", "MONEY_PAID", "SERVICE_ID", "SHIPPING_SERVICE_STATION",
				"COMMENT_ID", "SHIPPING_NAME", "SHIPPING_PY", "INVOICE_NO" }) {
			r.put(k, o.get(k));
		}
		JSONObject st = s.station(o.getIntValue("SERVICE_ID"));
		r.put("SERVICE_NAME", st == null ? "" : st.getString("SERVICE_NAME"));
		r.put("SERVICE_PHONE", st == null ? "" : st.getString("SERVICE_PHONE"));
		r.put("SERVICE_NUM", Store.list(o, "SERVICE_LIST").size());
		r.put("GOODS_NUM", goodsNum(o));
		JSONObject code = o.getJSONObject("SERVICE_CODE");
		r.put("SERVICE_CODE", code == null ? "" : code.getString("SERVICE_CODE"));
		return r;
	}

	static int goodsNum(JSONObject o) {
		int n = 0;
		for (JSONObject line : Store.all(o.getJSONArray("GOODSLIST"))) {
			n += line.getIntValue("GOODS_NUMBER");
		}
		return n;
	}
}
