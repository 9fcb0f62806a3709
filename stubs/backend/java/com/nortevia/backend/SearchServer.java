/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The search server ({@code server.search}): {@code /search/<core>/select}, a subset of Solr's
 * select handler over documents made from the store:
 * <ul>
 * <li>core0: goods (cuid, label_cn, car_name "0" for every car or the car CUIDs joined by ",",
 * shop_price, market_price, salesnum, img, is_best, is_new, is_hot, cat_id, cat_name, brand_id,
 * brand_name, goods_sn, goods_number, add_time);</li>
 * <li>core1: stations (cuid, label_cn, address, img, rank, is_best, location "lat,lon", type,
 * city_id, city_name, district_id, phone, offical);</li>
 * <li>core2: car models (cuid, label_cn, brand, brand_id, brand_img, type, type_id, manufacturer,
 * year, img, cylinder_count, first_maintenance_km, period_maintenance_km, period_maintenance_month).</li>
 * </ul>
 * Parameters: q and fq (field:value clauses with AND, OR, NOT, parentheses, quoted phrases,
 * {@code *}/{@code ?} wildcards, ranges {@code [a TO b]}/{@code {a TO b}}, {@code *:*}; a bare word
 * searches the text of every field), sort ("field asc|desc", "geodist() asc", "score desc"), start,
 * rows, fl, facet.field, and the spatial pt ("lat,lon"), sfield, d (km) with fq={!geofilt}.
 */
public class SearchServer {

	public static final String CONTEXT = "/search";

	static void register(Backend b) {
		b.prefix(CONTEXT + "/", new Handler() {
			@Override
			public Object handle(Req req) {
				String rest = req.path.substring(CONTEXT.length());
				String[] parts = rest.split("/");
				if (parts.length != 3 || !"select".equals(parts[2])) {
					return error(404, "no such handler: " + req.path);
				}
				List<JSONObject> docs = docs(req.store, parts[1]);
				if (docs == null) {
					return error(404, "no such core: " + parts[1]);
				}
				try {
					return select(req, docs);
				} catch (IllegalArgumentException e) {
					return error(400, e.getMessage());
				}
			}
		});
	}

	/**
	 * Error replies carry only the error object here, while Solr's error replies also include a
	 * responseHeader whose status is the HTTP code.
	 */
	static JSONObject error(int code, String msg) {
		JSONObject jo = new JSONObject(true);
		JSONObject err = new JSONObject(true);
		err.put("msg", msg);
		err.put("code", code);
		jo.put("error", err);
		return jo;
	}

	// ---- the cores

