/*
 * Loads and shows extra detail images for a goods item on demand. setGoodsId must be called first.
 * loadData, reached through the more button or autoLoadData, swaps the button for a spinning
 * loading icon and sends a GET tagged WHAT_INIT. The Handler parses the reply, and setDetailData
 * stops the spinner. It then either appends one image row per result entry or brings the button
 * back and toasts the server message.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GoodsDetailMoreView extends LinearLayout implements View.OnClickListener {
    /**
     * Tag set on the request and returned in msg.what, which the Handler uses to route the reply
     * to setDetailData.
     */
    private static final int WHAT_INIT = 0x01;

    /**
     * Source of the "emm" request parameter through OperationLogMgr.getModelPath.
     */
    private final String modelName = "GoodsDetailMoreView";

    private String goodsId;

    private View moreBtn;
    private View moreLoadingView;
    private FontAwesomeText moreLoadingImg;
    private LinearLayout moreListView;

    public GoodsDetailMoreView(Context context) {
        super(context);
        initView();
    }

    public GoodsDetailMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.shop_goods_detail_more, this, true);
        setOrientation(VERTICAL);
        moreBtn = findViewById(R.id.shop_goods_detail_more_btn);
        moreBtn.setOnClickListener(this);
        moreLoadingView = findViewById(R.id.shop_goods_detail_more_loading);
        moreLoadingImg = (FontAwesomeText)findViewById(R.id.shop_goods_detail_more_loading_img);
        moreListView = (LinearLayout)findViewById(R.id.shop_goods_detail_more_list);
    }

    @Override
    public void onClick(View v) {
        if(v == moreBtn) {
            loadData();
        }
    }

    /**
     * Public way to start the same load as tapping the more button.
     */
    public void autoLoadData() {
        loadData();
    }

    /**
     * Does nothing while goodsId is null or blank, and the button stays in place. Otherwise, the
     * inline loading view is shown and the request is sent with the mask turned off.
     */
    @SuppressLint("HandlerLeak")
    private void loadData() {
        if(StringUtils.isNotBlank(goodsId)) {
            moreLoadingView.setVisibility(VISIBLE);
            moreLoadingImg.startRotate(getContext(), true, FontAwesomeText.AnimationSpeed.SLOW);
            moreBtn.setVisibility(GONE);

            String url = new StringBuilder(String.valueOf(MainApp.getAppCtx())).append("/GoodsAction/getGoodsMore.do").toString();
            Map<String, String> params = new HashMap<String, String>();
            params.put("emm", OperationLogMgr.getModelPath(modelName));
            params.put("goodsId", goodsId);

            HttpReq req = new HttpReq(url);
            req.setWhat(WHAT_INIT);
            req.setParams(params);
            req.setShowMask(false);
            HttpUtils.get(getContext(), req, handler);
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String rp = msg.getData().getString("response");
            JSONObject jo = JSONObject.parseObject(rp);
            switch (msg.what) {
                case WHAT_INIT:
                    setDetailData(jo);
                    break;
            }
        }
    };

    /**
     * The loading UI is hidden before the result is checked, so it stops on both success and
     * failure. Rows are appended to whatever the list already holds, and a missing "result" array
     * leaves the list visible but unchanged.
     */
    private void setDetailData(JSONObject jo) {
        moreLoadingView.setVisibility(GONE);
        moreLoadingImg.stopAnimation();

        if(jo.getBooleanValue("success")) {
            moreListView.setVisibility(VISIBLE);
            JSONArray arr = jo.getJSONArray("result");
            if(arr != null) {
                for(int i=0;i<arr.size();i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    View child = createImageView(obj);
                    moreListView.addView(child, layout);
                }
            }
        } else {
            moreBtn.setVisibility(VISIBLE);
            Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
        }
    }

    private View createImageView(JSONObject obj) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shop_goods_detail_more_item, null);
        NetworkImageView imgView = (NetworkImageView) view.findViewById(R.id.shop_goods_detail_more_item_img);

        String url = obj.getString("IMG");
        if(StringUtils.isNotBlank(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = new StringBuilder(String.valueOf(MainApp.getImageServerCtx())).append("/").append(url).toString();
        }
        imgView.setImageUrl(url, ImageUtils.getInstance(getContext()).getImageLoader());
        imgView.setErrorImageResId(R.drawable.ico_err_picture);
        imgView.setDefaultImageResId(R.drawable.ico_no_picture);
        imgView.setAutoHeight(true);

        return view;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }
}
