/*
 * Confirms a shop order before payment. onCreate reads an order id and an optional cart id list
 * from the "data" extra, the ShopOrderFormView loads the order for that id, and the submit button
 * posts the view's order and bonus data to the confirmOrder endpoint. The reply comes back through
 * the handler, which parses it and sends WHAT_SUBMIT replies to onSubmit; on success this screen
 * is replaced by PayAct for the id the server returns. onActivityResult feeds an address chosen on
 * another screen and a chosen bonus list back into the same form view.
 */
package com.nortevia.app.module.shop.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.view.ShopOrderFormView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 商城订单确认界面
 */
public class ShopOrderFormAct extends BaseActionBarReturnAct implements View.OnClickListener {

    /**
     * Request and result codes for changing the receiver address; onActivityResult applies the
     * address only when both match, and both are 1.
     */
    public static final int ACT_REQ_CHANGE_RECEIVER = 1;
    public static final int ACT_RES_CHANGE_RECEIVER = 1;

    /**
     * The what value set on the submit request, so the handler can tell that reply apart from
     * others.
     */
    private static final int WHAT_SUBMIT = 1;

    private Button submitBtn;
    private ShopOrderFormView formView;
    private String orderId;
    /**
     * This list stays null when the extra carries no cartIdList, and it is still serialized into
     * the submit params.
     */
    private List<Integer> cartIdList;

    private Map<String, Object> ext = new HashMap<String, Object>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply text is read from the message data under "response" and parsed once here,
            // so onSubmit receives a JSONObject.
            String rp = msg.getData().getString("response");
            JSONObject jo = JSONObject.parseObject(rp);
            switch (msg.what) {
            case WHAT_SUBMIT:
                onSubmit(jo);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.shop_order_form_title));
        setContentView(R.layout.shop_order_form);
        // 解析参数
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String dataStr = bundle.getString("data");
            // Any parse failure is swallowed; if it happens before orderId is read, orderId stays
            // null and the empty check below closes the screen.
            try {
                JSONObject data = JSON.parseObject(dataStr);
                orderId = data.getString("orderId");
                JSONArray cartIdArr = data.getJSONArray("cartIdList");
                if (cartIdArr != null) {
                    // The array is re-parsed through its JSON text to get a typed List<Integer>;
                    // for example, [3,7] becomes a list holding 3 and 7.
                    cartIdList = JSON.parseArray(cartIdArr.toJSONString(), Integer.class);
                }
            } catch (Exception e) {
            }
        }
        // Without an order id nothing can be loaded or submitted, so the screen shows a toast and
        // finishes without setting up its views.
        if (StringUtils.isEmpty(orderId)) {
            Toast.makeText(this, "缺少参数", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            formView = (ShopOrderFormView) findViewById(R.id.shop_order_form_view);
            submitBtn = (Button) findViewById(R.id.shop_order_form_submit);
            submitBtn.setOnClickListener(this);

            // Loading runs only once orderId is known, because refreshData passes it to the form
            // view.
            refreshData();

            ext.put("orderId", orderId);
        }
    }

    /**
     * 获取数据
     */
    public void refreshData() {
        formView.refreshData(orderId);
    }

    @Override
    public void onClick(View v) {
        if (v == submitBtn) {
            toSubmit();
        }
    }

    private void toSubmit() {
        JSONObject order = formView.getOrderInfo();
        // The endpoint path is appended to the app context taken from MainApp.
        String url = MainApp.getAppCtx() + "/OrderAction/auth/confirmOrder.do";
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderId", orderId);
        // The order and the cart id list are each serialized to JSON text and sent in their own
        // form parameter.
        params.put("order", JSON.toJSONString(order));
        params.put("cartIdList", JSON.toJSONString(cartIdList)); // 购物车Id列表
        params.put("emm", OperationLogMgr.getModelPath("orderSumbit"));
        // 优惠券信息
        JSONArray bonusList = formView.getBonusList();
        // The bonusList parameter is left out entirely when the view reports none.
        if (bonusList != null) {
            params.put("bonusList", bonusList.toJSONString());
        }
        HttpReq req = new HttpReq(url, params);
        req.setWhat(WHAT_SUBMIT);
        // The request uses a 30-second timeout, shows a loading mask while it waits, and has
        // caching turned off, since each confirmation is a fresh request.
        req.setTimeout(30000);
        req.setShowMask(true);
        req.setShouldCache(false);
        HttpUtils.post(this, req, handler);
    }

    private void onSubmit(JSONObject jo) {
        if (jo.getBooleanValue("success")) {
            // The server's result replaces orderId, and that new id is what PayAct receives
            // through replaceAct, with "from" set to "orderForm".
            orderId = jo.getString("result");
            Bundle bundle = new Bundle();
            bundle.putString("orderId", orderId);
            bundle.putString("from", "orderForm");
            ActivityHelper.replaceAct(this, PayAct.class, bundle);
        }
        else {
            // On failure the server's msg is shown and the form stays open for another try.
            Toast.makeText(this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
        }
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

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
        // 更换收货地址
        case ACT_REQ_CHANGE_RECEIVER:
            switch (responseCode) {
            case ACT_RES_CHANGE_RECEIVER:
                // The address picker returns the chosen address as JSON text in the "data" extra.
                String objStr = intent.getStringExtra("data");
                JSONObject obj = JSONObject.parseObject(objStr);
                formView.setUserAddress(obj);
                break;
            default:
                break;
            }
            break;
        case 10001:
            switch (responseCode) {
            // Request 10001 with result 100011 carries a JSON array in "data", which replaces the
            // bonuses the form view uses.
            case 100011:
                // 使用优惠券返回
                String arrStr = intent.getStringExtra("data");
                JSONArray arr = JSON.parseArray(arrStr);
                formView.setUseBonus(arr);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

}
