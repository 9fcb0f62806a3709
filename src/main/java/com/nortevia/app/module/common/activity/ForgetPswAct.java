/*
 * A three-step password reset screen: the user enters a phone number to get an SMS code, enters
 * that code so the server can check it, then enters a new password twice and submits it. onCreate
 * binds the views, and each step is shown by making one of three layouts visible and hiding the
 * other two. The number captured in step one (phonenum) is reused by the resend, code-check and
 * update requests. SMS requests reply to plain Handlers, while the code check and the update share
 * one JsonHandler that is routed by a "what" code. After a successful update, the returned user,
 * token and car data are stored in MainApp, and the screen either opens the activity named by the
 * "toActName" extra or closes.
 */
package com.nortevia.app.module.common.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.SecretInfo;
import com.nortevia.app.common.UserInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.JsonHandler;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ForgetPswAct extends BaseActionBarReturnAct implements View.OnClickListener {
    private final String modelName = "ForgetPswAct";
    private static final String TAG = "RegisterAct";
    /**
     * Request codes that the shared JsonHandler switches on: 1 routes the reply to initNewPswView,
     * and 2 routes it to onConfirm.
     */
    private static final int WHAT_VALID_SMS = 1;
    private static final int WHAT_CONFIRM = 2;
    private Button getPSW;
    private Button regisetr;
    private EditText smsPsw;
    private Button sendAgain;
    private TimeCount timeCount;
    private EditText phone;
    /**
     * Set only in getSMSpsw after the number passes validation, so later steps send this stored
     * value and ignore any later edits to the phone box.
     */
    private String phonenum;
    private LinearLayout layout_Getpsw;
    private LinearLayout layout_Enter;
    private LinearLayout layout_NewPsw;
    private Button confirm;
    private EditText newPsw;
    private EditText newPsw2;
    /**
     * Fully qualified class name from the launching intent; when it is not blank, onConfirm loads
     * it with Class.forName and replaces this screen with it.
     */
    private String toActName;
    /**
     * These endpoint URLs are concatenated once, when the class is initialized, from whatever
     * MainApp.getAppCtx() returns at that moment.
     */
    private static final String GETSMS = MainApp.getAppCtx() + "/UserAction/forgotPasswordSmsCode.do";
    private static final String UPDATE_PSW = MainApp.getAppCtx() + "/UserAction/updatePassword.do";
    private static final String VALID_SMS = MainApp.getAppCtx() + "/UserAction/validSmsCode.do";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forgetpsw);
        setContentView(R.layout.common_forgetpsw);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            toActName = bundle.getString("toActName");
        }
        layout_Getpsw = (LinearLayout) this.findViewById(R.id.layout_getsmspassword);
        phone = (EditText) this.findViewById(R.id.register_togetpsw_phone);
        getPSW = (Button) this.findViewById(R.id.togetpassword);
        getPSW.setOnClickListener(this);
        layout_Enter = (LinearLayout) this.findViewById(R.id.layout_entersmspassword);
        regisetr = (Button) this.findViewById(R.id.register);
        regisetr.setOnClickListener(this);
        sendAgain = (Button) this.findViewById(R.id.resendsms);
        sendAgain.setOnClickListener(this);
        smsPsw = (EditText) this.findViewById(R.id.phonepsw);
        layout_NewPsw = (LinearLayout) this.findViewById(R.id.layout_enternewpassword);
        newPsw = (EditText) this.findViewById(R.id.newpsw);
        newPsw2 = (EditText) this.findViewById(R.id.newpsw2);
        confirm = (Button) this.findViewById(R.id.confirmpsw);
        confirm.setOnClickListener(this);
        // The screen always opens on step one, the phone number entry.
        initGetpswView();

        OperationLogMgr.getInstance().logClientInfo(modelName);
    }

    private void initGetpswView() {
        layout_Getpsw.setVisibility(View.VISIBLE);
        layout_Enter.setVisibility(View.GONE);
        layout_NewPsw.setVisibility(View.GONE);
    }

    private void initEnterpswView() {
        layout_Getpsw.setVisibility(View.GONE);
        layout_Enter.setVisibility(View.VISIBLE);
        layout_NewPsw.setVisibility(View.GONE);
        // Runs 120000 ms in 1000 ms ticks; for example, with 45300 ms left, onTick labels the
        // resend button with 45 seconds.
        timeCount = new TimeCount(120000, 1000);
        timeCount.start();
    }

    /**
     * Moves to step three only when the server reports success; otherwise it shows the server's
     * "msg" and the user stays on the code entry step.
     */
    private void initNewPswView(JSONObject respon) {
        if (respon.getBooleanValue("success")) {
            layout_Getpsw.setVisibility(View.GONE);
            layout_Enter.setVisibility(View.GONE);
            layout_NewPsw.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, respon.getString("msg"), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Validates the phone box first; if it is empty or invalid, nothing is stored and no request
     * is made. The mask shown here is removed by smsHandler when the reply arrives.
     */
    private void getSMSpsw() {
        if (!isPhoneEmpty()) {
            phonenum = phone.getText().toString().trim();
            Log.e(TAG, GETSMS);
            MaskHelper.mask(this, "正在向服务器发送请求....");

            //验证码请求
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", phonenum);
            Log.e(TAG, params.toString());
            HttpReq req = new HttpReq(GETSMS, params);
            HttpUtils.post(this, req, smsHandler);
        }
    }

    /**
     * Returns true after showing a toast for either failure: first an empty entry, then an entry
     * that is not 11 characters or fails checkPhone. For example, "23800000000" has 11 characters
     * but fails the pattern because it does not start with 1.
     */
    private boolean isPhoneEmpty() {
        if (phone.getText().toString().trim() == null || phone.getText().toString().trim().equals("")) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return true;
        } else if (phone.getText().toString().trim().length() != 11 || !checkPhone(phone.getText().toString().trim())) {
            Toast.makeText(this, "手机号码不合法", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MaskHelper.unmask(ForgetPswAct.this);

            // The raw reply body arrives as the "response" string in the message bundle and is
            // parsed here.
            String rp = msg.getData().getString("response");
            JSONObject jo = JSONObject.parseObject(rp);

            // On success the view moves to the code entry step and the resend countdown starts
            // immediately.
            if (jo.getBooleanValue("success")) {
                initEnterpswView();
            } else {
                String warnString = jo.getString("msg");
                Toast.makeText(ForgetPswAct.this, warnString, Toast.LENGTH_SHORT).show();
            }

        }
    };

    private boolean isSMSpswEmpty() {
        return smsPsw.getText().toString().trim() == null || smsPsw.getText().toString().trim().equals("");

    }

    /**
     * Sends the stored phonenum together with the trimmed code. The request sets its own mask and
     * is not cached, and its reply reaches the shared handler with what 1.
     */
    private void validSmsCode() {
        if (!isSMSpswEmpty()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", phonenum);
            params.put("smsCode", smsPsw.getText().toString().trim());

            HttpReq req = new HttpReq(VALID_SMS, params);
            req.setWhat(WHAT_VALID_SMS);
            req.setShouldCache(false);
            req.setShowMask(true);
            req.setMaskText("正在校验短信密码....");
            HttpUtils.post(this, req, handler);
        } else {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void doConfirm() {
        String p1 = newPsw.getText().toString().trim();
        String p2 = newPsw2.getText().toString().trim();
        // Blank input is checked before the match check. Because both entries are trimmed, "abc"
        // and "abc " count as equal and "abc" is the password sent.
        if (StringUtils.isBlank(p1)) {
            Toast.makeText(this, "请输入新的密码", Toast.LENGTH_SHORT).show();
        } else if (!p1.equals(p2)) {
            Toast.makeText(this, "2次输入的密码不一致", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", phonenum);
            params.put("password", p1);

            HttpReq req = new HttpReq(UPDATE_PSW, params);
            req.setWhat(WHAT_CONFIRM);
            req.setShouldCache(false);
            req.setShowMask(true);
            req.setMaskText("正在提交....");
            HttpUtils.post(this, req, handler);
        }
    }

    /**
     * Any what value other than the two request codes is ignored.
     */
    private JsonHandler handler = new JsonHandler() {
        @Override
        public void handlerMessage(int what, JSONObject response, JSONObject params) {
            switch (what) {
                case WHAT_VALID_SMS:
                    initNewPswView(response);
                    break;
                case WHAT_CONFIRM:
                    onConfirm(response, params);
                    break;
            }
        }
    };

    private void onConfirm(JSONObject response, JSONObject params) {
        if (response.getBooleanValue("success")) {
            Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();

            // The "result" field holds a JSON string that needs a second parse, while "token" is
            // read from the outer response.
            String resultStr = response.getString("result");
            JSONObject result = JSONObject.parseObject(resultStr);

            // UserInfo
            UserInfo userInfo = new UserInfo();
            // USER_NAME fills the login name, the user id and the user name alike.
            userInfo.setLoginName(result.getString("USER_NAME"));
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

            // SecretInfo
            SecretInfo secretInfo = new SecretInfo();
            secretInfo.setToken(response.getString("token"));
            MainApp.setSecretInfo(secretInfo);

            // CarInfo
            int carId = result.getIntValue("CAR_ID");
            if (carId != 0) {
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
            if (StringUtils.isNotBlank(toActName)) {
                try {
                    // The current intent's extras are passed on to the target screen. An unknown
                    // class name shows an error toast and closes this screen instead.
                    ActivityHelper.replaceAct(this, Class.forName(toActName), getIntent().getExtras());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "参数错误！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                finish();
            }
        } else {
            // Any unsuccessful update shows the same fixed message, and the server's "msg" is not
            // shown.
            Toast.makeText(this, "登录发生错误", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // The first three buttons are matched by view id, and the confirm button by reference.
        if (view.getId() == R.id.togetpassword) {
            getSMSpsw();

        } else if (view.getId() == R.id.register) {
            validSmsCode();

        } else if (view.getId() == R.id.resendsms) {
            getSMSagagin();
        } else if (view == confirm) {
            doConfirm();
        }
    }

    //验证手机合法性
    public boolean checkPhone(String phone) {
        // Matches exactly 11 digits with a leading 1, for example "13800000000".
        String check = "^(1)\\d{10}$";
        Pattern pattern = Pattern.compile(check);
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * Locks the resend button for the countdown, then restores its background, re-enables it and
     * sets its retry label when the countdown ends.
     */
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval); //总共时间,每次间隔时间
        }

        @Override
        public void onFinish() {
            sendAgain.setBackgroundResource(R.drawable.com_round_rectang_smsbottom);
            sendAgain.setClickable(true);
            sendAgain.setText("重新获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendAgain.setClickable(false); // 设置不能点击
            sendAgain.setBackgroundColor(getResources().getColor(R.color.theme_font_thin1));
            sendAgain.setText("(" + millisUntilFinished / 1000 + ")秒");
        }
    }

    /**
     * Unlike getSMSpsw, this skips phone validation and reuses the number stored in step one.
     */
    private void getSMSagagin() {
        Log.e(TAG, GETSMS);
        MaskHelper.mask(this, "正在向服务器发送请求....");

        //验证码请求
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", phonenum);
        Log.e(TAG, params.toString());
        HttpReq req = new HttpReq(GETSMS, params);
        HttpUtils.post(this, req, smsHandler2);
    }

    private Handler smsHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MaskHelper.unmask(ForgetPswAct.this);

            String rp = msg.getData().getString("response");
            JSONObject jo = JSONObject.parseObject(rp);

            // A fresh timer is created for every reply, but it is started only when the resend
            // succeeds, so after a failure the button stays clickable.
            timeCount = new TimeCount(120000, 1000);

            if (jo.getBooleanValue("success")) {
                Toast.makeText(ForgetPswAct.this, "短信正发送至您手机...", Toast.LENGTH_SHORT).show();
                timeCount.start();

            } else {
                String reason = jo.getString("msg");
                Toast.makeText(ForgetPswAct.this, reason, Toast.LENGTH_SHORT).show();
            }
        }
    };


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
        // Cancelling stops tick callbacks from touching the button after the activity is gone. The
        // timer is null if step two was never reached.
        if (timeCount != null) {
            timeCount.cancel();
        }
        super.onDestroy();
    }
}
