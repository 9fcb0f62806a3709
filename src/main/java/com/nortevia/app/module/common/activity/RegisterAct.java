/*
 * Registers a new account by phone number: the user requests a verification code by SMS or by
 * voice call, then submits a password and the code, with an optional invite code. A successful
 * registration stores the returned user data and token in MainApp, then either shows a bonus popup
 * or leaves for the activity named in the toActName extra. The mobile field links the steps:
 * sendCode stores the validated number, and both registration and the voice request later read
 * that field. After each successful SMS request, a 120 second TimeCount disables the code button
 * and later reveals the voice-code entry, which isVoiceSent can keep hidden.
 */
package com.nortevia.app.module.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.SecretInfo;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.home.activity.HomeAct;
import com.nortevia.app.module.mine.activity.MineBonusAct;
import com.nortevia.app.module.mine.activity.MineWalletHistoryAct;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the click listener for the code button, the submit button, the help icon and the
 * voice-code entry; onClick dispatches by comparing the clicked view.
 */
public class RegisterAct extends BaseActionBarReturnAct implements View.OnClickListener{
	
	private EditText phoneEnter;
	private EditText codeEnter;
	private EditText passwordEnter;
	private EditText inviteCodeEnter;
	private Button getCode;
	private Button submitPassword;
	private CheckBox checkBox;
	private TextView agreement;
	private ImageView helpButton;
	private String smsCode;
	/**
	 * Holds the number last validated by sendCode, not the live text field, so it stays null until
	 * a code has been requested.
	 */
	private String mobile;
	/**
	 * Refreshed by setInviteCode at the start of every onClick; it is null when the trimmed field
	 * is empty.
	 */
	private String inviteCode;
	/**
	 * A new instance is created on each successful SMS request, and onDestroy cancels the current
	 * one.
	 */
	private TimeCount timeCount;//验证码倒计时
	private AlertDialog dlg;
	/**
	 * These three names go to OperationLogMgr, for client-info logging and for the emm parameter
	 * of the code and register requests.
	 */
	private final String modelName = "RegisterAct";
	private final String registerActReg = "RegisterActReg";
	private final String registerActCode = "RegisterActCode";
	/**
	 * Fully qualified class name from the launching intent; closeThis loads it by reflection.
	 */
	private String toActName;
	private View regVoice;
	private PopupWindow bonusDlg;
	private boolean isClickSend = false;
	/**
	 * Set after a successful voice request and cleared by each successful SMS request; while it is
	 * true, countdown ticks do not show the voice entry again.
	 */
	private boolean isVoiceSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{  
		super.onCreate(savedInstanceState);
		setTitle("快速注册");
		Bundle bundle = getIntent().getExtras();
		// Without extras toActName stays null, so returning or closing simply finishes.
		if(null != bundle){
			this.toActName = bundle.getString("toActName");
		}
		setContentView(R.layout.common_register);
	    initAct();	
	}
	
	@Override
	public void onReturnClick(View v) {
		if(StringUtils.isNotBlank(toActName)){
			// Only the HomeAct name starts another activity before finishing; any other non-blank
			// name just finishes, like the blank case.
			if(toActName.equals("com.nortevia.app.module.home.activity.HomeAct"))
				ActivityHelper.replaceAct(this, HomeAct.class, null);
			
			this.finish();
		}else{
			this.finish();
		}
	}
	
	private void initAct(){
	    phoneEnter = (EditText) findViewById(R.id.phone_enter);
	    codeEnter = (EditText) findViewById(R.id.smscode_enter);
	    passwordEnter = (EditText)findViewById(R.id.password_enter);
	    inviteCodeEnter = (EditText)findViewById(R.id.invite_enter);
	    getCode = (Button) findViewById(R.id.getsmscode);
	    getCode.setOnClickListener(this);
	    submitPassword = (Button) findViewById(R.id.submit_password);
	    submitPassword.setOnClickListener(this);
	   
	    checkBox = (CheckBox)findViewById(R.id.checkbox1);
	    checkBox.setChecked(true);
	    
	    agreement = (TextView)findViewById(R.id.agreement);
	    agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	    agreement.setTextColor(getResources().getColor(R.color.theme_light));
	    agreement.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog and its agreement text are built on the first tap only, and later
				// taps reuse the same dialog.
				if(dlg == null){
					dlg = new AlertDialog.Builder(RegisterAct.this).create();
					View view = LayoutInflater.from(RegisterAct.this).inflate(R.layout.user_agreement, null);
					dlg.setView(view);
					TextView text = (TextView)view.findViewById(R.id.centext);
					Button confirmButton = (Button)view.findViewById(R.id.confirmButton);
					confirmButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {//看过以后，点确定，关闭协议对话框
							dlg.cancel();
						}
					});
					
