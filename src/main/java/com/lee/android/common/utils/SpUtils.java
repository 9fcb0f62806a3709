package com.lee.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

/**
 * 本地存储工具：the values of the app kept in one SharedPreferences file.
 */
public class SpUtils {

	/**
	 * The file that every value here goes to, and that clearAll empties.
	 */
	public static final String SP_NAME = "sharestore";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the key was never stored or was stored as null.
	 */
	public static String getString(Context context, String key) {
		return getSp(context).getString(key, null);
	}

	/**
	 * A null value removes the key, so getString gives null again.
	 */
	public static void putString(Context context, String key, String value) {
		getSp(context).edit().putString(key, value).commit();
	}

	/**
	 * false when the key is absent.
	 */
	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * 0 when the key is absent.
	 */
	public static long getLong(Context context, String key) {
		return getSp(context).getLong(key, 0L);
	}

	public static void putLong(Context context, String key, long value) {
		getSp(context).edit().putLong(key, value).commit();
	}

	/**
	 * The stored JSON text parsed again: a JSONArray for an array, a JSONObject for an object, and
	 * null when the key is absent.
	 */
	public static Object getJson(Context context, String key) {
		String text = getString(context, key);
		if (text == null) {
			return null;
		}
		return JSON.parse(text);
	}

	/**
	 * Stores the JSON text of json; a null json removes the key.
	 */
	public static void putJson(Context context, String key, JSON json) {
		putString(context, key, json == null ? null : json.toJSONString());
	}

	/**
	 * Removes every value of this file.
	 */
	public static void clearAll(Context context) {
		getSp(context).edit().clear().commit();
	}

}
