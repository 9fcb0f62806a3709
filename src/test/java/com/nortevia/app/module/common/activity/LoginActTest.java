/*
 * Checks the login screen as other screens start it: the mine tab's buttons, or a direct start
 * with extras naming where to go next. A successful login finishes the screen with result 1 and
 * leaves the user, the token and the user's car in the app's statics, with no password in the
 * stored preferences. With toActName the screen starts that activity with the extras it got, and a
 * later login screen fills in the last login name. A wrong password keeps the screen open with the
 * backend's message, and a password reset through the backend's HTTP calls ends the current login.
 */
package com.nortevia.app.module.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lee.android.common.utils.SpUtils;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.home.activity.IndexAct;
import com.nortevia.app.module.mine.activity.MineAddressAct;
import com.nortevia.app.module.mine.activity.MineOrderAct;
import com.nortevia.backend.Backend;

/** LoginAct: reached from the screens that need a user, it stores the user, the token and the car. */
public class LoginActTest extends AppTestCase {

	/**
	 * Builds the login screen with the given intent and runs it through the setup lifecycle.
	 */
	static LoginAct open(Intent intent) {
		return Robolectric.buildActivity(LoginAct.class, intent).setup().get();
	}

	/** LoginAct as the 我的 tab's login button opens it. */
	static LoginAct fromMineTab() {
		HomeAct home = home(4);
		home.findViewById(R.id.mine_home_login).performClick();
		return open(nextStarted(home));
	}

	/**
	 * Fills both fields and clicks the login button; the answer arrives later, so callers wait for
	 * it.
	 */
	static void login(LoginAct login, String user, String password) {
		((EditText) login.findViewById(R.id.field_login_user)).setText(user);
		((EditText) login.findViewById(R.id.filed_login_password)).setText(password);
		login.findViewById(R.id.btn_login_login).performClick();
	}

	@Test
	public void theMineTabsOrdersAskForALoginThatStoresUserTokenAndCar() {
		HomeAct home = home(4);
		home.findViewById(R.id.mine_home_topay).performClick();
		LoginAct login = open(nextStarted(home));
		login(login, USER, PASSWORD);
		// The screen finishes only after the backend answers.
		waitFor("the login", login::isFinishing);

		assertEquals(1, shadowOf(login).getResultCode());
		assertEquals(USER, MainApp.getUserInfo().getUserName());
		assertEquals(USER, MainApp.getUserInfo().getLoginName());
		// the password is kept out of what is stored
		assertTrue(!SpUtils.getString(login, MainApp.SHARESTORE_USER).contains("password"));
		synchronized (Backend.store()) {
			assertEquals(USER, Backend.store().userByToken(MainApp.getSecretInfo().getToken()).getString("USER_NAME"));
		}
		assertEquals("1002", MainApp.getCarInfo().getCuid());
		assertEquals("朗逸", MainApp.getCarInfo().getTypeName());
	}

	@Test
	public void withToActNameTheLoginGoesOnWithTheExtrasAndTheLastNameIsFilledInNextTime() {
		// IndexAct's started intent is taken off the queue so that the next check sees only what
		// the login screen starts.
		nextStarted(start(IndexAct.class, null));
		// as JSMgr opens it for an advert or a page that needs a user
		Bundle b = new Bundle();
		b.putString("toActName", MineOrderAct.class.getName());
		b.putString("title", "请先登录");
		b.putString("type", "to_pay");
		LoginAct login = open(new Intent(RuntimeEnvironment.getApplication(), LoginAct.class).putExtras(b));
		// The title extra must appear among the screen's texts.
		assertTrue(texts(login.getWindow().getDecorView()).contains("请先登录"));
		login(login, USER, PASSWORD);

		Intent next = nextStarted(login);
		assertEquals(MineOrderAct.class.getName(), next.getComponent().getClassName());
		assertEquals("to_pay", next.getStringExtra("type"));
		assertTrue(login.isFinishing());

		// After logout the stored history of login names still holds no password, and the next
		// login screen fills in the last login name.
		MainApp.logOut();
		assertTrue(!SpUtils.getString(login, MainApp.SHARESTORE_USER_HIS).contains("password"));
		LoginAct again = fromMineTab();
		assertEquals(USER, ((EditText) again.findViewById(R.id.field_login_user)).getText().toString());
	}

	@Test
	public void aWrongPasswordShowsTheBackendsMessage() {
		LoginAct login = fromMineTab();
		login(login, USER, "000000");
		TextView msg = (TextView) login.findViewById(R.id.field_login_msg);
		waitFor("the message", () -> msg.isShown());
		assertEquals("用户名或密码错误", msg.getText().toString());
		assertTrue(!login.isFinishing());
		// A failed login leaves no user in the app.
		assertEquals(null, MainApp.getUserInfo());
	}

	@Test
	public void aPasswordResetElsewhereEndsThisLoginAndTheNextAuthCallSaysSo() {
		loginAsTestUser();
		// The reset goes through the backend's HTTP interface in three calls, requesting a code,
		// checking it and setting the new password, which makes the app's token stale.
		post("/UserAction/forgotPasswordSmsCode.do", "mobile=" + USER);
		post("/UserAction/validSmsCode.do", "mobile=" + USER + "&smsCode=" + Backend.smsCode(USER));
		post("/UserAction/updatePassword.do", "mobile=" + USER + "&password=abcdef");

		// Any screen that calls the backend with the stale token is enough; its answer makes the
		// app start the login screen.
		Robolectric.buildActivity(MineAddressAct.class).setup();
		final Intent[] next = new Intent[1];
		// The login screen is started from the application context, so the application's queue is
		// polled; the intent is kept in an array because the lambda cannot assign a local.
		waitFor("LoginAct", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		LoginAct login = open(next[0]);
		assertEquals("登录信息发生变化，请重新登录！", ((TextView) login.findViewById(R.id.field_login_msg)).getText().toString());
		assertTrue(login.findViewById(R.id.field_login_msg).isShown());
	}
}