	static List<JSONObject> docs(Store s, String core) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		if ("core0".equals(core)) {
			for (JSONObject g : Store.all(s.goods)) {
				out.add(goodsDoc(s, g));
			}
		} else if ("core1".equals(core)) {
			for (JSONObject st : Store.all(s.stations)) {
				out.add(stationDoc(st));
			}
		} else if ("core2".equals(core)) {
			for (JSONObject c : Store.all(s.cars)) {
				out.add(carDoc(s, c));
			}
		} else {
			return null;
		}
		return out;
	}

	static JSONObject goodsDoc(Store s, JSONObject g) {
		JSONObject d = new JSONObject(true);
		d.put("cuid", g.getIntValue("CUID"));
		d.put("label_cn", g.getString("LABEL_CN"));
		Object cars = g.get("CARS");
		if (cars instanceof JSONArray) {
			StringBuilder sb = new StringBuilder();
			for (Object o : (JSONArray) cars) {
				sb.append(sb.length() == 0 ? "" : ",").append(o);
			}
			d.put("car_name", sb.toString());
		} else {
			d.put("car_name", "0");
		}
		d.put("shop_price", g.getDoubleValue("SHOP_PRICE"));
		d.put("market_price", g.getDoubleValue("MARKET_PRICE"));
		d.put("salesnum", g.getIntValue("SALESNUM"));
		d.put("img", g.getString("IMG"));
		d.put("is_best", g.getIntValue("IS_BEST"));
		d.put("is_new", g.getIntValue("IS_NEW"));
		d.put("is_hot", g.getIntValue("IS_HOT"));
		d.put("cat_id", g.getIntValue("CAT_ID"));
		d.put("cat_name", GoodsApi.catName(s, g.getIntValue("CAT_ID")));
		d.put("brand_id", g.getIntValue("BRAND_ID"));
		JSONObject brand = Store.find(s.goodsBrands, "BRAND_ID", g.getIntValue("BRAND_ID"));
		d.put("brand_name", brand == null ? null : brand.getString("BRAND_NAME"));
		d.put("goods_sn", g.getString("GOODS_SN"));
		d.put("goods_number", g.getIntValue("GOODS_NUMBER"));
		d.put("add_time", g.getLongValue("ADD_TIME"));
		return d;
	}

	static JSONObject stationDoc(JSONObject st) {
		JSONObject d = new JSONObject(true);
		d.put("cuid", st.getIntValue("SERVICE_ID"));
		d.put("label_cn", st.getString("SERVICE_NAME"));
		d.put("address", st.getString("SERVICE_ADDRESS"));
		d.put("img", st.getString("IMG"));
		d.put("rank", st.getDoubleValue("SERVICE_SCORE"));
		d.put("is_best", st.getIntValue("IS_BEST"));
		d.put("location", st.getDoubleValue("LATITUDE") + "," + st.getDoubleValue("LONGITUDE"));
		d.put("type", st.getIntValue("TYPE"));
		d.put("city_id", st.getString("CITY_ID"));
		d.put("city_name", st.getString("CITY_NAME"));
		d.put("district_id", st.getString("DISTRICT_ID"));
		d.put("phone", st.getString("SERVICE_PHONE"));
		d.put("offical", st.getIntValue("OFFICAL"));
		return d;
	}

	static JSONObject carDoc(Store s, JSONObject c) {
		JSONObject type = Store.find(s.carTypes, "CUID", c.getString("TYPE_ID"));
		JSONObject brand = Store.find(s.carBrands, "CUID", c.getString("BRAND_ID"));
		JSONObject d = new JSONObject(true);
		d.put("cuid", c.getString("CUID"));
		d.put("label_cn", c.getString("LABEL_CN"));
		d.put("brand", brand == null ? null : brand.getString("LABEL_CN"));
		d.put("brand_id", c.getString("BRAND_ID"));
		d.put("brand_img", brand == null ? null : brand.getString("IMG"));
		d.put("type", type == null ? null : type.getString("LABEL_CN"));
		d.put("type_id", c.getString("TYPE_ID"));
		d.put("manufacturer", type == null ? null : type.getString("MANUFACTURER"));
		d.put("year", c.getString("YEAR_ID"));
		d.put("img", c.getString("IMG"));
		d.put("cylinder_count", c.getIntValue("CYLINDER_COUNT"));
		d.put("first_maintenance_km", c.getIntValue("FIRST_MAINTENANCE_KM"));
		d.put("period_maintenance_km", c.getIntValue("PERIOD_MAINTENANCE_KM"));
		d.put("period_maintenance_month", c.getIntValue("PERIOD_MAINTENANCE_MONTH"));
		return d;
	}

	// ---- select

	static JSONObject select(Req req, List<JSONObject> all) {
		String q = req.str("q", "*:*");
		Node query = parse(q);
		List<Node> filters = new ArrayList<Node>();
		boolean geofilt = false;
		for (String fq : req.values("fq")) {
			if (fq.trim().length() == 0) {
				continue;
			}
			// Local parameters written inside {!geofilt ...} are ignored here, so the point, field
			// and radius come only from the top-level pt, sfield and d parameters, whereas Solr
			// also reads them from the local parameters.
			if (fq.trim().startsWith("{!geofilt")) {
				geofilt = true;
			} else {
				filters.add(parse(fq));
			}
		}
		double[] pt = point(req.str("pt"));
		String sfield = req.str("sfield", "location");
		double radius = req.dbl("d", 0);

		List<JSONObject> hits = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> scores = new LinkedHashMap<JSONObject, Double>();
		for (JSONObject doc : all) {
			if (pt != null) {
				double[] at = point(doc.getString(sfield));
				if (at != null) {
					// Each document gets a "dist" field whenever pt parses, rounded to 3 decimals,
					// so it appears in the output when fl is unset or "*". Solr adds no distance
					// field unless fl asks for geodist(), and it does not round the value.
					doc.put("dist", round(distanceKm(pt[0], pt[1], at[0], at[1]), 3));
				}
			}
			if (!query.match(doc)) {
				continue;
			}
			boolean ok = true;
			for (Node f : filters) {
				ok &= f.match(doc);
			}
			// If pt does not parse, or d is missing or not above 0, the geofilt filter is skipped
			// and lets every hit through, whereas Solr fails the request when pt or d is missing.
			// The radius is also compared against the distance after rounding to 3 decimals.
			if (geofilt && pt != null && radius > 0) {
				ok &= doc.containsKey("dist") && doc.getDoubleValue("dist") <= radius;
			}
			if (ok) {
				hits.add(doc);
				// Scores here count the matching word, phrase, range and existence clauses (q="a
				// OR b" matching both gives 1 + 1 = 2). They are not Solr's term-frequency
				// relevance.
				scores.put(doc, query.score(doc));
			}
		}

		final List<String[]> sorts = new ArrayList<String[]>();
		String sort = req.str("sort");
		if (sort != null) {
			for (String s : sort.split(",")) {
				String[] p = s.trim().split("\\s+");
				if (p.length >= 1 && p[0].length() > 0) {
					sorts.add(new String[] { p[0], p.length > 1 ? p[1].toLowerCase(Locale.ROOT) : "asc" });
				}
			}
		}
		// With no sort parameter the hits stay in store order, whereas Solr sorts by score
		// descending by default.
		if (!sorts.isEmpty()) {
			Collections.sort(hits, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					for (String[] s : sorts) {
						String field = s[0].startsWith("geodist(") ? "dist" : s[0];
						Object va = "score".equals(field) ? scores.get(a) : a.get(field);
						Object vb = "score".equals(field) ? scores.get(b) : b.get(field);
						int c;
						if (va == null || vb == null) {
							// A missing value sorts last either way.
							c = va == null ? (vb == null ? 0 : 1) : -1;
						} else {
							c = compareValues(va, vb);
							if ("desc".equals(s[1])) {
								c = -c;
							}
						}
						if (c != 0) {
							return c;
						}
					}
					return 0;
				}
			});
		}

		int start = Math.max(0, req.integer("start", 0));
		int rows = Math.max(0, req.integer("rows", 10));
		JSONArray docs = new JSONArray();
		List<String> fl = fields(req.str("fl"));
		for (int i = start; i < hits.size() && i < start + rows; i++) {
			docs.add(project(hits.get(i), fl));
		}

		JSONObject out = new JSONObject(true);
		JSONObject header = new JSONObject(true);
		header.put("status", 0);
		// QTime is always 0 here, whereas Solr reports the elapsed query time in milliseconds.
		header.put("QTime", 0);
		JSONObject echo = new JSONObject(true);
		for (Map.Entry<String, String> e : req.params.entrySet()) {
			echo.put(e.getKey(), e.getValue());
		}
		header.put("params", echo);
		out.put("responseHeader", header);
		JSONObject response = new JSONObject(true);
		response.put("numFound", hits.size());
		response.put("start", start);
		response.put("docs", docs);
		out.put("response", response);
		// Facet counts come only from the matching documents, so values with a count of 0 never
		// appear and no limit applies. Ties keep first-seen order. Solr by default lists up to 100
		// values, includes zero counts (facet.mincount 0) and breaks ties in index order.
		if ("true".equals(req.str("facet")) && !req.values("facet.field").isEmpty()) {
			JSONObject ff = new JSONObject(true);
			for (String field : req.values("facet.field")) {
				final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
				for (JSONObject doc : hits) {
					Object v = doc.get(field);
					if (v != null) {
						String k = String.valueOf(v);
						counts.put(k, counts.containsKey(k) ? counts.get(k) + 1 : 1);
					}
				}
				List<String> keys = new ArrayList<String>(counts.keySet());
				Collections.sort(keys, new Comparator<String>() {
					@Override
					public int compare(String a, String b) {
						return counts.get(b) - counts.get(a);
					}
				});
				JSONArray flat = new JSONArray();
				for (String k : keys) {
					flat.add(k);
					flat.add(counts.get(k));
				}
				ff.put(field, flat);
			}
			JSONObject fc = new JSONObject(true);
			fc.put("facet_queries", new JSONObject());
			fc.put("facet_fields", ff);
			out.put("facet_counts", fc);
		}
		return out;
	}

	/**
	 * An alias such as "price2:shop_price" keeps only the name before the colon, so the document
	 * is searched for "price2" and nothing is returned, whereas Solr copies the source value under
	 * the alias. "dist:geodist()" works only because "dist" is already on the document. "score" in
	 * fl also returns nothing, since scores are not stored on the documents.
	 */
	private static List<String> fields(String fl) {
		if (fl == null) {
			return null;
		}
		List<String> out = new ArrayList<String>();
		for (String f : fl.split("[,\\s]+")) {
			if (f.equals("*")) {
				return null;
			}
			if (f.length() > 0) {
				// "dist:geodist()" names the computed distance.
				out.add(f.contains(":") ? f.substring(0, f.indexOf(':')) : f);
			}
		}
		return out;
	}

	private static JSONObject project(JSONObject doc, List<String> fl) {
		if (fl == null) {
			return Store.copy(doc);
		}
		JSONObject d = new JSONObject(true);
		for (String f : fl) {
			if (doc.containsKey(f)) {
				d.put(f, doc.get(f));
			}
		}
		return d;
	}

	// ---- distance

	static double[] point(String s) {
		if (s == null) {
			return null;
		}
		String[] p = s.split(",");
		if (p.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The great-circle distance in km. */
	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double round(double v, int places) {
		double f = Math.pow(10, places);
		return Math.round(v * f) / f;
	}

	static int compareValues(Object a, Object b) {
		Double da = number(a);
		Double db = number(b);
		if (da != null && db != null) {
			return Double.compare(da, db);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	static Double number(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1.0 : 0.0;
		}
		try {
			return Double.valueOf(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- the query language

	/** A parsed query clause. */
	interface Node {
		boolean match(JSONObject doc);

		/** The relevance: how many of its word clauses match. */
		double score(JSONObject doc);
	}

	static Node parse(String q) {
		Parser p = new Parser(q);
		Node n = p.parseOr(null);
		p.skipSpace();
		if (p.pos < p.s.length()) {
			throw new IllegalArgumentException("cannot parse query: " + q);
		}
		return n;
	}

	static class Parser {
		final String s;
		int pos;

		Parser(String s) {
			this.s = s == null ? "" : s;
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		boolean keyword(String k) {
			skipSpace();
			if (s.startsWith(k, pos)) {
				int end = pos + k.length();
				boolean symbol = !Character.isLetter(k.charAt(0));
				if (symbol || end >= s.length() || Character.isWhitespace(s.charAt(end)) || s.charAt(end) == '(') {
					pos = end;
					return true;
				}
			}
			return false;
		}

		Node parseOr(String field) {
			Node n = parseAnd(field);
			while (keyword("OR") || keyword("||")) {
				n = or(n, parseAnd(field));
			}
			return n;
		}

		Node parseAnd(String field) {
			Node n = parseUnary(field);
			while (true) {
				skipSpace();
				if (pos >= s.length() || s.charAt(pos) == ')') {
					return n;
				}
				int mark = pos;
				if (keyword("OR") || keyword("||")) {
					pos = mark;
					return n;
				}
				if (keyword("AND") || keyword("&&")) {
					n = and(n, parseUnary(field));
				} else {
					// Juxtaposed clauses: Solr's default operator, OR ("+x" is required).
					skipSpace();
					if (s.charAt(pos) == '+') {
						pos++;
						n = and(n, parseUnary(field));
					} else {
						n = or(n, parseUnary(field));
					}
				}
			}
		}

		Node parseUnary(String field) {
			skipSpace();
			if (keyword("NOT") || keyword("!") || keyword("-")) {
				return not(parseUnary(field));
			}
			if (keyword("+")) {
				return parseUnary(field);
			}
			return parsePrimary(field);
		}

		Node parsePrimary(String field) {
			skipSpace();
			if (pos >= s.length()) {
				throw new IllegalArgumentException("query ends too early: " + s);
			}
			if (s.charAt(pos) == '(') {
				pos++;
				Node n = parseOr(field);
				skipSpace();
				if (pos >= s.length() || s.charAt(pos) != ')') {
					throw new IllegalArgumentException("missing ')': " + s);
				}
				pos++;
				return n;
			}
			// field:...
			java.util.regex.Matcher m = Pattern.compile("([A-Za-z_][A-Za-z0-9_.]*|\\*):").matcher(s);
			m.region(pos, s.length());
			if (m.lookingAt()) {
				String f = m.group(1);
				pos = m.end();
				if (pos < s.length() && s.charAt(pos) == '(') {
					return parsePrimary(f);
				}
				return value(f);
			}
			return value(field);
		}

		Node value(String field) {
			skipSpace();
			char c = s.charAt(pos);
			if (c == '"') {
				int end = pos + 1;
				StringBuilder sb = new StringBuilder();
				while (end < s.length() && s.charAt(end) != '"') {
					if (s.charAt(end) == '\\' && end + 1 < s.length()) {
						end++;
					}
					sb.append(s.charAt(end++));
				}
				pos = Math.min(s.length(), end + 1);
				return phrase(field, sb.toString());
			}
			if (c == '[' || c == '{') {
				int end = s.indexOf(c == '[' ? ']' : '}', pos);
				if (end < 0) {
					end = Math.max(s.indexOf(']', pos), s.indexOf('}', pos));
				}
				if (end < 0) {
					throw new IllegalArgumentException("unclosed range: " + s);
				}
				String inner = s.substring(pos + 1, end);
				boolean hiInclusive = s.charAt(end) == ']';
				pos = end + 1;
				String[] p = inner.trim().split("\\s+TO\\s+");
				if (p.length != 2) {
					throw new IllegalArgumentException("bad range: [" + inner + "]");
				}
				return range(field, p[0].trim(), p[1].trim(), c == '[', hiInclusive);
			}
			// A word: up to a space or a parenthesis; a backslash makes the next char literal.
			StringBuilder regex = new StringBuilder();
			StringBuilder literal = new StringBuilder();
			boolean wild = false;
			while (pos < s.length()) {
				char ch = s.charAt(pos);
				if (Character.isWhitespace(ch) || ch == '(' || ch == ')') {
					break;
				}
				if (ch == '\\' && pos + 1 < s.length()) {
					char lit = s.charAt(pos + 1);
					regex.append(Pattern.quote(String.valueOf(lit)));
					literal.append(lit);
					pos += 2;
					continue;
				}
				if (ch == '*') {
					regex.append(".*");
					wild = true;
				} else if (ch == '?') {
					regex.append('.');
					wild = true;
				} else {
					regex.append(Pattern.quote(String.valueOf(ch)));
				}
				literal.append(ch);
				pos++;
			}
			if ("*".equals(field) && "*".equals(literal.toString())) {
				return ALL;
			}
			if (literal.length() == 0) {
				throw new IllegalArgumentException("empty clause in: " + s);
			}
			if (field != null && "*".equals(literal.toString())) {
				return exists(field);
			}
			return word(field, literal.toString(), wild ? Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL) : null);
		}
	}

	static final Node ALL = new Node() {
		@Override
		public boolean match(JSONObject doc) {
			return true;
		}

		@Override
		public double score(JSONObject doc) {
			return 1;
		}
	};

	static Node and(final Node a, final Node b) {
		return new Node() {
			@Override
			public boolean match(JSONObject doc) {
				return a.match(doc) && b.match(doc);
			}

			@Override
			public double score(JSONObject doc) {
				return a.score(doc) + b.score(doc);
			}
		};
	}

	static Node or(final Node a, final Node b) {
		return new Node() {
			@Override
			public boolean match(JSONObject doc) {
				return a.match(doc) || b.match(doc);
			}

			@Override
			public double score(JSONObject doc) {
				return (a.match(doc) ? a.score(doc) : 0) + (b.match(doc) ? b.score(doc) : 0);
			}
		};
	}

	static Node not(final Node a) {
		return new Node() {
			@Override
			public boolean match(JSONObject doc) {
				return !a.match(doc);
			}

			@Override
			public double score(JSONObject doc) {
				return 0;
			}
		};
	}

	/** The field's values: an array's items, or one value. */
	static List<Object> values(JSONObject doc, String field) {
		List<Object> out = new ArrayList<Object>();
		Object v = doc.get(field);
		if (v instanceof JSONArray) {
			out.addAll((JSONArray) v);
		} else if (v != null) {
			out.add(v);
		}
		return out;
	}

	static Node exists(final String field) {
		return new Node() {
			@Override
			public boolean match(JSONObject doc) {
				return doc.get(field) != null;
			}

			@Override
			public double score(JSONObject doc) {
				return 1;
			}
		};
	}

	/**
	 * A word: with a field, it equals (or its wildcards match) the value or one of the value's
	 * tokens (split at commas and spaces), numbers compared as numbers; without a field, it is
	 * found in the text of any field, or made of several fields' texts (see {@link #covers}).
	 */
	static Node word(final String field, final String text, final Pattern wildcard) {
		final String lower = text.toLowerCase(Locale.ROOT);
		return new Node() {
			@Override
			public boolean match(JSONObject doc) {
				if (field == null) {
					List<String> texts = new ArrayList<String>();
					for (Object v : doc.values()) {
						if (v instanceof String) {
							texts.add(((String) v).toLowerCase(Locale.ROOT));
						}
					}
					if (wildcard != null) {
						for (String t : texts) {
							if (wildcard.matcher(t).matches()) {
								return true;
							}
						}
						return false;
					}
					return covers(lower, texts);
				}
				for (Object v : values(doc, field)) {
					String sv = String.valueOf(v);
					if (wildcard != null) {
						if (wildcard.matcher(sv).matches()) {
							return true;
						}
						for (String t : sv.split("[,\\s]+")) {
							if (wildcard.matcher(t).matches()) {
								return true;
							}
						}
						continue;
					}
					Double dn = number(v);
					Double tn = number(text);
					if (dn != null && tn != null && v instanceof Number) {
						if (dn.doubleValue() == tn.doubleValue()) {
							return true;
						}
						continue;
					}
					if (sv.equalsIgnoreCase(text)) {
						return true;
					}
					for (String t : sv.split("[,\\s]+")) {
						if (t.equalsIgnoreCase(text)) {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public double score(JSONObject doc) {
				return 1;
			}
		};
	}

	/**
	 * Whether a word is found in the texts: inside one of them, or made of several of them and
	 * pieces of others ("大众朗逸" is the brand 大众 and the type 朗逸).
	 */
	static boolean covers(String term, List<String> texts) {
		if (term.length() == 0) {
			return true;
		}
		for (String t : texts) {
			if (t.contains(term)) {
				return true;
			}
		}
		for (String t : texts) {
			int i = t.length() < 2 ? -1 : term.indexOf(t);
			if (i >= 0) {
				return covers(term.substring(0, i), texts) && covers(term.substring(i + t.length()), texts);
			}
		}
		return false;
	}

	/**
	 * A phrase matches any value that contains its text as a case-insensitive substring, so "ab"
	 * matches "cab". Solr matches a phrase as a sequence of whole analyzed terms.
	 */
	static Node phrase(final String field, final String text) {
		final String lower = text.toLowerCase(Locale.ROOT);
		return new Node() {
			@Override
			public boolean match(JSONObject doc) {
				List<Object> vs = new ArrayList<Object>();
				if (field == null) {
					for (Object v : doc.values()) {
						if (v instanceof String) {
							vs.add(v);
						}
					}
				} else {
					vs.addAll(values(doc, field));
				}
				for (Object v : vs) {
					if (String.valueOf(v).toLowerCase(Locale.ROOT).contains(lower)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public double score(JSONObject doc) {
				return 1;
			}
		};
	}

	static Node range(final String field, final String lo, final String hi, final boolean loIn, final boolean hiIn) {
		if (field == null) {
			throw new IllegalArgumentException("a range needs a field");
		}
		return new Node() {
			@Override
			public boolean match(JSONObject doc) {
				for (Object v : values(doc, field)) {
					if (!"*".equals(lo)) {
						int c = compareValues(v, lo);
						if (c < 0 || (c == 0 && !loIn)) {
							continue;
						}
					}
					if (!"*".equals(hi)) {
						int c = compareValues(v, hi);
						if (c > 0 || (c == 0 && !hiIn)) {
							continue;
						}
					}
					return true;
				}
				return false;
			}

			@Override
			public double score(JSONObject doc) {
				return 1;
			}
		};
	}
}
