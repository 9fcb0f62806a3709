/*
 * Receives callbacks from the WeChat SDK. onCreate creates the API object, registers it with the
 * key read from the environment properties, and passes the launching intent to the SDK. The SDK
 * then calls onReq or onResp on this activity. A response shows a long toast chosen from its error
 * code, and the activity then finishes. Requests of type 3 and 4 are passed to handlers whose
 * bodies are empty.
 */
package com.nortevia.app.module.common.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;

    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same key, defaulting to an empty string, is used both to create the API object and
        // to register the app.
        api = WXAPIFactory.createWXAPI(this, MainApp.getEnvProp("weixin.key", ""), true);

        api.registerApp(MainApp.getEnvProp("weixin.key", ""));
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        int result = 0;

        // Any error code other than OK, user cancel or auth denied maps to the unknown-error
        // string.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            result = R.string.errcode_success;
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = R.string.errcode_cancel;
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = R.string.errcode_deny;
            break;
        default:
            result = R.string.errcode_unknown;
            break;
        }

        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        // The activity closes after every response, whatever the code.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Request types other than 3 and 4 are ignored.
        switch (req.getType()) {
        // 微信请求获取消息
        case 3:
            goToGetMsg();
            break;
            // 微信请求展示消息
        case 4:
            goToShowMsg((ShowMessageFromWX.Req) req);
            break;
        default:
            break;
        }
    }

    private void goToGetMsg() {
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }

}
