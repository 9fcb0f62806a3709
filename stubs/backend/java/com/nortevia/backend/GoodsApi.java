/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * /GoodsAction: the two-level categories, the goods query (by car, categories, brands and
 * maintenance items, sorted and paged), the brands, a goods item's detail, comments, gallery,
 * more pictures, parameters and introduction page, and the hot/best lists.
 */
public class GoodsApi {

	/** The goods fields that orderBy may name. */
	static final Set<String> SORTABLE = new HashSet<String>(java.util.Arrays.asList("IS_NEW", "IS_HOT", "IS_BEST",
			"SHOP_PRICE", "MARKET_PRICE", "SALESNUM", "ADD_TIME", "CUID", "GOODS_NUMBER"));

	static void register(Backend b) {
		b.route("/GoodsAction/category.do", new Handler() {
			@Override
			public Object handle(Req req) {
				return Backend.ok(Store.copy(req.store.categories));
			}
		});
		b.route("/GoodsAction/query.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String carId = req.str("carId", "0");
				Set<Integer> cats = expandCats(s, ints(req.array("catIds")));
				for (int item : ints(req.array("itemIds"))) {
					JSONObject mi = SelfHelpApi.item(s, item);
					if (mi != null) {
						cats.add(mi.getIntValue("catId"));
					}
				}
				Set<Integer> brands = new HashSet<Integer>(ints(req.array("brandIds")));
				brands.remove(0);
				List<JSONObject> hits = new ArrayList<JSONObject>();
				for (JSONObject g : Store.all(s.goods)) {
					if (!cats.isEmpty() && !cats.contains(g.getIntValue("CAT_ID"))) {
						continue;
					}
					if (!brands.isEmpty() && !brands.contains(g.getIntValue("BRAND_ID"))) {
						continue;
					}
					hits.add(g);
				}
				sort(hits, req.str("orderBy", "IS_NEW desc,IS_HOT desc"));
				int start = Math.max(0, req.integer("start", 0));
				int limit = Math.max(1, req.integer("limit", 10));
				JSONArray out = new JSONArray();
				for (int i = start; i < hits.size() && i < start + limit; i++) {
					out.add(goodsRow(s, hits.get(i), carId));
				}
				JSONObject reply = Backend.ok(out);
				reply.put("total", hits.size());
				// GoodsListView appends a page when the echoed start is above 0
				JSONObject echo = new JSONObject(true);
				echo.put("start", start);
				echo.put("limit", limit);
				reply.put("params", echo);
				return reply;
			}
		});
		b.route("/GoodsAction/brand.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				Set<Integer> cats = expandCats(s, ints(req.array("catIds")));
				JSONArray out = new JSONArray();
				for (JSONObject br : Store.all(s.goodsBrands)) {
					// A brand is offered when it has goods (in the categories asked for).
					for (JSONObject g : Store.filter(s.goods, "BRAND_ID", br.getIntValue("BRAND_ID"))) {
						if (cats.isEmpty() || cats.contains(g.getIntValue("CAT_ID"))) {
							out.add(Store.copy(br));
							break;
						}
					}
				}
				return Backend.ok(out);
			}
		});
		b.route("/GoodsAction/getGoods.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject g = s.goods(req.str("goodsId"));
				if (g == null) {
					return Backend.fail("商品不存在或已下架");
				}
				String carId = req.str("carId", "0");
				JSONObject r = goodsRow(s, g, carId);
				r.put("GOODS_IMG", g.getString("IMG"));
				r.put("GOODS_THUMB", g.getString("GOODS_THUMB"));
				r.put("GOODS_SN", g.getString("GOODS_SN"));
				r.put("REMARK", g.getString("REMARK"));
				r.put("WEB_URL", Backend.base(req) + Backend.APP_CONTEXT + "/GoodsAction/introduce.do?goodsId=" + g.getIntValue("CUID"));
				JSONArray images = new JSONArray();
				images.add(image(g.getString("IMG")));
				for (Object p : Store.list(g, "GALLERY")) {
					images.add(image(String.valueOf(p)));
				}
				r.put("IMAGES", images);
				List<JSONObject> comments = comments(s, g.getIntValue("CUID"));
				r.put("COMMENT_NUM", comments.size());
				r.put("COMMENT_RANK", averageRank(comments));
				JSONArray latest = new JSONArray();
				for (int i = 0; i < comments.size() && i < 2; i++) {
					latest.add(Store.copy(comments.get(i)));
				}
				r.put("COMMENTS", latest);
				r.put("PARAMS", Store.list(g, "PARAMS"));
				JSONObject item = s.serviceItem(g.getIntValue("SERVICE_ITEM_ID"));
				r.put("SERVICE_ITEM_ID", g.getIntValue("SERVICE_ITEM_ID"));
				r.put("SERVICE_ITEM_NAME", item == null ? "" : item.getString("SERVICE_ITEM_NAME"));
				r.put("SERVICE_ITEM_COST", item == null ? 0 : item.getDoubleValue("SERVICE_ITEM_COST"));
				r.put("IS_UNIT_PRICE", item == null ? 0 : item.getIntValue("IS_UNIT_PRICE"));
				r.put("MAX_NUM_CODE", item == null ? "" : item.getString("MAX_NUM_CODE"));
				r.put("ITEM_NAME", g.getString("ITEM_NAME"));
				return Backend.ok(r);
			}
		});
		b.route("/GoodsAction/getGoodsComment.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				if (s.goods(req.str("goodsId")) == null && s.pkg(req.str("goodsId")) == null) {
					return Backend.fail("商品不存在");
				}
				List<JSONObject> comments = comments(s, req.integer("goodsId", 0));
				JSONArray out = new JSONArray();
				for (JSONObject item : req.page(comments)) {
					out.add(Store.copy(item));
				}
				return Backend.ok(out);
			}
		});
		b.route("/GoodsAction/getGoodsGallery.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject g = req.store.goods(req.str("goodsId"));
				if (g == null) {
					return Backend.fail("商品不存在");
				}
				JSONArray out = new JSONArray();
				for (Object p : Store.list(g, "GALLERY")) {
					out.add(image(String.valueOf(p)));
				}
				return Backend.ok(out);
			}
		});
		b.route("/GoodsAction/getGoodsMore.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject g = req.store.goods(req.str("goodsId"));
				if (g == null) {
					g = req.store.pkg(req.str("goodsId"));
				}
				if (g == null) {
					return Backend.fail("商品不存在");
				}
				JSONArray out = new JSONArray();
				for (Object p : Store.list(g, "MORE")) {
					JSONObject o = new JSONObject(true);
					o.put("IMG", String.valueOf(p));
					out.add(o);
				}
				return Backend.ok(out);
			}
		});
		b.route("/GoodsAction/getGoodsParam.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject g = req.store.goods(req.str("goodsId"));
				if (g == null) {
					return Backend.fail("商品不存在");
				}
				return Backend.ok(Store.list(g, "PARAMS"));
			}
		});
		b.route("/GoodsAction/introduce.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject g = req.store.goods(req.str("goodsId"));
				if (g == null) {
					return Reply.text(404, "商品不存在");
				}
				StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
						.append(g.getString("LABEL_CN")).append("</title></head><body><h3>").append(g.getString("LABEL_CN"))
						.append("</h3><p>").append(g.getString("REMARK")).append("</p><table>");
				for (JSONObject p : Store.all(Store.list(g, "PARAMS"))) {
					html.append("<tr><td>").append(p.getString("NAME")).append("</td><td>").append(p.getString("VALUE")).append("</td></tr>");
				}
				html.append("</table>");
				for (Object p : Store.list(g, "MORE")) {
					html.append("<img width=\"100%\" src=\"").append(Backend.base(req)).append(FileServer.IMAGE_CONTEXT).append(p).append("\"/>");
				}
				return FileServer.html(html.append("</body></html>").toString());
			}
		});
		// The home screen's goods lists (home GoodsListView).
		b.route("/GoodsAction/hotGoods.do", topGoods("IS_HOT desc,SALESNUM desc"));
		b.route("/GoodsAction/bestGoods.do", topGoods("IS_BEST desc,SALESNUM desc"));
	}

	static Handler topGoods(final String orderBy) {
		return new Handler() {
			@Override
			public Object handle(Req req) {
				List<JSONObject> all = Store.all(req.store.goods);
				sort(all, orderBy);
				JSONArray out = new JSONArray();
				for (JSONObject item : req.page(all)) {
					out.add(goodsRow(req.store, item, req.str("carId", "0")));
				}
				return Backend.ok(out);
			}
		};
	}

	/** A goods row of a list: CUID, LABEL_CN, prices, SALESNUM, IMG, IS_BEST, IS_ADJUST (fits the car). */
	static JSONObject goodsRow(Store s, JSONObject g, String carId) {
		JSONObject r = new JSONObject(true);
		r.put("CUID", g.getIntValue("CUID"));
		r.put("LABEL_CN", g.getString("LABEL_CN"));
		r.put("BM_CLASS_ID", g.getIntValue("CAT_ID"));
		r.put("CAT_ID", g.getIntValue("CAT_ID"));
		r.put("BRAND_ID", g.getIntValue("BRAND_ID"));
		r.put("SHOP_PRICE", g.getDoubleValue("SHOP_PRICE"));
		r.put("MARKET_PRICE", g.getDoubleValue("MARKET_PRICE"));
		r.put("SALESNUM", g.getIntValue("SALESNUM"));
		r.put("GOODS_NUMBER", g.getIntValue("GOODS_NUMBER"));
		r.put("IMG", g.getString("IMG"));
		r.put("IS_BEST", g.getIntValue("IS_BEST"));
		r.put("IS_NEW", g.getIntValue("IS_NEW"));
		r.put("IS_HOT", g.getIntValue("IS_HOT"));
		r.put("IS_ADJUST", Store.fits(g, carId) ? 1 : 0);
		return r;
	}

	static JSONObject image(String path) {
		JSONObject o = new JSONObject(true);
		o.put("IMG_URL", path);
		return o;
	}

	/** The comments of goods (or a package), newest first. */
	static List<JSONObject> comments(Store s, int goodsId) {
		List<JSONObject> list = Store.filter(s.goodsComments, "GOODS_ID", goodsId);
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.getLongValue("ADD_TIME"), a.getLongValue("ADD_TIME"));
			}
		});
		return list;
	}

	static double averageRank(List<JSONObject> comments) {
		if (comments.isEmpty()) {
			return 0;
		}
		double sum = 0;
		for (JSONObject c : comments) {
			sum += c.getDoubleValue("COMMENT_RANK");
		}
		return Math.round(sum / comments.size() * 10) / 10.0;
	}

	/** Sorts by "FIELD asc|desc,..." (fields of {@link #SORTABLE}; others are ignored). */
	static void sort(List<JSONObject> list, String orderBy) {
		final List<String[]> keys = new ArrayList<String[]>();
		for (String part : orderBy.split(",")) {
			String[] p = part.trim().split("\\s+");
			if (p.length > 0 && SORTABLE.contains(p[0].toUpperCase())) {
				keys.add(new String[] { p[0].toUpperCase(), p.length > 1 ? p[1].toLowerCase() : "asc" });
			}
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				for (String[] k : keys) {
					int c = Double.compare(a.getDoubleValue(k[0]), b.getDoubleValue(k[0]));
					if (c != 0) {
						return "desc".equals(k[1]) ? -c : c;
					}
				}
				return a.getIntValue("CUID") - b.getIntValue("CUID");
			}
		});
	}

	static List<Integer> ints(JSONArray a) {
		List<Integer> out = new ArrayList<Integer>();
		for (Object o : a) {
			try {
				out.add(Integer.parseInt(String.valueOf(o).trim()));
			} catch (NumberFormatException e) {
				// not a number: no filter
			}
		}
		return out;
	}

	/** The category ids with the children of every first-level one. */
	static Set<Integer> expandCats(Store s, List<Integer> ids) {
		Set<Integer> out = new HashSet<Integer>();
		for (int id : ids) {
			out.add(id);
			JSONObject top = Store.find(s.categories, "catId", id);
			if (top != null) {
				for (JSONObject c : Store.all(Store.list(top, "children"))) {
					out.add(c.getIntValue("catId"));
				}
			}
		}
		return out;
	}

	/** The name of a category (of either level). */
	static String catName(Store s, int catId) {
		for (JSONObject top : Store.all(s.categories)) {
			if (top.getIntValue("catId") == catId) {
				return top.getString("catName");
			}
			JSONObject c = Store.find(Store.list(top, "children"), "catId", catId);
			if (c != null) {
				return c.getString("catName");
			}
		}
		return null;
	}
}
