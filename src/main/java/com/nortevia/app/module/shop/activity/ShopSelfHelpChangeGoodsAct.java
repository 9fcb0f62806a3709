/*
 * Product-change variant of the shop browse screen. On top of ShopAct's setup it requires a
 * "params" JSON extra and turns an item tap into a request to ShopGoodsDetailSelectorAct. The
 * tapped item's CUID, LABEL_CN and BM_CLASS_ID fields go to the selector under request code 11,
 * along with the unchanged params. A result of 11 from the selector is passed straight back to
 * this screen's caller before finishing.
 */
package com.nortevia.app.module.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.activity.ActivityHelper;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;

/**
 * 商城自助检测换件
 */
public class ShopSelfHelpChangeGoodsAct extends ShopAct {

    private JSONObject initParams = null;

    private ICallback onItemClickCallBack = new ICallback() {

        @Override
        public void onCallback(Object... objects) {
            // The second callback argument is taken as the tapped item's JSON record, and its
            // upper-case fields are renamed to camelCase keys for the selector.
            JSONObject data = (JSONObject) objects[1];
            Bundle bundle = new Bundle();
            JSONObject json = new JSONObject();
            json.put("cuid", data.getString("CUID"));
            json.put("labelCn", data.getString("LABEL_CN"));
            json.put("bmClassId", data.getString("BM_CLASS_ID"));
            bundle.putString("data", json.toJSONString());
            // initParams is forwarded unchanged, so the selector receives the same context this
            // screen was opened with.
            bundle.putString("params", initParams.toJSONString());
            ActivityHelper.toActForResult(ShopSelfHelpChangeGoodsAct.this, ShopGoodsDetailSelectorAct.class, bundle, 11);
        }
    };

    @Override
    protected void initAct(ArrayList<String> catList, ArrayList<String> itemList) {
        super.initAct(catList, itemList);

        setTitle("更换商品");
        shopView.setItemClickCallback(onItemClickCallBack);

        // 分析参数
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String paramsStr = bundle.getString("params");
            try {
                initParams = JSONObject.parseObject(paramsStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing or unparseable params extra closes the screen, because item taps depend on
        // initParams.
        if (initParams == null) {
            Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 11:
            switch (resultCode) {
            case 11:
                // Forwarding the selector's result code and intent lets the chosen item reach this
                // screen's caller in one step; any other code leaves this screen open.
                setResult(resultCode, data);
                finish();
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
