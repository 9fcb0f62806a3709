/*
 * Shows a package's detail page. The view stays hidden until refreshData stores the goods id and
 * category and requests the detail JSON. setDetailData then fills the prices, name, thumbnail,
 * sold and stock counts, comments and parameters, and makes the view visible. The car id is read
 * once at construction and sent with every request. Clicks go through onClick to a web page, the
 * comment list or the station screen, which use the ids saved by refreshData, so those clicks only
 * carry ids after refreshData has run.
 */
package com.nortevia.app.module.shop.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.WebviewAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.activity.GoodsCommentAct;
import com.nortevia.app.module.shop.activity.PackageStationAct;
import com.nortevia.app.module.shop.pojo.GoodsComment;
import com.nortevia.app.module.shop.pojo.GoodsDetailComment;
import com.nortevia.app.module.shop.pojo.GoodsParam;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PackageDetailView extends LinearLayout implements View.OnClickListener {
    /**
     * Both prices are shown with exactly two decimals, e.g. 12.5 becomes "12.50".
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    private TextView price;
    private TextView marketPrice;
    private TextView packageName;
    private NetworkImageView packageImage;
    private GoodsDetailCommentView commentView;
    private GoodsDetailParamView paramView;
    private GoodsDetailMoreView moreView;

    private RelativeLayout packageContentWeb;
    private RelativeLayout stationBtn;

    private String imageUrl;
    private String carId;
    private String cuid;
    private String categoryId;

    /**
     * Stays null until a response carries a non-blank WEB_URL; toWebAct checks it before opening
     * anything.
     */
    private String webUrl;
    /**
     * Passed to OperationLogMgr.getModelPath to build the "emm" request parameter.
     */
    private final String modelName = "PackageDetailView";

    private TextView countLeft;

    public PackageDetailView(Context context) {
        super(context);
        initView();
    }

    public PackageDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.shop_package_detail, this, true);
        // Kept hidden until setDetailData has filled every field, so an empty layout is never
        // shown.
        setVisibility(GONE);
        price = (TextView) findViewById(R.id.saled_price);
        marketPrice = (TextView) findViewById(R.id.market_price);
        // setFlags replaces all paint flags, so anti-aliasing is set together with strike-through
        // to keep the text smooth.
        marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        packageName = (TextView) findViewById(R.id.package_name);
        packageImage = (NetworkImageView) findViewById(R.id.package_detail_image);
        commentView = (GoodsDetailCommentView) findViewById(R.id.shop_package_detail_comment);
        commentView.setOnMoreClickListener(this);
        paramView = (GoodsDetailParamView) findViewById(R.id.shop_package_detail_param);
        moreView = (GoodsDetailMoreView) findViewById(R.id.shop_package_detail_more);
        packageContentWeb = (RelativeLayout) findViewById(R.id.package_content_webview);
        countLeft = (TextView)findViewById(R.id.saled_left);
        stationBtn = (RelativeLayout) findViewById(R.id.shop_package_detail_station);
        stationBtn.setOnClickListener(this);
        // Read only here, so the carId sent by loadData is fixed for the life of this view; "0" is
        // sent when no car info exists.
        CarInfo carInfo = MainApp.getCarInfo();
        if (carInfo != null) {
            carId = carInfo.getCuid();
        } else {
            carId = "0";
        }
    }

    /**
     * Saves cuid and categoryId for the click handlers, and gives moreView the goods id before it
     * loads its own data.
     */
    public void refreshData(String cuid, String categoryId) {
        this.cuid = cuid;
        this.categoryId = categoryId;
        moreView.setGoodsId(cuid);
        loadData(cuid, categoryId);
        moreView.autoLoadData();
    }

    private void loadData(String cuid, String categoryId) {
        String url = MainApp.getAppCtx() + "/PackageAction/getGoodsDetail.do";
        Map<String, String> params = new HashMap<>();
        params.put("goodsId", cuid);
        params.put("categoryId", categoryId);
        params.put("carId", carId);
        params.put("emm", OperationLogMgr.getModelPath(modelName));
        HttpReq req = new HttpReq(url, params);
        // The request is made with setShowMask(true) while the detail is fetched.
        req.setShowMask(true);
        HttpUtils.get(getContext(), req, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The body arrives under the "response" key of the message data; the "success"
                // flag chooses between filling the view and showing the server's "msg" as a toast.
                String rp = msg.getData().getString("response");
                JSONObject jo = JSON.parseObject(rp);
                if (jo.getBooleanValue("success")) {
                    JSONObject obj = jo.getJSONObject("result");
                    setDetailData(obj);
                } else {
                    Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setDetailData(JSONObject obj) {
        // Only a non-blank WEB_URL makes the content row clickable; otherwise it gets no listener
        // from this method.
        if(StringUtils.isNotBlank(obj.getString("WEB_URL"))) {
            webUrl = obj.getString("WEB_URL");
            packageContentWeb.setClickable(true);
            packageContentWeb.setOnClickListener(this);
        }

        if (StringUtils.isNotBlank(obj.getString("GOODS_THUMB"))) {
            // GOODS_THUMB is a path appended to the image server base; ico_car is shown while no
            // image is set and on load error.
            String url = MainApp.getImageServerCtx() + obj.getString("GOODS_THUMB");
            ImageReq req = new ImageReq(packageImage, url);
            req.setNoImgResId(R.drawable.ico_car);
            req.setErrorImgResId(R.drawable.ico_car);
            ImageUtils.get(getContext(), req);
        }
        packageName.setText(obj.getString("GOODS_NAME"));


        // SHOP_PRICE arrives as a string, e.g. "99.9", and is displayed as "￥99.90".
        Double dPrice = Double.valueOf(obj.getString("SHOP_PRICE"));
        price.setText("￥" + df.format(dPrice));

        // The sold/remaining line is written only when both keys are present; otherwise the
        // layout's text is left unchanged.
        if(obj.get("DISPLAY_SALEDNUM") != null && obj.get("STOCK_NUMBER") != null){
            String countLeft = "已售："+obj.getIntValue("DISPLAY_SALEDNUM")+" 份 "+"还剩下 "+obj.getIntValue("STOCK_NUMBER")+" 份";
            this.countLeft.setText(countLeft);
        }

        Double mPrice = Double.valueOf(obj.getString("MARKET_PRICE"));
        marketPrice.setText("￥" + df.format(mPrice));
        // The count and rank are always passed to commentView, even when no comment list is
        // attached.
        GoodsDetailComment commentData = new GoodsDetailComment();
        commentData.setNum(obj.getIntValue("COMMENT_NUM"));
        commentData.setScore(obj.getFloatValue("COMMENT_RANK"));
        JSONArray array = obj.getJSONArray("COMMENTS");
        if (array != null && array.size() > 0) {
            List<GoodsComment> comments = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                JSONObject commentObject = array.getJSONObject(i);
                GoodsComment data = new GoodsComment();
                data.setCommentId(commentObject.getString("COMMENT_ID"));
                data.setContent(commentObject.getString("CONTENT"));
                data.setUserName(commentObject.getString("USER_NAME"));
                data.setCommentRank(commentObject.getFloatValue("COMMENT_RANK"));
                data.setCommentType(commentObject.getString("COMMENT_TYPE"));
                long addTime = commentObject.getLongValue("ADD_TIME");
                // ADD_TIME is scaled by 1000 before formatting, e.g. 1500 becomes 1500000.
                data.setAddTime(DateUtils.getDateTime(1000 * addTime));
                data.setIpAddress(commentObject.getString("IP_ADDRESS"));
                comments.add(data);
            }
            commentData.setCommentList(comments);
        }
        commentView.refreshData(commentData);

        JSONArray params = obj.getJSONArray("PARAMS");
        // A missing or empty PARAMS array hides the parameter section instead of showing an empty
        // list.
        if (params != null && params.size() > 0) {
            List<GoodsParam> paramList = new ArrayList<>();
            for (int i = 0; i < params.size(); i++) {
                JSONObject paramData = params.getJSONObject(i);
                GoodsParam data = new GoodsParam();
                data.setName(paramData.getString("NAME"));
                data.setValue(paramData.getString("VALUE"));
                paramList.add(data);
            }
            paramView.refreshData(paramList);
            paramView.setVisibility(VISIBLE);
        } else {
            paramView.setVisibility(GONE);
        }

        // Made visible only after all fields are set.
        setVisibility(VISIBLE);
    }


    /**
     * Does nothing when no WEB_URL was received; the cast requires the view to live inside an
     * Activity, as do the other navigation methods.
     */
    private void toWebAct() {
        if (StringUtils.isNotBlank(webUrl)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", webUrl);
            bundle.putString("title", "套餐详情");
            ActivityHelper.toAct((Activity) getContext(), WebviewAct.class, bundle);
        }
    }

    private void toCommentAct() {
        Bundle bundle = new Bundle();
        bundle.putString("goodsId", cuid);
        // GoodsCommentAct receives only the goods id saved by refreshData.
        ActivityHelper.toAct((Activity) getContext(), GoodsCommentAct.class, bundle);
    }

    private void toStation() {
        Bundle bundle = new Bundle();
        bundle.putString("goodsId", cuid);
        bundle.putString("categoryId", categoryId);
        // PackageStationAct receives both ids saved by refreshData.
        ActivityHelper.toAct((Activity) getContext(), PackageStationAct.class, bundle);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by reference, so a click from any other view is ignored.
        if (view == packageContentWeb) {
            toWebAct();
        } else if (view == commentView) {
            toCommentAct();
        } else if (view == stationBtn) {
            toStation();
        }
    }
}
