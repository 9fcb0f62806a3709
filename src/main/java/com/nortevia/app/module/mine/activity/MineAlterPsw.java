/*
 * Runs a two-step password change screen: the user first proves control of a phone number with an
 * SMS code, then enters a new password twice. The phone comes from an "info" bundle in the
 * launching intent, and initSMSView builds the screen only when that bundle exists. A get-code tap
 * goes through isPhoneEmpty and getCapche, whose success starts a TimeCount that locks the button.
 * The next-step tap sends the code through NextStep, whose success calls initEnterView to reveal
 * the password section. Submitting posts through sumbitPsw, which on success stores the returned
 * user, token and car in MainApp and closes the activity.
 */
package com.nortevia.app.module.mine.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.SecretInfo;
import com.nortevia.app.common.UserInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MineAlterPsw extends BaseActionBarReturnAct{
	private TextView checkId;
	private TextView changeLogin;
	private TextView checkedPhone;
	private TextView time;
	private EditText phoneNum;
	private EditText capcheNum;
	private Button getSMS;
	private Button nextStep;
	private EditText oncePSW;
	private EditText twicePSW;
	private Button sumbit;
	private LinearLayout phoneEmpty;
	private TextView numberOne;
	private TextView numberTwo;
	private ImageView oneIMG;
	private ImageView twoIMG;
	private LinearLayout enterNewPsw;
	private LinearLayout getSMSlayout;
	/**
	 * Phone passed in by the caller, or "" when the bundle lacks it; getMobile falls back to the
	 * typed number only while this is empty.
	 */
	private String mobile;
	private final String modelName="MineAlterPsw";
	private final String modeAlterchange="modeAlterchange";
	/**
	 * Endpoint URLs are built once, when the class loads, from the app context path; the screen
	 * calls them in the order get code, check code, set password.
	 */
	private static final String GETSMS=MainApp.getAppCtx()+"/UserAction/updatePasswordSmsCode.do";
	private static final String SUMBITPATH=MainApp.getAppCtx()+"/UserAction/updatePassword.do";
	private static final String CHECKCAPCHE=MainApp.getAppCtx()+"/UserAction/updatePasswordValidateSmsCode.do";
	/**
	 * Current countdown, kept so onDestroy can cancel it and its ticks stop touching the views of
	 * a destroyed activity.
	 */
	private TimeCount myTimeCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("密码修改");
		Intent intent=getIntent();
		Bundle bundle=intent.getBundleExtra("info");
		if(bundle!=null)
		{
			mobile=bundle.getString("mobile", "");
			initSMSView(mobile);
		}
	
	}
	@Override
	protected void onDestroy() {
		if(myTimeCount!=null)
		{
			myTimeCount.cancel();
		}
		super.onDestroy();
	}
	private void initSMSView(String phone) {
	    // The layout holds both steps; only the SMS step is wired here, and the password section
	    // is set up later by initEnterView.
	    setContentView(R.layout.mine_alterpsw_psw);
		checkId=(TextView) findViewById(R.id.check_id);
		changeLogin=(TextView) findViewById(R.id.changelogin);
		checkedPhone=(TextView) findViewById(R.id.checkedphone);
		time=(TextView) findViewById(R.id.time);
		numberOne=(TextView) findViewById(R.id.numberone);
		numberTwo=(TextView) findViewById(R.id.numbertwo);
		oneIMG=(ImageView) findViewById(R.id.numberimage);
		twoIMG=(ImageView) findViewById(R.id.numbertwoimage);
		phoneNum=(EditText) findViewById(R.id.phone);
		capcheNum=(EditText) findViewById(R.id.capchenumber);
		getSMS=(Button) findViewById(R.id.getsms);
		getSMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isPhoneEmpty returns true for any unusable input (blank or failing checkPhone)
				// and has already shown a toast, so only a valid number reaches the request.
				if(!isPhoneEmpty())
				{
				getCapche(getMobile());
				}
				
			}
		});
		nextStep=(Button) findViewById(R.id.nextstep);
		nextStep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A blank code is ignored silently, with no toast, unlike a blank phone.
				if(!isCapcheEmpty())
				{
					NextStep(capcheNum.getText().toString().trim());
				}
				
			}
		});
		phoneEmpty=(LinearLayout) findViewById(R.id.phoneempty_layout);
		getSMSlayout=(LinearLayout) findViewById(R.id.check_id_layout);
		if(!phone.equals(""))
		{
		    // Masks the middle digits for display: replace(3, 7) swaps characters 3 to 6, so
		    // 12345678901 shows as 123****8901. The field is also pre-filled, so isPhoneEmpty
		    // validates the known number while its input row stays hidden.
		    StringBuffer buffer=new StringBuffer(phone);
		    buffer.replace(3, 7, "****");
		    checkedPhone.setVisibility(View.VISIBLE);
			checkedPhone.setText("已验证手机："+buffer.toString());
			phoneNum.setText(phone);
			phoneEmpty.setVisibility(View.GONE);
		}else
		{
			checkedPhone.setVisibility(View.GONE);
			phoneEmpty.setVisibility(View.VISIBLE);
		}
		// Countdown text stays hidden until TimeCount starts ticking.
		time.setVisibility(View.GONE);
	}
	/**
	 * Gives the intent's number precedence over the field; typed text is read only when none was
	 * passed.
	 */
	private String getMobile()
	{
		if(mobile.equals(""))
		{
			return phoneNum.getText().toString().trim();
		}else
		{
			return mobile;
		}
	}
	/**
	 * Returns true, with a toast, when the field is blank or fails checkPhone, and false when it
	 * holds a usable number; the check reads the field, not getMobile.
	 */
	private Boolean isPhoneEmpty()
	{
		if(!phoneNum.getText().toString().trim().equals(""))
		{
			if(checkPhone(phoneNum.getText().toString().trim()))
			{
				
				return false;
			}else
			{
				Toast.makeText(MineAlterPsw.this, "手机号码不合法", Toast.LENGTH_SHORT).show();
				return true;
			}
		}else
		{
			Toast.makeText(MineAlterPsw.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return true;
		}
	}
	private Boolean isCapcheEmpty()
	{
		if(!capcheNum.getText().toString().trim().equals(""))
		{
			return false;
		}else
		{
			return true;
		}
	}
	private void NextStep(String capche)
	{
		// The mask shows before posting and is removed first thing in the handler, so it clears on
		// both success and failure replies.
		MaskHelper.mask(MineAlterPsw.this, "正在发送请求....");
	    HashMap<String, String> params=new HashMap<String, String>();
	  	params.put("mobile", getMobile());
	  	params.put("smscode", capche);
	  	HttpReq req=new HttpReq(CHECKCAPCHE, params);
	  	HttpUtils.post(this, req, new Handler(){

			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(MineAlterPsw.this);
	    			// The reply body arrives as the "response" string in the message data;
	    			// fastjson's getBooleanValue gives false when "success" is missing, which
	    			// routes to the toast with "msg".
	    			String rp=msg.getData().getString("response");
    				JSONObject jo=JSONObject.parseObject(rp);
    				if(jo.getBooleanValue("success"))
    				{
    			    	 // A verified code is the only way into the password step.
    			    	 initEnterView();						
    				}else
    				{
    					String reason=jo.getString("msg");
    					Toast.makeText(MineAlterPsw.this, reason, Toast.LENGTH_SHORT).show();
    				}
			}
	  	});
	
	}
	private void  getCapche(String phone)
	{
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("mobile", phone);
		// "emm" carries the path that OperationLogMgr returns for this module name.
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		MaskHelper.mask(MineAlterPsw.this, "正在向服务器发送请求");
		HttpReq req=new HttpReq(GETSMS, params);

		HttpUtils.post(this, req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(MineAlterPsw.this);
    			String rp=msg.getData().getString("response");
				JSONObject jo=JSONObject.parseObject(rp);
				if(jo.getBooleanValue("success"))
				{
					// 120000 ms in total with 1000 ms ticks gives a two-minute lock on the
					// get-code button, which TimeCount.onFinish ends.
					myTimeCount=new TimeCount(120000, 1000);
					myTimeCount.start();
					
				}else
				{
					String reason=jo.getString("msg");
					Toast.makeText(MineAlterPsw.this, reason, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	public boolean checkPhone(String phone) {  
	        // Accepts exactly 11 digits starting with 1: 12345678901 passes, while 1234567890 (10
	        // digits) and 22345678901 fail.
	        Pattern pattern = Pattern.compile("^(1)\\d{10}$");  
	        Matcher matcher = pattern.matcher(phone);  
	        return matcher.matches();  
	}
	private void initEnterView()
	{
		// Hides the SMS step and reveals the password section of the same layout; its views are
		// looked up only now, so oncePSW, twicePSW and sumbit stay null until a code has been
		// verified.
		getSMSlayout.setVisibility(View.GONE);
		enterNewPsw=(LinearLayout) findViewById(R.id.setpassword_layout);
		enterNewPsw.setVisibility(View.VISIBLE);
		oncePSW=(EditText) findViewById(R.id.password_once);
		twicePSW=(EditText) findViewById(R.id.password_twice);
		sumbit=(Button) findViewById(R.id.sumbitpassword);
		sumbit.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				if(!oncePSW.getText().toString().trim().equals(""))
				{
					if(!twicePSW.getText().toString().trim().equals(""))
					{
						// Both inputs are trimmed before comparing, so surrounding spaces are
						// neither checked nor sent.
						if(oncePSW.getText().toString().trim().equals(twicePSW.getText().toString().trim()))
						{
							//提交密码同时完成登陆
							sumbitPsw(oncePSW.getText().toString().trim(),getMobile());
						}else
						{
							Toast.makeText(MineAlterPsw.this, "密码不一致...", Toast.LENGTH_SHORT).show();
						}
					}else
					{
						Toast.makeText(MineAlterPsw.this, "请确认新密码", Toast.LENGTH_SHORT).show();
					}
				}else
				{
					Toast.makeText(MineAlterPsw.this, "密码不能为空...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Switches the step indicator from step one to step two.
		oneIMG.setImageResource(R.drawable.alter_circle_normal);
		twoIMG.setImageResource(R.drawable.alter_ciecle_focued);
		numberOne.setTextColor(Color.WHITE);
		numberTwo.setTextColor(Color.BLACK);
		checkId.setTextColor(this.getResources().getColor(R.color.theme_font_gray));
		changeLogin.setTextColor(Color.BLACK);	
	}
	private void  sumbitPsw(String password,String userName)
	{
		MaskHelper.mask(MineAlterPsw.this, "正在修改密码...");
		HashMap<String, String> params=new HashMap<String, String>();
		// The phone is sent under "mobile", and the new password is sent as typed, after trimming.
		params.put("mobile", userName);
		params.put("password", password);
		params.put("emm", OperationLogMgr.getModelPath(modeAlterchange));
		HttpReq req=new HttpReq(SUMBITPATH, params);
		HttpUtils.post(MineAlterPsw.this, req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(MineAlterPsw.this);
    			String rp=msg.getData().getString("response");
				JSONObject response=JSONObject.parseObject(rp);
				if(response.getBooleanValue("success"))
				{
					// "result" holds JSON as a string, so it is parsed a second time; the token is
					// read from the outer reply instead.
					String resultStr=response.getString("result");
					JSONObject result=JSONObject.parseObject(resultStr);
					UserInfo userInfo=new UserInfo();
					// USER_NAME fills the login name, user id and user name alike.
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
					SecretInfo secretInfo=new SecretInfo();
					secretInfo.setToken(response.getString("token"));
					MainApp.setSecretInfo(secretInfo);
					// getIntValue yields 0 for a missing CAR_ID, so 0 means no car and MainApp's
					// car is not replaced.
					int carId=result.getIntValue("CAR_ID");
					if(carId!=0)
					{
						CarInfo car=new CarInfo();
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
					Toast.makeText(MineAlterPsw.this, "修改成功", Toast.LENGTH_SHORT).show();
					// Closing the activity ends the flow; on failure the screen stays on the
					// password step so the user can retry.
					MineAlterPsw.this.finish();
				}else
				{
					Toast.makeText(MineAlterPsw.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
	}
	/**
	 * Locks the get-code button and shows the remaining seconds on each tick; onTick uses integer
	 * division, so 119500 ms left shows as 119.
	 */
	private class TimeCount extends CountDownTimer
	{

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the button's drawable and clickability and hides the countdown text.
			getSMS.setBackgroundResource(R.drawable.com_round_rectang_smsbottom);
			getSMS.setClickable(true);
			time.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getSMS.setClickable(false);
			getSMS.setBackgroundColor(getResources().getColor(
					R.color.theme_font_thin1));
			time.setVisibility(View.VISIBLE);
			time.setText("短信已经发送到您手机，如在" + millisUntilFinished / 1000
					+ "秒之内还没有收到短信验证码，请重新获取验证码");
		}
		
	}
}
