/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * The state of the backend replacement, in memory: the catalogue read from data.json (cities,
 * cars, goods, stations, packages, coupons, users...) and what the requests make of it (tokens,
 * carts, orders, logs...). Every record is a fastjson {@code JSONObject} whose keys are the reply
 * fields that the app reads. Endpoints run one at a time under the lock of this object.
 */
public class Store {

	/** The data file, relative to the project root; system property {@code backend.data} overrides it. */
	public static final String DEFAULT_DATA = "stubs/backend/data.json";

	public final File file;
	public final JSONObject data;

	// ---- the catalogue (data.json)
	/** The city of the data: CITY_ID, CITYNAME, PROVINCE, PROVINCE_NAME, LATITUDE, LONGITUDE. */
	public final JSONObject city;
	/** The app version offered: versionCode, versionName, name, remark, force, path, size. */
	public final JSONObject version;
	public final JSONArray cities, districts;
	public final JSONArray carBrands, carTypes, cars;
	public final JSONArray serviceItems;
	public final JSONArray categories, goodsBrands, goods, goodsComments;
	public final JSONArray stations, stationComments, sortMethods;
	public final JSONArray packageCategories, packages;
	public final JSONArray maintainGroups, maintainPkgs, maintainPeriods;
	public final JSONArray adverts, advertPages, homeNav, homeAd;
	public final JSONArray bonusTypes, bonusCodes;
	public final JSONObject invoice, shipping, share, im;
	public final JSONArray shippingTracks;
	/** The users, each with its CARS, ADDRESSES and BONUSES. */
	public final JSONArray users;

	// ---- the state made by requests
	/** Login tokens: token → USER_NAME. */
	public final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** Tokens that a password change ended: an /auth/ call with one answers errorcode expiry_token. */
	public final java.util.Set<String> endedTokens = new java.util.HashSet<String>();
	/** The car picked on a client without a login: clientId → car CUID. */
	public final Map<String, String> clientCars = new LinkedHashMap<String, String>();
	/** Cart rows: REC_ID, OWNER ("u:"+USER_NAME or "c:"+clientId), CAR_ID, GOODS_ID, GOODS_NUMBER, SERVICE_ID, ADD_TIME. */
	public final JSONArray carts = new JSONArray();
	/** Orders: see {@link OrderApi}. */
	public final JSONArray orders = new JSONArray();
	/** Client logs of /SysAction/log.do and /SysAction/logNew.do: every parameter, plus PATH and TIME. */
	public final JSONArray logs = new JSONArray();
	/** Push bindings of /SysAction/baiduBind.do. */
	public final JSONArray binds = new JSONArray();
	/** Uninstall notices of /SysAction/uninstallNotify.do. */
	public final JSONArray uninstalls = new JSONArray();
	/** Feedback of /UserAction/feedbackPost.do. */
	public final JSONArray feedbacks = new JSONArray();
	/** Uploaded files (head pictures): image path → bytes, served by the image server. */
	public final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();

	private final Map<String, Integer> sequences = new LinkedHashMap<String, Integer>();

	public Store(File file) throws IOException {
		this.file = file;
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		this.data = JSON.parseObject(text, Feature.OrderedField);
		city = obj("city");
		version = obj("version");
		cities = arr("cities");
		districts = arr("districts");
		carBrands = arr("carBrands");
		carTypes = arr("carTypes");
		cars = arr("cars");
		serviceItems = arr("serviceItems");
		categories = arr("categories");
		goodsBrands = arr("goodsBrands");
		goods = arr("goods");
		goodsComments = arr("goodsComments");
		stations = arr("stations");
		stationComments = arr("stationComments");
		sortMethods = arr("sortMethods");
		packageCategories = arr("packageCategories");
		packages = arr("packages");
		maintainGroups = arr("maintainGroups");
		maintainPkgs = arr("maintainPkgs");
		maintainPeriods = arr("maintainPeriods");
		adverts = arr("adverts");
		advertPages = arr("advertPages");
		homeNav = arr("homeNav");
		homeAd = arr("homeAd");
		bonusTypes = arr("bonusTypes");
		bonusCodes = arr("bonusCodes");
		invoice = obj("invoice");
		shipping = obj("shipping");
		share = obj("share");
		im = obj("im");
		shippingTracks = arr("shippingTracks");
		users = arr("users");
		// Ids made later continue after the largest seeded one.
		seed("REC_ID", carts, "REC_ID");
		seed("ORDER_ID", orders, "ORDER_ID");
		seed("GOODS_COMMENT", goodsComments, "COMMENT_ID");
		seed("STATION_COMMENT", stationComments, "COMMENT_ID");
		for (int i = 0; i < users.size(); i++) {
			JSONObject u = users.getJSONObject(i);
			seed("USER_CAR", list(u, "CARS"), "CUID");
			seed("ADDRESS", list(u, "ADDRESSES"), "CUID");
			seed("BONUS", list(u, "BONUSES"), "BONUS_ID");
			// Seeded coupons without a time were got a day before start-up, so they are valid now.
			for (int j = 0; j < list(u, "BONUSES").size(); j++) {
				JSONObject bonus = list(u, "BONUSES").getJSONObject(j);
				if (!bonus.containsKey("GET_TIME")) {
					bonus.put("GET_TIME", now() - 86400);
				}
			}
		}
	}

