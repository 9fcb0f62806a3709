/*
 * Lets the user type or scan a numeric coupon code and activate it on the server. A scan opens
 * CaptureActivity, and its "result" extra is copied into the code field. The activate button asks
 * for confirmation in a dialog, then doActive posts the code, and the shared JsonHandler routes
 * the reply by WHAT_ACTIVE to onActive. The actived flag remembers a success when the user goes on
 * to activate another code. Leaving through the return button then still reports
 * MineBonusAct.MINE_BOUNS_ACTIVE to the caller.
 */
package com.nortevia.app.module.mine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.JsonHandler;
import com.lee.android.common.utils.HttpUtils;
import com.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MineBonusActiveAct extends BaseActionBarReturnAct implements View.OnClickListener {
    /**
     * Module name passed to OperationLogMgr.getModelPath to build the "emm" request parameter.
     */
    private final String modelName = "MineBonusActiveAct";

    private EditText snText;
    private TextView msgText;
    private Button activeBtn;
   	private View QRCodeView;
   	/**
   	 * Set only when the user picks the "activate another" button after a success, and read by
   	 * onReturnClick.
   	 */
   	private boolean actived = false;  
    
    private static final int WHAT_ACTIVE = 1;
    
    /**
     * Receives the reply of each request posted with this handler. The what code set on the
     * request picks the branch, and any other code is ignored.
     */
    private JsonHandler handler = new JsonHandler(){
        @Override
        public void handlerMessage(int what, JSONObject response, JSONObject params) {
            switch (what) {
            case WHAT_ACTIVE:
                onActive(response, params);
                break;
            }
        }
    };

    @Override
	public void onReturnClick(View v) {
		// MINE_BOUNS_ACTIVE is reported only after a successful activation on this screen; otherwise
		// the caller gets the default result.
		if(actived){
			setResult(MineBonusAct.MINE_BOUNS_ACTIVE);
			finish();
		}else{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getResources().getString(R.string.mine_bonus_active_title));
		
		setContentView(R.layout.mine_bonus_active);
        
        snText = (EditText) findViewById(R.id.mine_bonus_active_sn);
        snText.setInputType(InputType.TYPE_CLASS_NUMBER); 
        msgText = (TextView) findViewById(R.id.mine_bonus_active_msg);
        activeBtn = (Button) findViewById(R.id.mine_bonus_active_btn);
        activeBtn.setOnClickListener(this);  
        QRCodeView = findViewById(R.id.scan_QRCode);
        QRCodeView.setOnClickListener(this);
	}

	@Override
    public void onClick(View v) {
	    // Compares view identity with the two views this listener was attached to; any other view
	    // does nothing.
	    if(v==activeBtn){
            toActive();
        }else if(v==QRCodeView) {
        	scan();
		}
    }
	
	private void scan(){		
		// Request code 0. onActivityResult does not check the request code, so any RESULT_OK
		// return fills the code field from its "result" extra.
		ActivityHelper.toActForResult(this, CaptureActivity.class, null, 0);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**处理扫描结果（在界面上显示）*/
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			snText.setText(scanResult);
		}
	}
    
    private void toActive(){
        // Hides the previous error before the input is checked again.
        msgText.setVisibility(View.GONE);
        
        String sn = snText.getText().toString();
        // Blank or whitespace-only input never reaches the server; msgText shows a prompt instead.
        if(StringUtils.isNotBlank(sn)){
            new AlertDialog.Builder(this)
            .setTitle("激活")
            .setMessage("确认激活号码为”"+sn+"“的优惠券？")
                .setPositiveButton("激活", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // doActive reads the field again when the user confirms; it does not reuse the
                    // sn captured here.
                    doActive();
                }
            })
            .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
            
        }else{
            msgText.setVisibility(View.VISIBLE);
            msgText.setText("请先输入激活码！");
        }
    }
    
    private void doActive(){
        String sn = snText.getText().toString();
        // Endpoint path appended to MainApp.getAppCtx(); the code goes out as bonusSn in a POST.
        String url = MainApp.getAppCtx()+"/UserAction/auth/activeBonus.do";
        Map<String, String> params = new HashMap<String, String>();
        params.put("emm", OperationLogMgr.getModelPath(modelName));
        params.put("bonusSn", sn);
        
        HttpReq req = new HttpReq(url, params);
        req.setWhat(WHAT_ACTIVE);
        // A mask is shown while the request runs. Caching is off, so each activation reaches the
        // server.
        req.setShowMask(true);
        req.setShouldCache(false);
        
        HttpUtils.post(this, req, handler);
    }
    
    private void onActive(JSONObject response, JSONObject params){
        // getBooleanValue gives false when "success" is absent, so such a reply takes the error
        // branch and shows its "msg" text.
        if(response.getBooleanValue("success")){
            new AlertDialog.Builder(this)
            .setTitle("激活成功")
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// MINE_BOUNS_ACTIVE is set before this screen is finished and returns to the caller.
                	setResult(MineBonusAct.MINE_BOUNS_ACTIVE); 
                    finish();
                }
            })
            .setNegativeButton("激活其他", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Keeps the screen open for another code. The flag makes a later exit through
                    // the return button still report the earlier activation.
                    actived = true;
                }
            })
            .show();
        }else{
            msgText.setVisibility(View.VISIBLE);
            msgText.setText(response.getString("msg"));
        }
    }
}
