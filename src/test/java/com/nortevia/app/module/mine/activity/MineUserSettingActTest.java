/*
 * Walks the settings screens of the 我的 tab. open() clicks a row, checks which activity was started
 * and builds it from the intent, so each test chains MineUserSettingAct, MineSettingAct and the
 * password or phone screens. SMS codes are read back with Backend.smsCode once the backend has
 * one, typed into the screen and submitted. Results are checked in the backend's user record and
 * in MainApp. toast() waits for replies that come back asynchronously, while direct assertions
 * cover the checks a screen makes at the click.
 */
package com.nortevia.app.module.mine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.backend.Backend;

/** The settings of the 我的 tab: feedback, about, cache, logout, and from 个人信息 the password and phone changes. */
public class MineUserSettingActTest extends AppTestCase {

	/** The seeded user logged in as LoginAct stores it (with the phone number). */
	private static UserInfo login() {
		// USER doubles as the phone number, so the old number's code is looked up under USER.
		UserInfo user = loginAsTestUser();
		user.setMobilephone(USER);
		MainApp.setUserInfo(user);
		return user;
	}

	/**
	 * Only the started intent is recorded, so the next activity is built and set up by hand to
	 * carry on.
	 */
	private static <T extends Activity> T open(Activity from, int row, Class<T> cls) {
		from.findViewById(row).performClick();
		Intent next = nextStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/**
	 * Waits until the latest toast has that text, since it appears only when the request returns.
	 */
	private static void toast(String text) {
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Feedback with no text is refused at once. With text it is stored as the first feedback under
	 * the user's name and the screen finishes. The about page's version text starts with "V ".
	 */
	@Test
	public void feedbackIsSentAndAboutShowsTheVersion() {
		login();
		MineUserSettingAct settings = start(MineUserSettingAct.class, null);
		MineSettingAct feed = open(settings, R.id.feedback, MineSettingAct.class);
		assertFalse(feed.findViewById(R.id.contact_view).isShown());
		feed.findViewById(R.id.sumbit).performClick();
		assertEquals("请完善内容...", ShadowToast.getTextOfLatestToast());
		type(feed, R.id.feed_content, "希望增加夜间洗车");
		feed.findViewById(R.id.sumbit).performClick();
		toast("提交成功");
		assertTrue(feed.isFinishing());
		JSONObject sent = Backend.store().feedbacks.getJSONObject(0);
		assertEquals("希望增加夜间洗车", sent.getString("CONTENT"));
		assertEquals(USER, sent.getString("USER_NAME"));

		MineSettingAct about = open(settings, R.id.about, MineSettingAct.class);
		assertTrue(((TextView) about.findViewById(R.id.versionView)).getText().toString().startsWith("V "));
	}

	/**
	 * Cleaning the cache keeps the logged-in user and the visited flag. Logout clears the user at
	 * once and returns to HomeAct, but the token leaves the backend's token map only later, hence
	 * the wait under the store's lock.
	 */
	@Test
	public void theCacheIsCleanedKeepingTheUserAndLogoutForgetsIt() {
		login();
		MineUserSettingAct settings = start(MineUserSettingAct.class, null);
		settings.findViewById(R.id.cleanchace).performClick();
		toast("缓存清理完毕！");
		assertEquals(USER, MainApp.getUserInfo().getUserName());
		assertFalse(MainApp.isFirstVisit());

		// Read before logout so the backend check has the old token.
		String token = MainApp.getSecretInfo().getToken();
		settings.findViewById(R.id.loginout).performClick();
		assertNull(MainApp.getUserInfo());
		assertEquals(HomeAct.class.getName(), nextStarted(settings).getComponent().getClassName());
		waitFor("the logout on the backend", () -> {
			synchronized (Backend.store()) {
				return !Backend.store().tokens.containsKey(token);
			}
		});
	}

	/**
	 * The SMS code step leads to the new password form. Two differing passwords are refused with a
	 * toast; matching ones are stored as the user's PASSWORD and finish the screen.
	 */
	@Test
	public void thePasswordIsChangedWithAnSmsCode() {
		login();
		MineSettingAct info = open(start(MineUserSettingAct.class, null), R.id.infomation, MineSettingAct.class);
		MineAlterPsw psw = open(info, R.id.passwordlayout, MineAlterPsw.class);
		psw.findViewById(R.id.getsms).performClick();
		waitFor("the code", () -> Backend.smsCode(USER) != null);
		type(psw, R.id.capchenumber, Backend.smsCode(USER));
		psw.findViewById(R.id.nextstep).performClick();
		waitFor("the new password form", () -> psw.findViewById(R.id.setpassword_layout).isShown());
		type(psw, R.id.password_once, "abc12345");
		type(psw, R.id.password_twice, "abc1234");
		psw.findViewById(R.id.sumbitpassword).performClick();
		assertEquals("密码不一致...", ShadowToast.getTextOfLatestToast());
		type(psw, R.id.password_twice, "abc12345");
		psw.findViewById(R.id.sumbitpassword).performClick();
		toast("修改成功");
		assertEquals("abc12345", Backend.store().user(USER).getString("PASSWORD"));
		assertTrue(psw.isFinishing());
	}

	/**
	 * The old number's code unlocks step two. A 7-digit number is refused as malformed, and an
	 * 11-digit one gets its own code. After binding, the backend and MainApp hold the new number
	 * and the screen finishes with result MINESETTINGPHONE.
	 */
	@Test
	public void thePhoneIsChangedAfterBothCodes() {
		login();
		MineSettingAct info = open(start(MineUserSettingAct.class, null), R.id.infomation, MineSettingAct.class);
		MineChangePhoneAct change = open(info, R.id.mobilelayout, MineChangePhoneAct.class);
		change.findViewById(R.id.btn_getsms).performClick();
		waitFor("the old number's code", () -> Backend.smsCode(USER) != null);
		type(change, R.id.smscode_first, Backend.smsCode(USER));
		change.findViewById(R.id.vail_smscode_frist).performClick();
		waitFor("step two", () -> change.findViewById(R.id.second_tab).isShown());
		type(change, R.id.phone_num_new, "1360000");
		change.findViewById(R.id.get_smscode_new_num).performClick();
		assertEquals("你输入的手机号码格式有误！", ShadowToast.getTextOfLatestToast());
		type(change, R.id.phone_num_new, "13600136000");
		change.findViewById(R.id.get_smscode_new_num).performClick();
		waitFor("the new number's code", () -> Backend.smsCode("13600136000") != null);
		type(change, R.id.sms_code_second, Backend.smsCode("13600136000"));
		change.findViewById(R.id.bind_phone_num).performClick();
		waitFor("the change", change::isFinishing);
		assertEquals("13600136000", Backend.store().user(USER).getString("MOBILE_PHONE"));
		assertEquals(MineSettingAct.MINESETTINGPHONE, shadowOf(change).getResultCode());
		assertEquals("13600136000", MainApp.getUserInfo().getMobilephone());
	}

	/**
	 * With the phone cleared in both places, the password screen shows its no-number layout, and
	 * the phone row asks first in a dialog. The dialog's positive button opens the bind screen,
	 * which sends a code to the new number and binds it.
	 */
	@Test
	public void aFirstPhoneIsBoundAndKept() throws Exception {
		login();
		synchronized (Backend.store()) {
			Backend.store().user(USER).put("MOBILE_PHONE", "");
		}
		UserInfo user = MainApp.getUserInfo();
		user.setMobilephone(null);
		MainApp.setUserInfo(user);
		MineSettingAct info = open(start(MineUserSettingAct.class, null), R.id.infomation, MineSettingAct.class);
		MineAlterPsw psw = open(info, R.id.passwordlayout, MineAlterPsw.class); // without a number it asks for one
		assertTrue(psw.findViewById(R.id.phoneempty_layout).isShown());
		info.findViewById(R.id.mobilelayout).performClick();
		waitFor("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted(info);
		MineChangePhoneAct bind = Robolectric.buildActivity(MineChangePhoneAct.class, next).setup().get();
		type(bind, R.id.phone, "13600136000");
		bind.findViewById(R.id.getsmscode).performClick();
		waitFor("the code", () -> Backend.smsCode("13600136000") != null);
		type(bind, R.id.smscode, Backend.smsCode("13600136000"));
		bind.findViewById(R.id.bind).performClick();
		waitFor("the binding", bind::isFinishing);
		assertEquals("13600136000", Backend.store().user(USER).getString("MOBILE_PHONE"));
		// the stored user (as the app reads it after a restart) has the number too
		Field f = MainApp.class.getDeclaredField("userInfo");
		f.setAccessible(true);
		f.set(null, null);
		assertEquals("13600136000", MainApp.getUserInfo().getMobilephone());
	}
}