	/** The data file named by the system property {@code backend.data}, or the default one. */
	public static File defaultFile() {
		return new File(System.getProperty("backend.data", DEFAULT_DATA));
	}

	private JSONObject obj(String key) {
		JSONObject o = data.getJSONObject(key);
		return o == null ? new JSONObject(true) : o;
	}

	private JSONArray arr(String key) {
		JSONArray a = data.getJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			data.put(key, a);
		}
		return a;
	}

	// ---- ids and time

	private void seed(String kind, JSONArray list, String key) {
		for (int i = 0; i < list.size(); i++) {
			int v = list.getJSONObject(i).getIntValue(key);
			Integer cur = sequences.get(kind);
			if (cur == null || v > cur) {
				sequences.put(kind, v);
			}
		}
	}

	/** A new id of a kind (REC_ID, ORDER_ID, USER_CAR, ADDRESS, BONUS, GOODS_COMMENT, ...). */
	public int nextId(String kind) {
		Integer cur = sequences.get(kind);
		int next = (cur == null ? 0 : cur) + 1;
		sequences.put(kind, next);
		return next;
	}

	/** Now, in seconds (the app reads times as seconds). */
	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---- lookups

	/** The first record whose key has the value (compared as text), or null. */
	public static JSONObject find(JSONArray list, String key, Object value) {
		if (list == null || value == null) {
			return null;
		}
		String v = String.valueOf(value);
		for (int i = 0; i < list.size(); i++) {
			JSONObject o = list.getJSONObject(i);
			if (v.equals(o.getString(key))) {
				return o;
			}
		}
		return null;
	}

	/** The records whose key has the value (compared as text). */
	public static List<JSONObject> filter(JSONArray list, String key, Object value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		if (list == null) {
			return out;
		}
		String v = String.valueOf(value);
		for (int i = 0; i < list.size(); i++) {
			JSONObject o = list.getJSONObject(i);
			if (v.equals(o.getString(key))) {
				out.add(o);
			}
		}
		return out;
	}

	/** The array under a key of a record, made if it is absent. */
	public static JSONArray list(JSONObject o, String key) {
		JSONArray a = o.getJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			o.put(key, a);
		}
		return a;
	}

	public static List<JSONObject> all(JSONArray list) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < list.size(); i++) {
			out.add(list.getJSONObject(i));
		}
		return out;
	}

	/** A deep copy, so a reply never shares objects with the state. */
	public static JSONObject copy(JSONObject o) {
		return o == null ? null : JSON.parseObject(JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
	}

	/** A deep copy of a whole list. */
	public static JSONArray copy(JSONArray list) {
		JSONArray out = new JSONArray();
		for (JSONObject o : all(list)) {
			out.add(copy(o));
		}
		return out;
	}

	// ---- users and tokens

	public JSONObject user(String userName) {
		return find(users, "USER_NAME", userName);
	}

	public JSONObject userByMobile(String mobile) {
		return find(users, "MOBILE_PHONE", mobile);
	}

	/** The user of a login name: the user name or the phone number. */
	public JSONObject userByLogin(String login) {
		JSONObject u = user(login);
		return u != null ? u : userByMobile(login);
	}

	public JSONObject userByToken(String token) {
		if (token == null) {
			return null;
		}
		String name = tokens.get(token);
		return name == null ? null : user(name);
	}

	/** Logs a user in: a new token. */
	public String login(JSONObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user.getString("USER_NAME"));
		return token;
	}

	/** The user's car that is the default one (a record of its CARS), or null. */
	public JSONObject defaultCar(JSONObject user) {
		JSONArray cars = list(user, "CARS");
		for (int i = 0; i < cars.size(); i++) {
			if (cars.getJSONObject(i).getIntValue("IS_DEFAULT") == 1) {
				return cars.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The user as the login, registration and password replies carry it (USER_NAME, PASSWORD,
	 * MOBILE_PHONE, ...), with the fields of its default car (CAR_ID 0 when it has none).
	 */
	public JSONObject userReply(JSONObject user) {
		JSONObject r = new JSONObject(true);
		for (String k : new String[] { "USER_NAME", "MOBILE_PHONE", "NICKNAME", "EMAIL", "HEAD_PIC", "RELATED_DISTRICT_CUID",
				"DISTRICT_NAME", "RELATED_ORGANIZATION_CUID", "ORGANIZATION_NAME", "INVITE_CODE", "PAY_POINTS" }) {
			r.put(k, user.get(k));
		}
		// The app keeps PASSWORD; it gets a digest, never the password itself.
		r.put("PASSWORD", digest(user.getString("PASSWORD")));
		JSONObject car = defaultCar(user);
		if (car != null) {
			r.putAll(carFields(car.getString("CAR_ID")));
		} else {
			r.put("CAR_ID", 0);
		}
		return r;
	}

	public static String digest(String s) {
		if (s == null) {
			return null;
		}
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- cars

	public JSONObject car(String carId) {
		return find(cars, "CUID", carId);
	}

	/**
	 * The car fields that the start-up, login and password replies carry: CAR_ID, CAR_NAME,
	 * CAR_IMG, BRAND_NAME, BRAND_LOGO, TYPE_NAME, CYLINDER_COUNT and the maintenance figures.
	 */
	public JSONObject carFields(String carId) {
		JSONObject r = new JSONObject(true);
		JSONObject car = car(carId);
		if (car == null) {
			r.put("CAR_ID", 0);
			return r;
		}
		JSONObject type = find(carTypes, "CUID", car.getString("TYPE_ID"));
		JSONObject brand = find(carBrands, "CUID", car.getString("BRAND_ID"));
		r.put("CAR_ID", car.getString("CUID"));
		r.put("CAR_NAME", car.getString("LABEL_CN"));
		r.put("CAR_IMG", car.getString("IMG"));
		r.put("BRAND_NAME", brand == null ? null : brand.getString("LABEL_CN"));
		r.put("BRAND_LOGO", brand == null ? null : brand.getString("IMG"));
		r.put("TYPE_NAME", type == null ? null : type.getString("LABEL_CN"));
		r.put("CYLINDER_COUNT", car.getIntValue("CYLINDER_COUNT"));
		r.put("FIRST_MAINTENANCE_KM", car.getIntValue("FIRST_MAINTENANCE_KM"));
		r.put("PERIOD_MAINTENANCE_KM", car.getIntValue("PERIOD_MAINTENANCE_KM"));
		r.put("PERIOD_MAINTENANCE_MONTH", car.getIntValue("PERIOD_MAINTENANCE_MONTH"));
		return r;
	}

	/** "Brand Type Model", as the app's CarInfo.getCarName() joins them. */
	public String carName(String carId) {
		JSONObject f = carFields(carId);
		if (f.getString("CAR_NAME") == null) {
			return "其它";
		}
		return f.getString("BRAND_NAME") + " " + f.getString("TYPE_NAME") + " " + f.getString("CAR_NAME");
	}

	/** Whether goods (or a package) fit a car: CARS is "all" or a list of car CUIDs. */
	public static boolean fits(JSONObject item, String carId) {
		Object cars = item.get("CARS");
		if (cars == null || "all".equals(cars)) {
			return true;
		}
		if (carId == null || carId.length() == 0 || "0".equals(carId)) {
			return false;
		}
		if (cars instanceof JSONArray) {
			for (Object o : (JSONArray) cars) {
				if (String.valueOf(o).equals(carId)) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- goods, stations, packages, coupons

	public JSONObject goods(Object id) {
		return find(goods, "CUID", id);
	}

	public JSONObject station(Object id) {
		return find(stations, "SERVICE_ID", id);
	}

	public JSONObject serviceItem(Object id) {
		return find(serviceItems, "SERVICE_ITEM_ID", id);
	}

	public JSONObject pkg(Object id) {
		return find(packages, "GOODS_ID", id);
	}

	public JSONObject bonusType(Object id) {
		return find(bonusTypes, "TYPE_ID", id);
	}

	/** The cost of a service item: the station's own price when it offers it, else the list price. */
	public double serviceCost(JSONObject station, int serviceItemId) {
		if (station != null) {
			JSONObject s = find(station.getJSONArray("SERVICES"), "SERVICE_ITEM_ID", serviceItemId);
			if (s != null) {
				return s.getDoubleValue("SERVICE_ITEM_COST");
			}
		}
		JSONObject item = serviceItem(serviceItemId);
		return item == null ? 0 : item.getDoubleValue("SERVICE_ITEM_COST");
	}

	/** The city record (of {@link #cities}) of a name or CUID, or null. */
	public JSONObject cityOf(String nameOrId) {
		if (nameOrId == null) {
			return null;
		}
		JSONObject c = find(cities, "LABEL_CN", nameOrId);
		return c != null ? c : find(cities, "CUID", nameOrId);
	}

	/** The district record of a CUID, or null. */
	public JSONObject district(Object id) {
		return find(districts, "CUID", id);
	}
}
