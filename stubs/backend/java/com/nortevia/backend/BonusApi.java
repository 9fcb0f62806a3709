/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The user's coupons (优惠券, 红包, 工时券, 保养卡...): the usable ones, the history (used or expired),
 * and activation by serial number. A coupon of a user is a record of its BONUSES: BONUS_ID,
 * TYPE_ID, STATUS (0 usable, 2 used; expired is worked out from the time), GET_TIME, ORDER_ID;
 * its type (bonusTypes) gives the name, class, money and validity.
 */
public class BonusApi {

	public static final int DAY = 86400;

	static void register(Backend b) {
		b.route("/UserAction/auth/findUserBonusList.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONArray out = new JSONArray();
				for (JSONObject bonus : usable(req.store, req.user)) {
					out.add(row(req.store, bonus));
				}
				return Backend.ok(out);
			}
		});
		b.route("/UserAction/auth/findUserBonusHisList.do", new Handler() {
			@Override
			public Object handle(Req req) {
				List<JSONObject> his = new ArrayList<JSONObject>();
				for (JSONObject bonus : Store.all(Store.list(req.user, "BONUSES"))) {
					if (status(req.store, bonus) != 0) {
						his.add(bonus);
					}
				}
				newestFirst(his);
				JSONArray out = new JSONArray();
				for (JSONObject item : req.page(his)) {
					out.add(row(req.store, item));
				}
				return Backend.ok(out);
			}
		});
		b.route("/UserAction/auth/activeBonus.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String sn = req.str("bonusSn");
				if (sn == null) {
					return Backend.fail("请输入优惠券号码");
				}
				JSONObject code = null;
				for (JSONObject c : Store.all(s.bonusCodes)) {
					if (c.getString("SN").equalsIgnoreCase(sn)) {
						code = c;
					}
				}
				if (code == null) {
					return Backend.fail("优惠券号码不存在");
				}
				if (code.getString("USED_BY") != null) {
					return Backend.fail("该优惠券已被激活");
				}
				JSONObject type = s.bonusType(code.getIntValue("TYPE_ID"));
				JSONObject bonus = give(s, req.user, type);
				code.put("USED_BY", req.userName());
				code.put("USED_TIME", Store.now());
				return Backend.ok(row(s, bonus), "激活成功");
			}
		});
	}

	/** Gives the user a coupon of a type; the new record, or null without a type. */
	static JSONObject give(Store s, JSONObject user, JSONObject type) {
		if (type == null) {
			return null;
		}
		JSONObject bonus = new JSONObject(true);
		bonus.put("BONUS_ID", s.nextId("BONUS"));
		bonus.put("TYPE_ID", type.getIntValue("TYPE_ID"));
		bonus.put("STATUS", 0);
		bonus.put("GET_TIME", Store.now());
		if (type.getIntValue("USE_TYPE") == 1) {
			bonus.put("BALANCE", type.getDoubleValue("MONEY"));
		}
		Store.list(user, "BONUSES").add(bonus);
		return bonus;
	}

	/** 0 usable, 1 expired, 2 used. */
	static int status(Store s, JSONObject bonus) {
		if (bonus.getIntValue("STATUS") == 2) {
			return 2;
		}
		return Store.now() > endTime(s, bonus) ? 1 : 0;
	}

	static long endTime(Store s, JSONObject bonus) {
		JSONObject type = s.bonusType(bonus.getIntValue("TYPE_ID"));
		int days = type == null ? 0 : type.getIntValue("VALID_DAYS");
		return bonus.getLongValue("GET_TIME") + (long) days * DAY;
	}

	/** The user's usable coupons, the soonest to expire first. */
	static List<JSONObject> usable(final Store s, JSONObject user) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject bonus : Store.all(Store.list(user, "BONUSES"))) {
			if (status(s, bonus) == 0) {
				out.add(bonus);
			}
		}
		Collections.sort(out, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(endTime(s, a), endTime(s, b));
			}
		});
		return out;
	}

	static void newestFirst(List<JSONObject> list) {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.getLongValue("GET_TIME"), a.getLongValue("GET_TIME"));
			}
		});
	}

	/** A coupon as the lists read it (times in seconds). */
	static JSONObject row(Store s, JSONObject bonus) {
		JSONObject type = s.bonusType(bonus.getIntValue("TYPE_ID"));
		JSONObject r = new JSONObject(true);
		r.put("BONUS_ID", bonus.getIntValue("BONUS_ID"));
		r.put("TYPE_ID", bonus.getIntValue("TYPE_ID"));
		r.put("TYPE_NAME", type.getString("TYPE_NAME"));
		r.put("TYPE_CLASS", type.getIntValue("TYPE_CLASS"));
		r.put("TYPECLASSNAME", className(type.getIntValue("TYPE_CLASS")));
		r.put("MONEY", type.getIntValue("USE_TYPE") == 1 ? bonus.getDoubleValue("BALANCE") : type.getDoubleValue("MONEY"));
		r.put("MIN_GOODS_AMOUNT", type.getDoubleValue("MIN_GOODS_AMOUNT"));
		r.put("USE_TYPE", type.getIntValue("USE_TYPE"));
		r.put("USE_START_TIME", bonus.getLongValue("GET_TIME"));
		r.put("USE_END_TIME", endTime(s, bonus));
		r.put("NOTE", type.getString("NOTE"));
		r.put("USE_SERVICE_ID", Store.list(type, "USE_SERVICE_ID"));
		r.put("PATH", type.getString("PATH"));
		r.put("PARAMS", type.getString("PARAMS"));
		r.put("STATUS", status(s, bonus));
		if (bonus.get("ORDER_ID") != null) {
			r.put("ORDER_ID", bonus.getIntValue("ORDER_ID"));
		}
		return r;
	}

	static String className(int typeClass) {
		switch (typeClass) {
		case 0:
			return "优惠券";
		case 1:
			return "红包";
		case 2:
			return "工时券";
		case 3:
			return "保养卡";
		case 4:
			return "定额券";
		case 99:
			return "支付测试";
		default:
			return "";
		}
	}

	static String money(double v) {
		return new DecimalFormat("0.##").format(v);
	}
}
