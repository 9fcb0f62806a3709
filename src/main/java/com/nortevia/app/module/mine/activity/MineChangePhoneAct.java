/*
 * Lets the signed-in user either change the phone number on the account or bind one, picking the
 * layout by whether the launching intent carries a non-blank "title" extra. In change mode the
 * user requests an SMS for the current number and verifies it, which switches the page to step
 * two. The user then requests an SMS for the new number and submits the number with its code.
 * Every request masks the screen and posts through HttpUtils tagged with a "what" code, and the
 * shared handler unmasks, parses the JSON reply and dispatches on that code. Countdown timers lock
 * a send button for two minutes and are kept in a list so onDestroy can cancel them.
 */
package com.nortevia.app.module.mine.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.UserInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MineChangePhoneAct extends BaseActionBarReturnAct implements View.OnClickListener{
	
	private Button oneGetsms;
	private Button oneCheck;
	private Button twoGetsms;
	private Button bindNum;
	private UserInfo userInfo;
	private TextView oneText;
	private TextView twoText;
	private TextView numText;
	private View oneView;
	private View twoView;
	private EditText phoneEdit;
	private EditText oldSmsCode;
	private EditText newSmsCode;
	private EditText bPhone;
	private EditText bSmsCode;
	private Button bindSmsCode;
	private Button bindPhone;
	/**
	 * Number sent by the last bindNum call; the handler writes it to the user on success, so it is
	 * set before the request is posted.
	 */
	private String phoneNum;
	/**
	 * Set in onCreate to "bindNewPhone" or "changeNewPhone"; the "Code" or "Assign" suffix added
	 * to it builds the "emm" request parameter.
	 */
	private String modelName = "";
	/**
	 * Each MyTimeout adds itself here from its constructor, so onDestroy can reach every timer
	 * started.
	 */
	private final List<MyTimeout> timeouts = new ArrayList<MyTimeout>();
	/**
	 * The request codes are passed to HttpReq.setWhat and come back as msg.what: 1–3 are the
	 * change-mode steps, 4 submits a change, and 5–6 are the bind form's SMS and submit.
	 */
	private static final int WHAT_SEND_FIRST=1;
	private static final int WHAT_SEND_CHECK_FIRST=2;
	private static final int WHAT_SEND_SECOND=3;
	private static final int WHAT_BIND_NUMBER=4;
	private static final int WHAT_BIND_SMS=5;
	private static final int WHAT_BIND_PHONE=6;
	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * activity; HttpUtils replies arrive here.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String rp=msg.getData().getString("response");
			// Unmask runs before parsing and before the switch, so the mask is removed on every
			// reply, success or failure.
			MaskHelper.unmask(MineChangePhoneAct.this);
			JSONObject obj=JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_SEND_FIRST:
				if(obj.getBooleanValue("success")){
					warnWindow("短信已发送，请注意查收");
					// 120000 ms at 1000 ms steps ticks about once a second; with 45800 ms left the
					// label reads "(45)秒" by integer division.
					new MyTimeout(120000,1000,oneGetsms).start();
				}else{
					warnWindow(obj.getString("msg"));
				}
				break;
			case WHAT_SEND_CHECK_FIRST:
				if(obj.getBooleanValue("success")){
					// 显示下个页面
					initSecond();
				}else{
					warnWindow(obj.getString("msg"));
				}
				break;
			case WHAT_SEND_SECOND:
				if(obj.getBooleanValue("success")){
					warnWindow("短信已发送，请注意查收");
					new MyTimeout(120000,1000,twoGetsms).start();
				}else{
					warnWindow(obj.getString("msg"));
				}
				break;
			case WHAT_BIND_SMS:
				if(obj.getBooleanValue("success")){
					warnWindow("短信已发送，请注意查收");
					new MyTimeout(120000,1000,bindSmsCode).start();
				}else{
					warnWindow(obj.getString("msg"));
				}
				break;
			case WHAT_BIND_NUMBER:
				if(obj.getBooleanValue("success")){
					// On a change reply the server's "result" object replaces the stored user
					// info, then the cached userInfo also gets the new number.
					JSONObject result=obj.getJSONObject("result");
					MainApp.setUserIofo(result);
					userInfo.setMobilephone(phoneNum);
					warnWindow("修改手机号码成功");
					setResult(MineSettingAct.MINESETTINGPHONE);
					finish();
				}else{
					warnWindow(obj.getString("msg"));
				}
				break;
			// Bind-form reply: the number is set on the user and stored; "result" is not read.
			case WHAT_BIND_PHONE:
				if(obj.getBooleanValue("success")){
					userInfo.setMobilephone(phoneNum);
					MainApp.setUserInfo(userInfo);
					warnWindow("修改手机号码成功");
					setResult(MineSettingAct.MINESETTINGPHONE);
					finish();
				}else{
					warnWindow(obj.getString("msg"));
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once; the current number for steps one and two comes from this object.
		userInfo=MainApp.getUserInfo();
		Bundle bundle=getIntent().getExtras();
		// Only one init method runs, so the other form's view fields stay null; onClick compares
		// by reference and never matches them.
		if(bundle!=null && StringUtils.isNotBlank(bundle.getString("title"))){
			setContentView(R.layout.mine_bind_phone);
			initBind();
			modelName="bindNewPhone";
		}else{
			setContentView(R.layout.mine_changephone);
			initActChange();
			modelName="changeNewPhone";
		}
		// Must follow the branch above, since modelName is only set there.
		OperationLogMgr.getInstance().logClientInfo(modelName);
	};

	@Override
	protected void onDestroy() {
		// Cancelling pending timers stops onTick and onFinish from touching buttons after the
		// activity is gone.
		for (MyTimeout timeout : timeouts) {
			timeout.cancel();
		}
		timeouts.clear();
		super.onDestroy();
	}
	
	private void initActChange(){
		oneView=findViewById(R.id.first_tab);
		twoView=findViewById(R.id.second_tab);
		oneText=(TextView) findViewById(R.id.text_one);
		twoText=(TextView) findViewById(R.id.text_two);
		numText=(TextView) findViewById(R.id.phone_num);
		oneGetsms=(Button) findViewById(R.id.btn_getsms);
		oneGetsms.setOnClickListener(this);
		oneCheck=(Button) findViewById(R.id.vail_smscode_frist);
		oneCheck.setOnClickListener(this);
		twoGetsms=(Button) findViewById(R.id.get_smscode_new_num);
		twoGetsms.setOnClickListener(this);
		bindNum=(Button) findViewById(R.id.bind_phone_num);
		bindNum.setOnClickListener(this);
		oldSmsCode=(EditText) findViewById(R.id.smscode_first);
		phoneEdit=(EditText) findViewById(R.id.phone_num_new);
		newSmsCode=(EditText) findViewById(R.id.sms_code_second);
		initData();
	}

	private void initData() {
		// With a number on file the page starts at step one and shows it masked; without one it
		// skips verification and opens step two.
		if(StringUtils.isNotBlank(userInfo.getMobilephone())){
			setTitle("安全验证 ");
			oneView.setVisibility(View.VISIBLE);
			twoView.setVisibility(View.GONE);
			StringBuffer sb=new StringBuffer(userInfo.getMobilephone());
			// Indices 3–6 are hidden, e.g. 13812345678 becomes 138****5678; the number needs at
			// least three characters or replace throws.
			sb.replace(3, 7, "****");
			numText.setText(sb.toString());
			numText.setVisibility(View.VISIBLE);
			oneText.setTextColor(getResources().getColor(R.color.theme_light));
			twoText.setTextColor(getResources().getColor(R.color.theme_font_gray));
		}else{
			setTitle("绑定手机 ");
			oneView.setVisibility(View.GONE);
			twoView.setVisibility(View.VISIBLE);
			oneText.setTextColor(getResources().getColor(R.color.theme_font_gray));
			twoText.setTextColor(getResources().getColor(R.color.theme_light));
		}
	}

	private void initSecond() {
		setTitle("修改绑定");
		oneView.setVisibility(View.GONE);
		twoView.setVisibility(View.VISIBLE);
		oneText.setTextColor(getResources().getColor(R.color.theme_font_gray));
		twoText.setTextColor(getResources().getColor(R.color.theme_light));
	}

	@Override
	public void onClick(View v) {
		if(v== oneGetsms){
			getSmsCode(userInfo.getMobilephone());
		}else if(v==oneCheck){
			checkSmsCode(oldSmsCode.getText().toString());
		}else if(v==twoGetsms){
			getNumSmsCode(phoneEdit.getText().toString(),WHAT_SEND_SECOND);
		}else if(v==bindNum){
			bindNum(phoneEdit.getText().toString(),newSmsCode.getText().toString(),WHAT_BIND_NUMBER);
		}else if(v==bindSmsCode){
			getNumSmsCode(bPhone.getText().toString(),WHAT_BIND_SMS);
		}else if(v==bindPhone){
			bindNum(bPhone.getText().toString(),bSmsCode.getText().toString(),WHAT_BIND_PHONE);
		}
	}

	/**
	 * No input check: it always sends the account's current number.
	 */
	private void getSmsCode(String phone) {
		MaskHelper.mask(this, "正在获取短信验证码....");
		String url = MainApp.getAppCtx() + "/UserAction/changePhoneSms.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		HttpReq req = new HttpReq(url, params);
		req.setWhat(WHAT_SEND_FIRST);
		HttpUtils.post(this, req, handler);
	}
	
	private void checkSmsCode(String smsCode){
		// A blank code shows a warning and sends nothing; type "CPS" marks the check for the old
		// number.
		if(isEmpty(smsCode)){
			return;
		}
		MaskHelper.mask(this, "正在验证短信验证码....");
		String url = MainApp.getAppCtx() + "/UserAction/checkCode.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", userInfo.getMobilephone());
		params.put("smsCode", smsCode);
		params.put("type", "CPS");
		params.put("emm", OperationLogMgr.getModelPath(modelName+"Code"));
		HttpReq req = new HttpReq(url, params);
		req.setWhat(WHAT_SEND_CHECK_FIRST);
		HttpUtils.post(this, req, handler);
	}

	/**
	 * Both new-number SMS requests share this endpoint; "what" only decides which button the
	 * handler puts on countdown.
	 */
	private void getNumSmsCode(String mobile, int what) {
		// Short-circuit keeps it to one message: isEmpty warns on blank, otherwise checkPhone
		// toasts on a bad format.
		if(isEmpty(mobile) || !checkPhone(mobile)){
			return;
		}
		MaskHelper.mask(this, "正在获取短信验证码....");
		String url = MainApp.getAppCtx() + "/UserAction/sendNewPhoneSms.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath(modelName+"Code"));
		params.put("mobile", mobile);
		HttpReq req = new HttpReq(url, params);
		req.setWhat(what);
		HttpUtils.post(this, req, handler);
	}
	
	/**
	 * Both modes post to assignPhone; the "what" code decides how the handler updates the stored
	 * user afterwards.
	 */
	private void bindNum(String mobile, String smsCode, int what){
		if(isEmpty(mobile) || isEmpty(smsCode)){
			return;
		}
		phoneNum=mobile;
		MaskHelper.mask(this, "正在向服务器发送请求....");
		String url = MainApp.getAppCtx() + "/UserAction/auth/assignPhone.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath(modelName+"Assign"));
		params.put("mobile", mobile);
		params.put("smsCode", smsCode);
		HttpReq req = new HttpReq(url, params);
		req.setWhat(what);
		HttpUtils.post(this, req, handler);
	}

	private boolean isEmpty(String string) {
		if(StringUtils.isBlank(string)){
			warnWindow("输入框内容不能为空");
			return true;
		}
		return false;
	}
	
	public boolean checkPhone(String phone){
		boolean result=false;
		// Exactly 11 digits starting with 1: "13812345678" passes, "23812345678" or a 10-digit
		// number fails.
		Pattern pattern = Pattern.compile("^(1)\\d{10}$");
		Matcher matcher = pattern.matcher(phone);
		if (matcher.matches()) {
			result=true;
		} else {
			Toast.makeText(this, "你输入的手机号码格式有误！", Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	
	private void warnWindow(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private void initBind(){
		bPhone=(EditText) findViewById(R.id.phone);
		bSmsCode=(EditText) findViewById(R.id.smscode);
		bindSmsCode=(Button) findViewById(R.id.getsmscode);
		bindSmsCode.setOnClickListener(this);
		bindPhone=(Button) findViewById(R.id.bind);
		bindPhone.setOnClickListener(this);
	}
	
	/**
	 * onTick greys the button and disables it with a seconds label; onFinish restores
	 * clickability, background and the "获取验证码" text.
	 */
	private class MyTimeout extends CountDownTimer {
		private Button view;

		public MyTimeout(long millisInFuture, long countDownInterval, Button view) {
			super(millisInFuture, countDownInterval);
			this.view = view;
			timeouts.add(this);
		}

		@Override
		public void onFinish() {
			view.setClickable(true);
			view.setBackgroundResource(R.drawable.bbuton_theme_light);
			view.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			view.setClickable(false);
			view.setBackgroundColor(getResources().getColor(
					R.color.theme_font_thin1));
			view.setText("(" + millisUntilFinished / 1000 + ")秒");
		}
	}

}