					InputStream is = getResources().openRawResource(R.raw.user_agreement);  
					try {  
					// Reads the whole raw resource into a buffer sized by available(), decodes it
					// as GBK, and renders it as HTML.
					byte[] buf = new byte[is.available()];   
					is.read(buf);
					String res = new String(buf,"GBK");   
					is.close();
					text.setText(Html.fromHtml(res));
					} catch (IOException e) { 
						e.printStackTrace();  
					} 
				}
					
				dlg.show();
			}
	    	
	    });
	    
	    helpButton = (ImageView)findViewById(R.id.helpButton);
	    helpButton.setClickable(true);
	    helpButton.setOnClickListener(this);
	    
	    regVoice = findViewById(R.id.register_voice);
	    regVoice.setClickable(true);
	    // Hidden at start; it only becomes visible from TimeCount.onTick.
	    regVoice.setVisibility(View.GONE);
	    regVoice.setOnClickListener(this);
	    
	    OperationLogMgr.getInstance().logClientInfo(modelName);
	}
	
	private boolean isMobileAllowable(String number){ 
		// Matches exactly eleven digits starting with 1: 13800000000 passes, 1380000000 (ten
		// digits) and 23800000000 fail.
		Pattern pattern = Pattern.compile("^(1)\\d{10}$");
		Matcher matcher = pattern.matcher(number);
		
		return  matcher.matches(); 
	}
	
	/**
	 * Only checks that the password is non-empty; on failure it shows a toast and returns false.
	 */
	private boolean judge(String passwordOne){
		boolean valid = false;
		if(StringUtils.isNotEmpty(passwordOne))
			valid = true;
		else
			Toast.makeText(RegisterAct.this, "密码不能为空", Toast.LENGTH_SHORT).show();
		return valid;
	}
	
	/**
	 * 获取短信验证码
	 */
	private void getSmsCode(String phonenum, String inviteCode){
		// The mask blocks the screen until the response handler unmasks it, which each handler
		// does first.
		MaskHelper.mask(this, "正在向服务器发送请求");
		Map<String,String> params = new HashMap<String,String>();
		params.put("mobile", phonenum);
		params.put("inviteCode", inviteCode);
		params.put("emm", OperationLogMgr.getModelPath(registerActCode));
		String sendUrl = MainApp.getAppCtx() + "/UserAction/registerSmsCode.do";
		HttpReq req = new HttpReq(sendUrl,params);
		HttpUtils.post(this, req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(RegisterAct.this);
				// The response arrives as a JSON string under "response" in the message data; the
				// handler reads success, or msg on failure.
				String rp = msg.getData().getString("response");
				JSONObject json = JSONObject.parseObject(rp);
				if(json.getBooleanValue("success")){
					
					Toast.makeText(RegisterAct.this, "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
					isVoiceSent = false;
					// 120000 ms with 1000 ms ticks: the button shows the remaining seconds, and
					// the voice entry can appear once fewer than 100000 ms remain, about 20
					// seconds in.
					timeCount = new TimeCount(120000, 1000);
					timeCount.start();
					
				}else{
					Toast.makeText(RegisterAct.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}					
			
		});
	}
	
	private void  getVoiceCode(String phonenum, String inviteCode){
		MaskHelper.mask(this, "正在向服务器发送请求");
		Map<String,String> params = new HashMap<String,String>();
		params.put("mobile", phonenum);
		params.put("inviteCode", inviteCode);
		params.put("emm", OperationLogMgr.getModelPath(registerActCode));
		String sendUrl = MainApp.getAppCtx() + "/UserAction/registerVoiceCode.do";
		HttpReq req = new HttpReq(sendUrl,params);
		HttpUtils.post(this, req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(RegisterAct.this);
				String rp = msg.getData().getString("response");
				JSONObject json = JSONObject.parseObject(rp);
				if(json.getBooleanValue("success")){
					
					// Set before hiding the entry so that later ticks of a running countdown do
					// not bring it back.
					isVoiceSent = true;
					Toast.makeText(RegisterAct.this, "验证码已发送，请注意接听", Toast.LENGTH_SHORT).show();
					regVoice.setVisibility(View.GONE);		
				}else{
					Toast.makeText(RegisterAct.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}					
			
		});
	}
	
	/**
	 * The invite code comes from the inviteCode field rather than a parameter, and the device IMEI
	 * is sent as tokenKey.
	 */
	private void registerMobile(String mobile, String password, String smscode){
		MaskHelper.mask(this, "正在提交至服务器.....");
		Map<String,String> params = new HashMap<String,String>();
		params.put("username", mobile);
		params.put("password", password);
		params.put("isEncrypt", "false");
		params.put("tokenKey", MainApp.getDeviceInfo().getImei());
		params.put("inviteCode", inviteCode);
		params.put("smscode", smscode);
		params.put("emm", OperationLogMgr.getModelPath(registerActReg));
		
		String sendUrl = MainApp.getAppCtx() + "/UserAction/registerNew.do";
		HttpReq req = new HttpReq(sendUrl,params);
		Log.i("boco",params.keySet().toString());
		req.setShouldCache(false);
		HttpUtils.post(this, req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(RegisterAct.this);
				String rp = msg.getData().getString("response");
				JSONObject json = JSONObject.parseObject(rp);

				if(json.getBooleanValue("success")){
					// The result value is itself a JSON string and is parsed a second time;
					// USER_NAME fills both the user id and the user name.
					String resultStr =  json.getString("result");
					JSONObject result = JSONObject.parseObject(resultStr);
			        //登录信息写入
					UserInfo userInfo = new UserInfo();
					userInfo.setLoginName(mobile);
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
										
					SecretInfo secretInfo = new SecretInfo();
					// The token is read from the outer response, not from the parsed result.
					secretInfo.setToken(json.getString("token"));
					MainApp.setSecretInfo(secretInfo);
										
					// An INVITEBONUS of "success" shows the bonus popup, whose buttons also end in
					// closeThis; any other value, or none, closes at once.
					if("success".equals(result.getString("INVITEBONUS"))){
						shopDialog(result);
					}else{
						closeThis();
					}
				}else{
					Toast.makeText(RegisterAct.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}					
			
		});
	}
	
	/**
	 * 优惠券领取提示
	 */
	private void shopDialog(JSONObject result){

		// The popup is built once with the texts of the first result; a later call reuses it
		// unchanged.
		if(bonusDlg == null){
			View view = LayoutInflater.from(RegisterAct.this).inflate(R.layout.mine_register_send_bonus, null);
		
			TextView t_title = (TextView)view.findViewById(R.id.bonus_title);
			TextView t_num = (TextView)view.findViewById(R.id.bonus_num);
			TextView t_amount = (TextView)view.findViewById(R.id.bonus_amount);
			TextView t_type = (TextView)view.findViewById(R.id.bonus_type);
			TextView t_context = (TextView)view.findViewById(R.id.bonus_context);
			t_title.setText(result.getString("BONUS_TITLE"));
			t_num.setText(result.getString("BONUS_NUM_TEXT"));
			t_amount.setText(result.getString("BONUS_AMOUNT_TEXT"));
			t_type.setText(result.getString("BONUS_TYPE"));
			t_context.setText(result.getString("BONUS_CONTEXT"));
			bonusDlg = new PopupWindow(view, LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT);
			bonusDlg.setFocusable(true);
			bonusDlg.setOutsideTouchable(true);
			// An empty background drawable lets outside touches dismiss the popup together with
			// setOutsideTouchable.
			bonusDlg.setBackgroundDrawable(new BitmapDrawable());
			bonusDlg.update();
			Button useBtn = (Button)view.findViewById(R.id.useButton);
			Button viewBtn = (Button)view.findViewById(R.id.viewButton);
			useBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {//去首页逛逛
					// Each button navigates first, then dismisses the popup, then runs closeThis,
					// which may finish or replace this activity.
					ActivityHelper.replaceAct2Top(RegisterAct.this, HomeAct.class, null);
					bonusDlg.dismiss();
					closeThis();
				}
			});
			viewBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {//去领取
					ActivityHelper.toAct(RegisterAct.this, MineBonusAct.class, null);
					bonusDlg.dismiss();
					closeThis();
					
				}
			});
				
		}
				
		bonusDlg.showAsDropDown(RegisterAct.this.findViewById(R.id.popupwindow_shop), LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT);
				
	}

	/**
	 * Replaces this activity with the class named by toActName and passes on the original extras;
	 * an unknown class name shows a parameter-error toast and just finishes.
	 */
	private void closeThis(){
		if(StringUtils.isNotBlank(toActName)){
			try {				
				ActivityHelper.replaceAct(this, Class.forName(toActName), this.getIntent().getExtras());				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "参数错误！", Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}else{
			this.finish();
		}	
	}

	
	/**
	 * Its callbacks run on the main thread, so they update the views directly: each tick keeps the
	 * button disabled and grey with the seconds left, and the finish restores it.
	 */
	private class TimeCount extends CountDownTimer 
    {  
        public TimeCount(long millisInFuture, long countDownInterval) 
        {  
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔  
        }  

        @Override  
        public void onFinish() //计时完毕时触发  
        {  
        	getCode.setText("获取验证码");  
            getCode.setBackgroundResource(R.drawable.bbuton_theme_light);//重新获取样式
            getCode.setClickable(true);
            // The voice entry is hidden again at the end, so it is only offered during a running
            // countdown.
            regVoice.setVisibility(View.GONE);
            isClickSend = true;
        }  
        @Override  
        public void onTick(long millisUntilFinished)  //计时过程显示 
        {  
        	getCode.setClickable(false);
        	getCode.setBackgroundColor(getResources().getColor(R.color.theme_font_thin1));
        	getCode.setText("("+millisUntilFinished /1000 +")"+ "秒");  
        	
        	//剩余不足100秒时显示语音验证码入口
        	if(millisUntilFinished < 100000){
        		// Shown only if it is still hidden and no voice code has succeeded since the last
        		// SMS request.
        		if(regVoice.getVisibility() == View.GONE && !isVoiceSent)
        			regVoice.setVisibility(View.VISIBLE);
        		
        	}
        	
        	isClickSend = false;
        }  
    } 
	
	
	/* 
     * 当活动恢复到前台时调用 
     */  
    protected void onResume() {  
        super.onResume();  
    } 

/* 
 * 当活动失去焦点时调用 
 */  
    protected void onPause() {  
        super.onPause();  
    } 

/* 
 * 删除活动时调用 
 */  
    protected void onDestroy() {  
        // Cancelling stops ticks that would otherwise update views of a destroyed activity.
        if(timeCount != null)
        	timeCount.cancel();
        super.onDestroy();  
    } 
    
    private void setInviteCode(){
    	if(StringUtils.isNotEmpty(inviteCodeEnter.getText().toString().trim())){
    		inviteCode = inviteCodeEnter.getText().toString().trim();
    	}else{
    		inviteCode = null;
    	}
    }
    
    /**
     * Type 0 requests an SMS code directly, type 1 first opens the voice confirmation dialog, and
     * other values do nothing after validation.
     */
    private void sendCode(int type){
	    // Checks run in order, agreement ticked, number non-empty, number format, and each failure
	    // shows its own toast.
	    if(checkBox.isChecked()){
	    	if(StringUtils.isNotEmpty(phoneEnter.getText().toString().trim())){
	    		if(isMobileAllowable(phoneEnter.getText().toString().trim())){
	    			mobile = phoneEnter.getText().toString().trim();
	    			if(type ==0){
	    				getSmsCode(mobile,"");
	    			}else if(type == 1){
	    				dialogVoiceCode();
	    			}
	    		}
	    		else
	    			Toast.makeText(RegisterAct.this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
	    	}else{
	    		Toast.makeText(RegisterAct.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
	    	}
	    }else{
	    	Toast.makeText(RegisterAct.this, "请先阅读并接受示例网用户协议", Toast.LENGTH_SHORT).show();
	    }
    }

	@Override
	public void onClick(View view) {
		// Runs before every branch, so registerMobile always sees the current invite field.
		setInviteCode();

		if(view == getCode){
			sendCode(0);
	    	
	    }
	    else if(view == submitPassword){
	    	// Submitting needs a non-empty password, the agreement ticked and a non-blank code;
	    	// only the empty password shows a toast, and the other failures do nothing.
	    	if(judge(passwordEnter.getText().toString().trim())&&checkBox.isChecked()
	    			&& StringUtils.isNotBlank(codeEnter.getText().toString().trim())){		    		
	    		registerMobile(mobile,passwordEnter.getText().toString().trim(),codeEnter.getText().toString().trim());
	    	}
	    }
	    else if(view == helpButton){
	    	Bundle bundle = new Bundle();
	    	bundle.putInt("type", 1);
			ActivityHelper.toAct(this,MineWalletHistoryAct.class,bundle);
	    }
        else if(view == regVoice){
        	sendCode(1);
		}
	}
	 
	/**
	 * 语音验证码dialog
	 */
	private void dialogVoiceCode(){
		// Confirming calls getVoiceCode with the stored mobile, and cancelling just closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("获取验证码").setMessage("验证码将以示例网客服电话400-000-0000通知您，请注意接听。");
		builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				getVoiceCode(mobile,"");
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Both branches return true, so every key, back included, is consumed and only the two
		// buttons close the dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return true;
				}
			}
		});

		builder.create().show();
	}

}
