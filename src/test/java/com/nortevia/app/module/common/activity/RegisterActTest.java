/*
 * Walks the registration screen reached from the login screen: a phone number, a code sent by SMS
 * or by voice call, a password, an optional invite code and the agreement box. An invited
 * registration ends in a coupon popup whose button opens the bonus list; without an invite,
 * registration goes on to the activity named by the login screen's toActName and shows no popup.
 * The last test runs the checks made before a code is sent and expects none to be sent. The
 * backend's SMS record gives the codes and its store shows the new user, the inviter and the
 * bonuses.
 */
package com.nortevia.app.module.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.app.module.mine.activity.MineBonusAct;
import com.nortevia.app.module.mine.activity.MineOrderAct;
import com.nortevia.backend.Backend;
import com.nortevia.backend.Sms;

/** RegisterAct: the SMS or voice code, the agreement, the invite code and its coupon popup, the checks. */
public class RegisterActTest extends AppTestCase {

	/**
	 * A number that no user has when each test starts, so it can register.
	 */
	private static final String PHONE = "13700137000";

	private static RegisterAct fromLogin() {
		return register(LoginActTest.fromMineTab());
	}

	/**
	 * Taps the login screen's register link and builds the registration screen from the intent
	 * that tap started.
	 */
	private static RegisterAct register(LoginAct login) {
		login.findViewById(R.id.login_reg).performClick();
		return Robolectric.buildActivity(RegisterAct.class, nextStarted(login)).setup().get();
	}

	private static void type(RegisterAct reg, int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	/**
	 * Resets the last toast so an earlier one is not taken for this click's, then waits because
	 * the toast may come only after a backend answer.
	 */
	private static String toastAfter(View button) {
		ShadowToast.reset();
		button.performClick();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void anInvitedUserRegistersWithTheSmsCodeAndSeesTheCoupon() {
		RegisterAct reg = fromLogin();
		type(reg, R.id.phone_enter, PHONE);
		Button getCode = (Button) reg.findViewById(R.id.getsmscode);
		assertEquals("验证码已发送，请注意查收", toastAfter(getCode));
		// After sending, the button counts down from a number between 110 and 129, shown in
		// parentheses with the seconds sign.
		assertTrue(getCode.getText().toString().matches("\\(1[12]\\d\\)秒"));

		type(reg, R.id.smscode_enter, Backend.smsCode(PHONE));
		type(reg, R.id.password_enter, "abc123");
		// An invite code the backend links to another user, which earns the new user a bonus.
		type(reg, R.id.invite_enter, "NV8000");
		reg.findViewById(R.id.submit_password).performClick();
		// The popup shows only after the backend has registered the user.
		waitFor("the coupon popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's first text opens with the congratulations line; on failure the message lists
		// all its texts.
		assertTrue(texts(popup.getContentView()).toString(), texts(popup.getContentView()).get(0).startsWith("恭喜您获得"));
		assertEquals(PHONE, MainApp.getUserInfo().getLoginName());
		synchronized (Backend.store()) {
			JSONObject user = Backend.store().userByLogin(PHONE);
			// The new user records the inviter's number and holds one bonus, and the app's token
			// maps to that same user.
			assertEquals("13800138000", user.getString("INVITED_BY"));
			assertEquals(1, user.getJSONArray("BONUSES").size());
			assertEquals(user, Backend.store().userByToken(MainApp.getSecretInfo().getToken()));
		}
		// The popup's button opens the bonus list and closes the registration screen.
		popup.getContentView().findViewById(R.id.viewButton).performClick();
		assertEquals(MineBonusAct.class.getName(), nextStarted(reg).getComponent().getClassName());
		assertTrue(reg.isFinishing());
	}

	@Test
	public void theVoiceCodeIsOfferedAfterTwentySecondsAndRegistersWithoutAnInviteGoingOnToTheLoginsTarget() {
		// IndexAct's started intent is taken off the queue so that later checks see only the
		// screens under test.
		nextStarted(start(IndexAct.class, null));
		// LoginAct as JSMgr opens it for a page that needs a user
		Bundle b = new Bundle();
		b.putString("toActName", MineOrderAct.class.getName());
		b.putString("type", "to_pay");
		RegisterAct reg = register(LoginActTest.open(new Intent(RuntimeEnvironment.getApplication(), LoginAct.class).putExtras(b)));
		type(reg, R.id.phone_enter, PHONE);
		toastAfter(reg.findViewById(R.id.getsmscode));
		View voice = reg.findViewById(R.id.register_voice);
		assertTrue(!voice.isShown());
		// The voice option stays hidden until 20 seconds after the SMS send; moving the main
		// looper 21 seconds ahead shows it.
		ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(voice.isShown());

		voice.performClick();
		// The voice option first asks for confirmation in a dialog that names the service phone.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("验证码将以示例网客服电话400-000-0000通知您，请注意接听。", shadowOf(dialog).getMessage().toString());
		assertEquals("验证码已发送，请注意接听", toastAfter(dialog.getButton(AlertDialog.BUTTON_POSITIVE)));
		// The last code sent is the voice one, and its code is what gets typed.
		Sms.Code code = Backend.sms().sent().get(Backend.sms().sent().size() - 1);
		assertEquals("voice", code.channel);

		type(reg, R.id.smscode_enter, code.code);
		type(reg, R.id.password_enter, "abc123");
		reg.findViewById(R.id.submit_password).performClick();
		Intent next = nextStarted(reg);
		assertEquals(MineOrderAct.class.getName(), next.getComponent().getClassName());
		assertEquals("to_pay", next.getStringExtra("type"));
		assertTrue(reg.isFinishing());
		// Without an invite no coupon popup shows and the user's INVITED_BY is empty.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		synchronized (Backend.store()) {
			assertEquals("", Backend.store().userByLogin(PHONE).getString("INVITED_BY"));
		}
	}

	@Test
	public void theChecksOfTheNumberTheAgreementAndThePasswordAndTheBackendsRefusal() {
		RegisterAct reg = fromLogin();
		View getCode = reg.findViewById(R.id.getsmscode);
		// Checked in order: an empty number, a ten-digit number, the agreement left unticked, then
		// a number that is already registered.
		assertEquals("手机号码不能为空", toastAfter(getCode));
		type(reg, R.id.phone_enter, "1370013700");
		assertEquals("手机号码格式错误", toastAfter(getCode));
		type(reg, R.id.phone_enter, USER);
		((CheckBox) reg.findViewById(R.id.checkbox1)).setChecked(false);
		assertEquals("请先阅读并接受示例网用户协议", toastAfter(getCode));
		((CheckBox) reg.findViewById(R.id.checkbox1)).setChecked(true);
		assertEquals("该手机号码已注册，请直接登录", toastAfter(getCode));
		// An empty password is refused on submit, and none of these refusals sent a code.
		assertEquals("密码不能为空", toastAfter(reg.findViewById(R.id.submit_password)));
		assertTrue(Backend.sms().sent().isEmpty());
	}
}
