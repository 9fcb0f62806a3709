/*
 * Logs a user in against the server and stores the returned session state in MainApp. onCreate
 * prefills the user name from login history, shows an optional message passed by the caller, and
 * wires the password Enter key and the login, register and forgot-password buttons. doLogin posts
 * the credentials with HttpUtils, and a Handler receives the response. On success the handler
 * saves the user, token and current car, then either replaces this screen with the activity named
 * in the toActName extra or finishes with result code 1. The locked flag is set when a request
 * starts and cleared at the end of response handling.
 */
package com.nortevia.app.module.common.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.SecretInfo;
import com.nortevia.app.common.UserInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LoginAct extends BaseActionBarAct implements View.OnKeyListener,
		View.OnClickListener {
	private EditText fieldUser, fieldPwd;
	private TextView msgView, loginBtn, doRegister, forgetpassword;
	/**
	 * Fully qualified class name of the activity to open after a successful login. When it is
	 * blank, the activity returns result 1 instead.
	 */
	private String toActName;
	/**
	 * Page name logged when the screen is viewed; loginActLogin is the separate key used for the
	 * login request's "emm" parameter.
	 */
	private final String modelName = "LoginAct";
	private final String loginActLogin = "LoginActLogin";

	@Override
	protected void onCreate(Bundle bd) {
		super.onCreate(bd);

		setContentView(R.layout.login);
		setTitle(R.string.login);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			this.toActName = b.getString("toActName");
			// 设置标题
			String title = b.getString("title");
			if (title != null && !title.isEmpty()) {
				this.setTitle(title);
			}
		}

		this.fieldUser = (EditText) findViewById(R.id.field_login_user);
		// set last login name in last logined phone
		List<UserInfo> userList = MainApp.getHisUserInfoList();
		if (userList != null && userList.size() > 0) {
			// Only the login name is restored; the password field stays empty.
			UserInfo lastUser = userList.get(userList.size() - 1);
			this.fieldUser.setText(lastUser.getLoginName());
		}

		this.fieldPwd = (EditText) findViewById(R.id.filed_login_password);
		this.msgView = (TextView) findViewById(R.id.field_login_msg);
		// 登录失效等原因（MainApp的nologin/expiry_token处理传入）
		if (b != null && StringUtils.isNotBlank(b.getString("msg"))) {
			this.msgView.setText(b.getString("msg"));
			this.msgView.setVisibility(View.VISIBLE);
		}
		this.fieldPwd.setOnKeyListener(this);
		this.loginBtn = (TextView) findViewById(R.id.btn_login_login);
		this.loginBtn.setOnClickListener(this);

		this.doRegister = (TextView) findViewById(R.id.login_reg);
		this.doRegister.setOnClickListener(this);

		this.forgetpassword = (TextView) findViewById(R.id.forget_password);
		this.forgetpassword.setOnClickListener(this);

		// 记录浏览此页面日志
		OperationLogMgr.getInstance().logClientInfo(modelName);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MaskHelper.unmask(LoginAct.this);

			String ret = msg.getData().getString("response");

			JSONObject jo = JSONObject.parseObject(ret);
			if (jo.getBooleanValue("success")) {
				MaskHelper.unmask(LoginAct.this);
				LoginAct.this.msgView.setText("");
				LoginAct.this.msgView.setVisibility(View.INVISIBLE);

				// "result" is a JSON string nested inside the response, so it is parsed a second
				// time.
				String resultStr = jo.getString("result");
				JSONObject result = JSONObject.parseObject(resultStr);
				UserInfo userInfo = new UserInfo();
				// loginName is the text typed when doLogin ran, not a server value. USER_NAME
				// fills both the user id and the user name.
				userInfo.setLoginName(loginName);
				userInfo.setUserId(result.getString("USER_NAME"));
				userInfo.setUserName(result.getString("USER_NAME"));
				userInfo.setPassword(result.getString("PASSWORD"));
				userInfo.setCityId(result.getString("RELATED_DISTRICT_CUID"));
				userInfo.setCityName(result.getString("DISTRICT_NAME"));
				userInfo.setOrgId(result.getString("RELATED_ORGANIZATION_CUID"));
				userInfo.setOrgName(result.getString("ORGANIZATION_NAME"));
				userInfo.setEmail(result.getString("EMAIL"));
				userInfo.setMobilephone(result.getString("MOBILE_PHONE"));
				userInfo.setHeadPic(result.getString("HEAD_PIC"));
				userInfo.setNickname(result.getString("NICKNAME"));
				MainApp.setUserInfo(userInfo);

				// 保存安全对象
				{
					SecretInfo secretInfo = new SecretInfo();
					secretInfo.setToken(jo.getString("token"));
					MainApp.setSecretInfo(secretInfo);
				}

				// 保存当前爱车
				{
					// getIntValue yields 0 when CAR_ID is missing, so an absent id, 0 and -1 all
					// clear the stored car.
					int carId = result.getIntValue("CAR_ID");
					if (carId == 0 || carId == -1) {
						MainApp.setCarInfo(null);
					} else {
						CarInfo car = new CarInfo();
						car.setBrandImg(result.getString("BRAND_LOGO"));
						car.setBrandName(result.getString("BRAND_NAME"));
						car.setTypeName(result.getString("TYPE_NAME"));
						car.setLabelCn(result.getString("CAR_NAME"));
						car.setImg(result.getString("CAR_IMG"));
						car.setCuid(result.getString("CAR_ID"));
						car.setCylinderCount(result.getIntValue("CYLINDER_COUNT"));
						car.setFirstMaintenanceKm(result.getIntValue("FIRST_MAINTENANCE_KM"));
						car.setPeriodMaintenanceKm(result.getIntValue("PERIOD_MAINTENANCE_KM"));
						car.setPeriodMaintenanceMonth(result.getIntValue("PERIOD_MAINTENANCE_MONTH"));
						MainApp.setCarInfo(car);
					}
				}

				// The original extras are forwarded so the target screen gets the same arguments
				// this screen was opened with.
				if (StringUtils.isNotBlank(LoginAct.this.toActName))
					try {
						ActivityHelper.replaceAct(LoginAct.this,
								Class.forName(LoginAct.this.toActName),
								LoginAct.this.getIntent().getExtras());
					} catch (ClassNotFoundException e) {
						e.printStackTrace();

						// An unknown class name shows a toast, closes the screen and returns right
						// away.
						Toast.makeText(LoginAct.this, "参数错误！",
								Toast.LENGTH_SHORT).show();
						LoginAct.this.finish();
						return;
					}
				else {
					// With no target, the caller receives result code 1 on success.
					LoginAct.this.setResult(1);
					LoginAct.this.finish();
				}
			} else {
				// On failure the server's "msg" text is shown and the user stays on this screen to
				// retry.
				LoginAct.this.msgView.setText(jo.getString("msg"));
				LoginAct.this.msgView.setVisibility(View.VISIBLE);
			}

			MaskHelper.unmask(LoginAct.this);
			// Clears the flag so Enter on the password field can start another login.
			unlock();
		}
	};

	@Override
	public void onClick(View view) {
		// Register and forgot-password replace this screen and pass on its extras, so toActName
		// and title reach those screens too.
		if (view == this.loginBtn)
			doLogin();
		else if (view == doRegister)
			ActivityHelper.replaceAct(this, RegisterAct.class, getIntent().getExtras());
		else if (view == forgetpassword)
			ActivityHelper.replaceAct(this, ForgetPswAct.class, getIntent().getExtras());
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only Enter on the password field triggers a login, and only while no request is pending.
		// Returning false lets the key event continue to default handling.
		if (view.getId() == R.id.filed_login_password
				&& keyCode == KeyEvent.KEYCODE_ENTER && !this.locked) {
			Log.i("LoginAct", "点击回车");
			doLogin();
		}
		return false;
	}

	/**
	 * Set by lock in doLogin and read by onKey to ignore Enter while a request is in flight.
	 */
	private boolean locked = false;
	/**
	 * Kept from request time so the handler can store the name the user typed.
	 */
	private String loginName;

	private void doLogin() {
		lock();

		// Covers the screen with a progress mask until the handler unmasks it.
		MaskHelper.mask(this, "正在登录，请稍侯……");

		Map<String, String> params = new HashMap<String, String>();
		this.loginName = this.fieldUser.getText().toString();
		String password = this.fieldPwd.getText().toString();

		params.put("username", this.loginName);
		params.put("password", password);
		// The password is sent as typed, and isEncrypt tells the server it is not encrypted.
		params.put("isEncrypt", "false");
		// tokenKey carries the IMEI from MainApp's device info.
		params.put("tokenKey", MainApp.getDeviceInfo().getImei());
		params.put("emm", OperationLogMgr.getModelPath(loginActLogin));

		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/json/login.do",
				params);
		// Caching is off so every attempt reaches the server.
		req.setShouldCache(false);

		HttpUtils.post(this, req, handler);
	}

	private synchronized void lock() {
		this.locked = true;
	}

	private synchronized void unlock() {
		this.locked = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
