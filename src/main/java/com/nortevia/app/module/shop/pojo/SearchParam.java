package com.nortevia.app.module.shop.pojo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 检索参数
 * 
 * A query to the search server's select handlers (/core0/select for goods, /core1/select for
 * stations), written in Solr's request syntax by encodeUrlParams: q, start, rows, wt=json, sort,
 * one fq per filter, facet fields, and for a point the geo parameters sfield, pt, fl with the
 * distance as "dist", plus d and a geofilt fq when a radius is given.
 */
public class SearchParam {
	/**
	 * 坐标字段：文档中以“纬度,经度”保存的位置
	 */
	public static final String LOCATION_FIELD = "location";

	private String q;	//检索语句
	private int start;	//起始行
	private int rows;	//每页记录数
	private List<String> sortList;	//排序，如 "shop_price desc"
	private Map<String, List<String>> fqMap = new LinkedHashMap<String, List<String>>();	//过滤条件，按字段
	private List<String> facetFieldList = new ArrayList<String>();	//分组统计字段
	private boolean hasPt = false;	//是否设定了坐标
	private double longitude;	//经度
	private double latitude;	//纬度
	private int distance;	//检索半径（米），0为不限

	public String getQ() {
		return q;
	}

	public void setQ(String q) {
		this.q = q;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public List<String> getSortList() {
		return sortList;
	}

	public void setSortList(List<String> sortList) {
		this.sortList = sortList;
	}

	/**
	 * Adds one filter "field:value"; several values of one field must all match.
	 */
	public void addFq(String field, String value) {
		List<String> list = fqMap.get(field);
		if (list == null) {
			list = new ArrayList<String>();
			fqMap.put(field, list);
		}
		list.add(field + ":" + escape(value));
	}

	/**
	 * Replaces the filters of the field by one that any of the values matches: field:(a OR b).
	 */
	public void setFq(String field, List<String> values) {
		List<String> escaped = new ArrayList<String>();
		for (String value : values) {
			escaped.add(escape(value));
		}
		List<String> list = new ArrayList<String>();
		list.add(field + ":(" + StringUtils.join(escaped, " OR ") + ")");
		fqMap.put(field, list);
	}

	public void clearFqByField(String field) {
		fqMap.remove(field);
	}

	public void addFacetField(String field) {
		if (!facetFieldList.contains(field)) {
			facetFieldList.add(field);
		}
	}

	/**
	 * 设定坐标：结果带上距离（dist，公里），不限半径
	 */
	public void setPt(double longitude, double latitude) {
		setPt(longitude, latitude, 0);
	}

	/**
	 * 设定坐标及检索半径（米）
	 */
	public void setPt(double longitude, double latitude, int distance) {
		this.hasPt = true;
		this.longitude = longitude;
		this.latitude = latitude;
		this.distance = distance;
	}

	/**
	 * The parameters as a query string, e.g. for q "*:*", start 0, rows 10 and the sort
	 * "is_best desc": q=*%3A*&start=0&rows=10&wt=json&sort=is_best+desc. With a point and no sort
	 * the nearest come first.
	 */
	public String encodeUrlParams() {
		List<String> params = new ArrayList<String>();
		params.add(param("q", StringUtils.isNotBlank(q) ? q : "*:*"));
		params.add(param("start", String.valueOf(start)));
		if (rows > 0) {
			params.add(param("rows", String.valueOf(rows)));
		}
		params.add(param("wt", "json"));

		List<String> sorts = new ArrayList<String>();
		if (sortList != null) {
			sorts.addAll(sortList);
		}
		if (hasPt) {
			if (sorts.isEmpty()) {
				sorts.add("geodist() asc");
			}
			params.add(param("sfield", LOCATION_FIELD));
			params.add(param("pt", latitude + "," + longitude));
			params.add(param("fl", "*,dist:geodist()"));
			if (distance > 0) {
				params.add(param("d", String.valueOf(distance / 1000.0)));
				params.add(param("fq", "{!geofilt}"));
			}
		}
		if (!sorts.isEmpty()) {
			params.add(param("sort", StringUtils.join(sorts, ",")));
		}

		for (List<String> list : fqMap.values()) {
			for (String fq : list) {
				params.add(param("fq", fq));
			}
		}

		if (!facetFieldList.isEmpty()) {
			params.add(param("facet", "true"));
			for (String field : facetFieldList) {
				params.add(param("facet.field", field));
			}
		}

		return StringUtils.join(params, "&");
	}

	private static String param(String name, String value) {
		try {
			return name + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return name + "=" + value;
		}
	}

	/**
	 * Escapes the characters that Solr's query syntax reserves, so that a value is matched as is.
	 */
	private static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) != -1 || Character.isWhitespace(c)) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

}
