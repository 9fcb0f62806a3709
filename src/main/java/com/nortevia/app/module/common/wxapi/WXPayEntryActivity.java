/*
 * Shows the result of a WeChat payment. onCreate inflates a result layout whose text view closes
 * the activity when tapped, then passes the launching intent to the SDK. onNewIntent does the same
 * for later intents and also replaces the stored intent. The SDK answers through onReq and onResp,
 * which log the request or response type. Types other than 3, 5 and 0 are not logged.
 */
package com.nortevia.app.module.common.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Tag used only for the error-code log line in onResp.
     */
    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;
    private TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        text = (TextView) findViewById(R.id.text);
        text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                WXPayEntryActivity.this.finish();
            }
        });

        getIntent().toString();

        // The key comes from the same environment property as in WXEntryActivity. No registerApp
        // call is made in this class.
        api = WXAPIFactory.createWXAPI(this, MainApp.getEnvProp("weixin.key", ""));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // first started the activity.
        setIntent(intent);

        intent.toString();
        // api was set in onCreate, which has already run for this instance before any onNewIntent.
        api.handleIntent(intent, this);
        Log.i("wxpay", intent.toString());
    }

    @Override
    public void onReq(BaseReq req) {
        if (req.getType() == 3) {
            Log.i("wxpay", "req.getType() == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX");
        } else if (req.getType() == 5) {
            Log.i("wxpay", "req.getType() == ConstantsAPI.COMMAND_PAY_BY_WX");
        } else if (req.getType() == 0) {
            Log.i("wxpay", "req.getType() == ConstantsAPI.COMMAND_UNKNOWN");
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

        // Only type 5 opens the result dialog, whose message tells the errCode apart.
        if (resp.getType() == 5) {
            Log.i("wxpay", "resq.getType() == ConstantsAPI.COMMAND_PAY_BY_WX");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("支付结果");
            // ERR_OK gives the success text and ERR_USER_CANCEL the cancelled text. Any other
            // code, for example -2 if it is neither of those, is shown in brackets after the
            // failure text.
            builder.setMessage(resp.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功" : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "支付已取消" : "支付失败（" + resp.errCode + "）");
            builder.show();
        } else if (resp.getType() == 3) {
            Log.i("wxpay", "resq.getType() == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX");
        } else if (resp.getType() == 0) {
            Log.i("wxpay", "resq.getType() == ConstantsAPI.COMMAND_UNKNOWN");
        }

    }
}
