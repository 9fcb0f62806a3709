/*
 * Walks the forgotten-password screen, opened from the login screen, through its three steps: a
 * phone number that sends an SMS code, the code's check, and the new password typed twice. Each
 * step's fields are typed and its button clicked, and the tests wait for the next step's layout to
 * show, since each step waits on a backend answer. The backend object records the codes it sent
 * and the stored users, so the tests read the code from it and check the password and token there.
 */
package com.nortevia.app.module.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.backend.Backend;

/** ForgetPswAct: the SMS code, its check, the new password; the user is logged in at the end. */
public class ForgetPswActTest extends AppTestCase {

	/**
	 * Opens the login screen from the mine tab, taps its forgotten-password link and builds this
	 * screen from the intent that tap started.
	 */
	private static ForgetPswAct fromLogin() {
		LoginAct login = LoginActTest.fromMineTab();
		login.findViewById(R.id.forget_password).performClick();
		return Robolectric.buildActivity(ForgetPswAct.class, nextStarted(login)).setup().get();
	}

	private static void type(ForgetPswAct act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/**
	 * Clears the last toast first so one left from an earlier step is not taken for this click's,
	 * then waits because the toast may come only after a backend answer.
	 */
	private static String toastAfter(View button) {
		ShadowToast.reset();
		button.performClick();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theThreeStepsSetTheNewPasswordAndLogTheUserIn() {
		ForgetPswAct act = fromLogin();
		type(act, R.id.register_togetpsw_phone, USER);
		act.findViewById(R.id.togetpassword).performClick();
		View step2 = act.findViewById(R.id.layout_entersmspassword);
		waitFor("step 2", step2::isShown);
		android.widget.Button resend = (android.widget.Button) act.findViewById(R.id.resendsms);
		// Right after the send the button counts down, so its text is a number from 110 to 129 in
		// parentheses followed by the seconds sign.
		assertTrue(resend.getText().toString(), resend.getText().toString().matches("\\(1[12]\\d\\)秒"));
		// Moving the main looper 121 seconds ahead lets the countdown run out, after which the
		// button offers to send again.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(121, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("重新获取验证码", resend.getText().toString());
		assertEquals("短信正发送至您手机...", toastAfter(resend));
		// Two codes: one from the first step and one from the resend.
		assertEquals(2, Backend.sms().sent().size());
		String code = Backend.smsCode(USER);

		type(act, R.id.phonepsw, code);
		act.findViewById(R.id.register).performClick();
		waitFor("step 3", () -> act.findViewById(R.id.layout_enternewpassword).isShown());
		type(act, R.id.newpsw, "654321a");
		type(act, R.id.newpsw2, "654321a");
		assertEquals("修改成功", toastAfter(act.findViewById(R.id.confirmpsw)));

		// Confirming finishes the screen and logs the user in with that user's car; the backend
		// keeps the new password and maps the new token to the user.
		assertTrue(act.isFinishing());
		assertEquals(USER, MainApp.getUserInfo().getLoginName());
		assertEquals("1002", MainApp.getCarInfo().getCuid());
		synchronized (Backend.store()) {
			assertEquals("654321a", Backend.store().userByLogin(USER).getString("PASSWORD"));
			assertEquals(USER, Backend.store().userByToken(MainApp.getSecretInfo().getToken()).getString("USER_NAME"));
		}
	}

	@Test
	public void theChecksOfEachStepAndAWrongCode() {
		ForgetPswAct act = fromLogin();
		View next = act.findViewById(R.id.togetpassword);
		// Checked in order: an empty number, a ten-digit number, then a well-formed number that no
		// user has.
		assertEquals("手机号码不能为空", toastAfter(next));
		type(act, R.id.register_togetpsw_phone, "2380013800");
		assertEquals("手机号码不合法", toastAfter(next));
		type(act, R.id.register_togetpsw_phone, "13700137000");
		assertEquals("该手机号码未注册", toastAfter(next));
		type(act, R.id.register_togetpsw_phone, USER);
		next.performClick();
		waitFor("step 2", () -> act.findViewById(R.id.layout_entersmspassword).isShown());

		View check = act.findViewById(R.id.register);
		assertEquals("密码不能为空", toastAfter(check));
		String code = Backend.smsCode(USER);
		// Types a code that is sure to differ from the one sent.
		type(act, R.id.phonepsw, code.equals("000000") ? "000001" : "000000");
		assertEquals("验证码错误或已过期", toastAfter(check));
		type(act, R.id.phonepsw, code);
		check.performClick();
		waitFor("step 3", () -> act.findViewById(R.id.layout_enternewpassword).isShown());

		View confirm = act.findViewById(R.id.confirmpsw);
		assertEquals("请输入新的密码", toastAfter(confirm));
		type(act, R.id.newpsw, "abcdef");
		type(act, R.id.newpsw2, "abcdeg");
		assertEquals("2次输入的密码不一致", toastAfter(confirm));
		// The two differing entries leave the stored password as it was.
		synchronized (Backend.store()) {
			assertEquals(PASSWORD, Backend.store().userByLogin(USER).getString("PASSWORD"));
		}
	}
}
