/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The account: login (/json/login.do) and logout, registration and its SMS/voice codes, password
 * reset and change, phone change, nickname and head picture, the user's cars (picked on the client
 * without a login), addresses, feedback, sharing and invitations, and the chat login
 * (/IMAction/getToken.do).
 */
public class UserApi {

	static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	static void register(Backend b) {
		// ---- login
		b.route("/json/login.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String name = req.str("username");
				String password = req.params.get("password");
				if (name == null || password == null || password.length() == 0) {
					return Backend.fail("用户名和密码不能为空");
				}
				JSONObject u = req.store.userByLogin(name);
				if (u == null || !passwordMatches(u, password, req.str("isEncrypt"))) {
					return Backend.fail("用户名或密码错误");
				}
				return loggedIn(req, u, Backend.ok(null, "登录成功"));
			}
		});
		b.route("/json/loginout.do", new Handler() {
			@Override
			public Object handle(Req req) {
				if (req.token() != null) {
					req.store.tokens.remove(req.token());
				}
				return Backend.ok(null, "已退出登录");
			}
		});

		// ---- registration
		Handler registerCode = new Handler() {
			@Override
			public Object handle(Req req) {
				String mobile = req.str("mobile");
				if (mobile == null || !MOBILE.matcher(mobile).matches()) {
					return Backend.fail("手机号码格式错误");
				}
				if (req.store.userByLogin(mobile) != null) {
					return Backend.fail("该手机号码已注册，请直接登录");
				}
				String invite = req.str("inviteCode");
				if (invite != null && Store.find(req.store.users, "INVITE_CODE", invite) == null) {
					return Backend.fail("邀请码不存在");
				}
				boolean voice = req.path.endsWith("registerVoiceCode.do");
				Backend.sms().send(mobile, "REGISTER", voice ? "voice" : "sms");
				return Backend.ok(null, voice ? "验证码将以电话通知您，请注意接听" : "验证码已发送，请注意查收");
			}
		};
		b.route("/UserAction/registerSmsCode.do", registerCode);
		b.route("/UserAction/registerVoiceCode.do", registerCode);
		b.route("/UserAction/registerNew.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				String mobile = req.str("username");
				String password = req.params.get("password");
				if (mobile == null || !MOBILE.matcher(mobile).matches()) {
					return Backend.fail("手机号码格式错误");
				}
				if (password == null || password.length() < 6) {
					return Backend.fail("密码不能少于6位");
				}
				if (s.userByLogin(mobile) != null) {
					return Backend.fail("该手机号码已注册，请直接登录");
				}
				String invite = req.str("inviteCode");
				JSONObject inviter = invite == null ? null : Store.find(s.users, "INVITE_CODE", invite);
				if (invite != null && inviter == null) {
					return Backend.fail("邀请码不存在");
				}
				if (!Backend.sms().use(mobile, "REGISTER", req.str("smscode", ""))) {
					return Backend.fail("验证码错误或已过期");
				}
				JSONObject u = new JSONObject(true);
				u.put("USER_NAME", mobile);
				u.put("PASSWORD", password);
				u.put("MOBILE_PHONE", mobile);
				u.put("NICKNAME", "");
				u.put("EMAIL", "");
				u.put("HEAD_PIC", "");
				u.put("RELATED_DISTRICT_CUID", s.city.getString("CITY_ID"));
				u.put("DISTRICT_NAME", s.city.getString("CITYNAME"));
				u.put("RELATED_ORGANIZATION_CUID", "");
				u.put("ORGANIZATION_NAME", "");
				u.put("INVITE_CODE", newInviteCode(s));
				u.put("INVITED_BY", inviter == null ? "" : inviter.getString("USER_NAME"));
				u.put("PAY_POINTS", 0);
				u.put("REG_TIME", Store.now());
				u.put("CARS", new JSONArray());
				u.put("ADDRESSES", new JSONArray());
				u.put("BONUSES", new JSONArray());
				s.users.add(u);
				JSONObject extra = new JSONObject(true);
				if (inviter != null) {
					// An invited user gets the registration red packet, the inviter the invitation one.
					JSONObject type = s.bonusType(s.data.getIntValue("registerBonus"));
					BonusApi.give(s, u, type);
					BonusApi.give(s, inviter, s.bonusType(s.data.getIntValue("inviteBonus")));
					if (type != null) {
						extra.put("INVITEBONUS", "success");
						extra.put("BONUS_TITLE", "恭喜您获得" + type.getString("TYPE_NAME"));
						extra.put("BONUS_NUM_TEXT", "1张");
						extra.put("BONUS_AMOUNT_TEXT", "￥" + BonusApi.money(type.getDoubleValue("MONEY")));
						extra.put("BONUS_TYPE", BonusApi.className(type.getIntValue("TYPE_CLASS")));
						extra.put("BONUS_CONTEXT", type.getString("NOTE"));
					}
				}
				JSONObject reply = loggedIn(req, u, Backend.ok(null, "注册成功"));
				reply.getJSONObject("result").putAll(extra);
				return reply;
			}
		});

		// ---- password: forgotten (ForgetPswAct) or changed (MineAlterPsw); both end in updatePassword.do
		b.route("/UserAction/forgotPasswordSmsCode.do", passwordCode("FORGOT"));
		b.route("/UserAction/updatePasswordSmsCode.do", passwordCode("ALTER"));
		b.route("/UserAction/validSmsCode.do", passwordCheck("FORGOT", "smsCode"));
		b.route("/UserAction/updatePasswordValidateSmsCode.do", passwordCheck("ALTER", "smscode"));
		b.route("/UserAction/updatePassword.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String mobile = req.str("mobile");
				String password = req.params.get("password");
				JSONObject u = mobile == null ? null : req.store.userByLogin(mobile);
				if (u == null) {
					return Backend.fail("该手机号码未注册");
				}
				if (password == null || password.length() < 6) {
					return Backend.fail("密码不能少于6位");
				}
				Sms sms = Backend.sms();
				if (!sms.takeVerified(mobile, "FORGOT") && !sms.takeVerified(mobile, "ALTER")) {
					return Backend.fail("请先验证短信验证码");
				}
				u.put("PASSWORD", password);
				// Every earlier login of the user ends; the reply logs it in again.
				for (java.util.Map.Entry<String, String> t : req.store.tokens.entrySet()) {
					if (t.getValue().equals(u.getString("USER_NAME"))) {
						req.store.endedTokens.add(t.getKey());
					}
				}
				req.store.tokens.values().removeIf(n -> n.equals(u.getString("USER_NAME")));
				return loggedIn(req, u, Backend.ok(null, "修改成功"));
			}
		});

		// ---- phone change (MineChangePhoneAct): check the old number, then bind the new one
		b.route("/UserAction/changePhoneSms.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String mobile = req.str("mobile");
				JSONObject u = mobile == null ? null : req.store.userByMobile(mobile);
				if (u == null || (req.user != null && req.user != u)) {
					return Backend.fail("手机号码与当前账号不符");
				}
				Backend.sms().send(mobile, "CHANGE_OLD", "sms");
				return Backend.ok(null, "短信已发送，请注意查收");
			}
		});
		b.route("/UserAction/checkCode.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String mobile = req.str("mobile");
				if (mobile == null || !Backend.sms().verify(mobile, "CHANGE_OLD", req.str("smsCode", ""))) {
					return Backend.fail("验证码错误或已过期");
				}
				return Backend.ok(null);
			}
		});
		b.route("/UserAction/sendNewPhoneSms.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String mobile = req.str("mobile");
				if (mobile == null || !MOBILE.matcher(mobile).matches()) {
					return Backend.fail("手机号码格式错误");
				}
				if (req.store.userByLogin(mobile) != null) {
					return Backend.fail("该手机号码已被其他账号绑定");
				}
				Backend.sms().send(mobile, "CHANGE_NEW", "sms");
				return Backend.ok(null, "短信已发送，请注意查收");
			}
		});
		b.route("/UserAction/auth/assignPhone.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject u = req.user;
				String mobile = req.str("mobile");
				String old = u.getString("MOBILE_PHONE");
				if (mobile == null || !MOBILE.matcher(mobile).matches()) {
					return Backend.fail("手机号码格式错误");
				}
				if (req.store.userByLogin(mobile) != null && req.store.userByLogin(mobile) != u) {
					return Backend.fail("该手机号码已被其他账号绑定");
				}
				Sms sms = Backend.sms();
				// Changing a bound number needs the old number's check first; binding a first one does not.
				if (old != null && old.length() > 0 && !sms.isVerified(old, "CHANGE_OLD")) {
					return Backend.fail("请先验证原手机号码");
				}
				if (!sms.use(mobile, "CHANGE_NEW", req.str("smsCode", ""))) {
					return Backend.fail("验证码错误或已过期");
				}
				if (old != null) {
					sms.takeVerified(old, "CHANGE_OLD");
				}
				u.put("MOBILE_PHONE", mobile);
				return Backend.ok(req.store.userReply(u), "修改手机号码成功");
			}
		});

		// ---- profile
		b.route("/UserAction/auth/changeNickname.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String nick = req.str("nickname");
				if (nick == null) {
					return Backend.fail("昵称不能为空");
				}
				if (nick.length() > 24) {
					return Backend.fail("昵称过长");
				}
				req.user.put("NICKNAME", nick);
				return Backend.ok(req.store.userReply(req.user), "修改成功");
			}
		});
		b.route("/UserAction/auth/changeHeadPic.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Req.Upload up = null;
				for (Req.Upload u : req.files.values()) {
					up = u;
				}
				if (up == null || up.data.length == 0) {
					return Backend.fail("请选择头像图片");
				}
				String path = "/head/" + req.userName() + "_" + req.store.nextId("HEAD_PIC") + ".jpg";
				req.store.uploads.put(path, up.data);
				req.user.put("HEAD_PIC", path);
				return Backend.ok(req.store.userReply(req.user), "头像上传成功");
			}
		});

		// ---- the user's cars (without a login: the one car picked on this client)
		b.route("/UserAction/saveUserCar.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject userCar = req.json("userCar");
				String carId = userCar == null ? null : userCar.getString("CAR_ID");
				if (carId == null || req.store.car(carId) == null) {
					return Backend.fail("车型不存在");
				}
				if (req.user != null) {
					addCar(req.store, req.user, carId);
				} else if (req.clientId() != null) {
					req.store.clientCars.put(req.clientId(), carId);
				} else {
					return Backend.fail("缺少客户端标识");
				}
				return Backend.ok(req.store.carFields(carId), "保存成功");
			}
		});
		b.route("/UserAction/queryUserCar.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONArray out = new JSONArray();
				if (req.user != null) {
					for (JSONObject c : Store.all(Store.list(req.user, "CARS"))) {
						out.add(userCarRow(s, c.getIntValue("CUID"), c.getString("CAR_ID"), c.getIntValue("IS_DEFAULT")));
					}
				} else {
					String carId = req.clientId() == null ? null : s.clientCars.get(req.clientId());
					if (carId != null) {
						out.add(userCarRow(s, 0, carId, 1));
					}
				}
				return Backend.ok(out);
			}
		});
		b.route("/UserAction/defaultUserCar.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String carId = req.str("cuid");
				if (req.user == null) {
					String mine = req.clientId() == null ? null : req.store.clientCars.get(req.clientId());
					return carId != null && carId.equals(mine) ? Backend.ok(null) : Backend.fail("车型不存在");
				}
				JSONArray cars = Store.list(req.user, "CARS");
				if (Store.find(cars, "CAR_ID", carId) == null) {
					return Backend.fail("您还没有添加该车型");
				}
				for (JSONObject c : Store.all(cars)) {
					c.put("IS_DEFAULT", carId.equals(c.getString("CAR_ID")) ? 1 : 0);
				}
				return Backend.ok(req.store.carFields(carId), "设置成功");
			}
		});
		b.route("/UserAction/delUserCar.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String cuid = req.str("cuid");
				if (req.user == null) {
					if ("0".equals(cuid) && req.clientId() != null && req.store.clientCars.remove(req.clientId()) != null) {
						return Backend.ok(null);
					}
					return Backend.fail("车型不存在");
				}
				JSONArray cars = Store.list(req.user, "CARS");
				JSONObject c = Store.find(cars, "CUID", cuid);
				if (c == null) {
					return Backend.fail("车型不存在");
				}
				cars.remove(c);
				// The user keeps a default car while it has any.
				if (c.getIntValue("IS_DEFAULT") == 1 && !cars.isEmpty()) {
					cars.getJSONObject(0).put("IS_DEFAULT", 1);
				}
				return Backend.ok(null, "删除成功");
			}
		});

		// ---- addresses
		b.route("/UserAction/auth/queryUserAddress.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONArray out = new JSONArray();
				for (JSONObject a : Store.all(Store.list(req.user, "ADDRESSES"))) {
					out.add(addressRow(req.store, a));
				}
				return Backend.ok(out);
			}
		});
		b.route("/UserAction/auth/saveUserAddress.do", new Handler() {
			@Override
			public Object handle(Req req) {
				Store s = req.store;
				JSONObject in = req.json("userAddress");
				if (in == null) {
					return Backend.fail("缺少参数：userAddress");
				}
				JSONObject district = s.district(in.getString("DISTRICT"));
				if (district == null) {
					return Backend.fail("请选择所在地区");
				}
				String consignee = trim(in.getString("CONSIGNEE"));
				String mobile = trim(in.getString("MOBILE"));
				String address = trim(in.getString("ADDRESS"));
				String zip = trim(in.getString("ZIPCODE"));
				if (consignee.length() == 0) {
					return Backend.fail("请输入收货人");
				}
				if (!MOBILE.matcher(mobile).matches()) {
					return Backend.fail("请输入正确的手机号码");
				}
				if (address.length() == 0) {
					return Backend.fail("请输入详细地址");
				}
				if (zip.length() > 0 && !zip.matches("\\d{6}")) {
					return Backend.fail("请输入6位邮政编码");
				}
				JSONArray list = Store.list(req.user, "ADDRESSES");
				String cuid = in.getString("CUID");
				JSONObject a = cuid == null || cuid.length() == 0 ? null : Store.find(list, "CUID", cuid);
				if (cuid != null && cuid.length() > 0 && a == null) {
					return Backend.fail("收货地址不存在");
				}
				if (a == null) {
					a = new JSONObject(true);
					a.put("CUID", s.nextId("ADDRESS"));
					list.add(a);
				}
				a.put("CONSIGNEE", consignee);
				a.put("MOBILE", mobile);
				a.put("PROVINCE", district.getString("PROVINCE"));
				a.put("CITY", district.getString("CITY"));
				a.put("DISTRICT", district.getString("CUID"));
				a.put("ADDRESS", address);
				a.put("ZIPCODE", zip);
				a.put("SIGN_BUILDING", trim(in.getString("SIGN_BUILDING")));
				a.put("BEST_TIME", trim(in.getString("BEST_TIME")));
				return Backend.ok(addressRow(s, a), "保存成功");
			}
		});
		b.route("/UserAction/auth/delUserAddress.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONArray list = Store.list(req.user, "ADDRESSES");
				JSONObject a = Store.find(list, "CUID", req.str("cuid"));
				if (a == null) {
					return Backend.fail("收货地址不存在");
				}
				list.remove(a);
				return Backend.ok(null, "删除成功");
			}
		});

		// ---- feedback, sharing, invitations, chat
		b.route("/UserAction/feedbackPost.do", new Handler() {
			@Override
			public Object handle(Req req) {
				String content = req.str("feedbackContent");
				if (content == null) {
					return Backend.fail("反馈内容不能为空");
				}
				if (req.user == null && req.str("phone") == null && req.str("email") == null) {
					return Backend.fail("请留下您的手机号码或邮箱");
				}
				JSONObject f = new JSONObject(true);
				f.put("ID", req.store.feedbacks.size() + 1);
				f.put("CONTENT", content);
				f.put("USER_NAME", req.user != null ? req.userName() : req.str("userName"));
				f.put("PHONE", req.str("phone"));
				f.put("EMAIL", req.str("email"));
				f.put("TIME", Store.now());
				req.store.feedbacks.add(f);
				return Backend.ok(null, "提交成功");
			}
		});
		b.route("/UserAction/getUserShareContent.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject u = req.user != null ? req.user : req.store.user(req.str("userName"));
				if (u == null) {
					return Backend.nologin();
				}
				JSONObject share = req.store.share;
				String code = u.getString("INVITE_CODE");
				JSONObject r = new JSONObject(true);
				r.put("INVITE_CODE", code);
				r.put("CONFLUENCE", share.getString("CONFLUENCE").replace("{INVITE_CODE}", code));
				r.put("WEBPAGEURL", Backend.base(req) + Backend.APP_CONTEXT + share.getString("WEBPAGE") + "?inviteCode=" + code);
				r.put("TITLE", share.getString("TITLE"));
				r.put("DESCRIPTION", share.getString("DESCRIPTION"));
				r.put("HISTORY", invited(req.store, u));
				return Backend.ok(r);
			}
		});
		b.route("/UserAction/getInviteUsers.do", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject u = req.user != null ? req.user : req.store.user(req.str("userName"));
				if (u == null) {
					return Backend.nologin();
				}
				JSONArray h = invited(req.store, u);
				JSONObject r = Backend.ok(h);
				r.put("history", h);
				return r;
			}
		});
		b.route("/IMAction/getToken.do", new Handler() {
			@Override
			public Object handle(Req req) {
				// The chat is open only while the data names a customer-service account.
				if (req.store.im.getString("customerService") == null || req.store.im.getString("customerService").length() == 0) {
					return Backend.fail("客服暂未上线，请稍后再试");
				}
				JSONObject r = Store.copy(req.store.im);
				if (req.user != null) {
					r.put("userId", req.userName());
					String nick = req.user.getString("NICKNAME");
					r.put("userName", nick == null || nick.length() == 0 ? req.userName() : nick);
				} else {
					String client = req.clientId() == null ? req.str("imei", "guest") : req.clientId();
					r.put("userId", "guest_" + client);
					r.put("userName", "游客");
				}
				return Backend.ok(r);
			}
		});
	}

	// ---- helpers

	static boolean passwordMatches(JSONObject u, String password, String isEncrypt) {
		String real = u.getString("PASSWORD");
		if ("true".equalsIgnoreCase(isEncrypt)) {
			return Store.digest(real).equalsIgnoreCase(password);
		}
		return real.equals(password);
	}

	/**
	 * Logs the user in: the reply gets the user (with its default car) as result and the token.
	 * The cart of the client moves to the user, and a car picked on the client becomes the
	 * user's when it has none.
	 */
	static JSONObject loggedIn(Req req, JSONObject u, JSONObject reply) {
		Store s = req.store;
		String client = req.clientId();
		if (client != null) {
			String carId = s.clientCars.get(client);
			if (carId != null && Store.list(u, "CARS").isEmpty()) {
				addCar(s, u, carId);
			}
			CartApi.moveToUser(s, client, u);
		}
		reply.put("result", s.userReply(u));
		reply.put("token", s.login(u));
		return reply;
	}

	/** Adds a car to the user's cars (once) and makes it the default one. */
	static void addCar(Store s, JSONObject u, String carId) {
		JSONArray cars = Store.list(u, "CARS");
		JSONObject c = Store.find(cars, "CAR_ID", carId);
		if (c == null) {
			c = new JSONObject(true);
			c.put("CUID", s.nextId("USER_CAR"));
			c.put("CAR_ID", carId);
			cars.add(c);
		}
		for (JSONObject o : Store.all(cars)) {
			o.put("IS_DEFAULT", o == c ? 1 : 0);
		}
	}

	static JSONObject userCarRow(Store s, int cuid, String carId, int isDefault) {
		JSONObject f = s.carFields(carId);
		JSONObject r = new JSONObject(true);
		r.put("CUID", cuid);
		r.put("CAR_ID", carId);
		r.put("BRAND_NAME", f.get("BRAND_NAME"));
		r.put("BRAND_LOGO", f.get("BRAND_LOGO"));
		r.put("TYPE_NAME", f.get("TYPE_NAME"));
		r.put("CAR_NAME", f.get("CAR_NAME"));
		r.put("IMG", f.get("CAR_IMG"));
		r.put("CYLINDER_COUNT", f.get("CYLINDER_COUNT"));
		r.put("FIRST_MAINTENANCE_KM", f.get("FIRST_MAINTENANCE_KM"));
		r.put("PERIOD_MAINTENANCE_KM", f.get("PERIOD_MAINTENANCE_KM"));
		r.put("PERIOD_MAINTENANCE_MONTH", f.get("PERIOD_MAINTENANCE_MONTH"));
		r.put("IS_DEFAULT", isDefault);
		return r;
	}

	/** An address with the names of its province, city and district. */
	static JSONObject addressRow(Store s, JSONObject a) {
		JSONObject r = Store.copy(a);
		JSONObject d = s.district(a.getString("DISTRICT"));
		r.put("DISTRICT_NAME", d == null ? "" : d.getString("LABEL_CN"));
		r.put("CITY_NAME", d == null ? "" : d.getString("CITY_NAME"));
		r.put("PROVINCE_NAME", d == null ? "" : d.getString("PROVINCE_NAME"));
		return r;
	}

	/** The users whom u invited: USER_NAME, MOBILE_PHONE (masked), REG_TIME. */
	static JSONArray invited(Store s, JSONObject u) {
		JSONArray out = new JSONArray();
		for (JSONObject o : Store.filter(s.users, "INVITED_BY", u.getString("USER_NAME"))) {
			JSONObject r = new JSONObject(true);
			String m = o.getString("MOBILE_PHONE");
			String masked = m != null && m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : m;
			r.put("USER_NAME", o.getString("NICKNAME") == null || o.getString("NICKNAME").length() == 0 ? masked : o.getString("NICKNAME"));
			r.put("MOBILE_PHONE", masked);
			r.put("REG_TIME", o.getLongValue("REG_TIME"));
			out.add(r);
		}
		return out;
	}

	static String newInviteCode(Store s) {
		int n = 8000 + s.users.size();
		while (Store.find(s.users, "INVITE_CODE", "NV" + n) != null) {
			n++;
		}
		return "NV" + n;
	}

	static Handler passwordCode(final String purpose) {
		return new Handler() {
			@Override
			public Object handle(Req req) {
				String mobile = req.str("mobile");
				if (mobile == null || !MOBILE.matcher(mobile).matches()) {
					return Backend.fail("手机号码不合法");
				}
				if (req.store.userByLogin(mobile) == null) {
					return Backend.fail("该手机号码未注册");
				}
				Backend.sms().send(mobile, purpose, "sms");
				return Backend.ok(null, "短信已发送，请注意查收");
			}
		};
	}

	static Handler passwordCheck(final String purpose, final String codeParam) {
		return new Handler() {
			@Override
			public Object handle(Req req) {
				String mobile = req.str("mobile");
				if (mobile == null || !Backend.sms().verify(mobile, purpose, req.str(codeParam, ""))) {
					return Backend.fail("验证码错误或已过期");
				}
				return Backend.ok(null, "验证成功");
			}
		};
	}

	static String trim(String s) {
		return s == null ? "" : s.trim();
	}
}
