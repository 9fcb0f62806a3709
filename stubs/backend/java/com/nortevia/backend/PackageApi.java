/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * /PackageAction: the special packages (套餐) that fit the car, their categories, a package's
 * detail and introduction page; buying one (auth/panicBuying.do) and confirming that order
 * (auth/confirmSpOrder.do) are in {@link OrderApi}.
 */
public class PackageApi {

	static void register(Backend b) {
		b.route("/PackageAction/getSpGoods.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String carId = req.str("carId", "0");
				List<JSONObject> hits = new ArrayList<JSONObject>();
				for (JSONObject p : Store.all(s.packages)) {
					if (Store.fits(p, carId)) {
						hits.add(p);
					}
				}
				JSONArray out = new JSONArray();
				for (JSONObject item : req.page(hits)) {
					out.add(row(item));
				}
				return Backend.ok(out);
			}
		});
		b.route("/PackageAction/getSpcategory.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String carId = req.str("carId", "0");
				JSONArray out = new JSONArray();
				for (JSONObject c : Store.all(s.packageCategories)) {
					JSONObject r = Store.copy(c);
					int n = 0;
					for (JSONObject p : Store.filter(s.packages, "CATEGORY_ID", c.getString("CATEGORY_ID"))) {
						if (Store.fits(p, carId)) {
							n++;
						}
					}
					r.put("PACKAGE_NUM", n);
					out.add(r);
				}
				return Backend.ok(out);
			}
		});
		b.route("/PackageAction/getGoodsDetail.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject p = s.pkg(req.str("goodsId"));
				String cat = req.str("categoryId");
				if (p == null || (cat != null && !cat.equals(p.getString("CATEGORY_ID")))) {
					return Backend.fail("套餐不存在或已下架");
				}
				JSONObject r = row(p);
				r.put("IS_ADJUST", Store.fits(p, req.str("carId", "0")) ? 1 : 0);
				r.put("WEB_URL", Backend.base(req) + Backend.APP_CONTEXT + "/PackageAction/introduce.do?goodsId=" + p.getIntValue("GOODS_ID"));
				List<JSONObject> comments = GoodsApi.comments(s, p.getIntValue("GOODS_ID"));
				r.put("COMMENT_NUM", comments.size());
				r.put("COMMENT_RANK", GoodsApi.averageRank(comments));
				JSONArray latest = new JSONArray();
				for (int i = 0; i < comments.size() && i < 2; i++) {
					latest.add(Store.copy(comments.get(i)));
				}
				r.put("COMMENTS", latest);
				r.put("PARAMS", Store.list(p, "PARAMS"));
				JSONArray goods = new JSONArray();
				for (JSONObject pg : Store.all(Store.list(p, "GOODS"))) {
					JSONObject g = s.goods(pg.getIntValue("GOODS_ID"));
					if (g != null) {
						JSONObject row = GoodsApi.goodsRow(s, g, req.str("carId", "0"));
						row.put("NUM", pg.getIntValue("NUM"));
						goods.add(row);
					}
				}
				r.put("GOODSLIST", goods);
				return Backend.ok(r);
			}
		});
		b.route("/PackageAction/introduce.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject p = req.store.pkg(req.str("goodsId"));
				if (p == null) {
					return Reply.text(404, "套餐不存在");
				}
				StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>套餐详情</title></head><body><h3>")
						.append(p.getString("GOODS_NAME")).append("</h3><ul>");
				for (Object item : Store.list(p, "ITEMS")) {
					html.append("<li>").append(item).append("</li>");
				}
				html.append("</ul>");
				for (JSONObject param : Store.all(Store.list(p, "PARAMS"))) {
					html.append("<p>").append(param.getString("NAME")).append("：").append(param.getString("VALUE")).append("</p>");
				}
				return FileServer.html(html.append("</body></html>").toString());
			}
		});
		b.route("/PackageAction/auth/panicBuying.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return OrderApi.buyPackage(req);
			}
		});
		b.route("/PackageAction/auth/confirmSpOrder.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return OrderApi.confirm(req, false);
			}
		});
	}

	/** A package row: GOODS_ID, CATEGORY_ID, names, prices, sold and left numbers, ITEMS. */
	static JSONObject row(JSONObject p) {
		JSONObject r = new JSONObject(true);
		r.put("GOODS_ID", p.getIntValue("GOODS_ID"));
		r.put("CATEGORY_ID", p.getString("CATEGORY_ID"));
		r.put("ACTIVITY_ID", p.getIntValue("ACTIVITY_ID"));
		r.put("GOODS_NAME", p.getString("GOODS_NAME"));
		r.put("GOODS_THUMB", p.getString("GOODS_THUMB"));
		r.put("SHOP_PRICE", p.getDoubleValue("SHOP_PRICE"));
		r.put("MARKET_PRICE", p.getDoubleValue("MARKET_PRICE"));
		r.put("DISPLAY_SALEDNUM", p.getIntValue("DISPLAY_SALEDNUM"));
		r.put("STOCK_NUMBER", p.getIntValue("STOCK_NUMBER"));
		r.put("ITEMS", Store.list(p, "ITEMS"));
		return r;
	}
}
