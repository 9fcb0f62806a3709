/*
 * Shows the details of one service station. refreshData stores the id, shows a loading mask and
 * requests the detail with HttpUtils.get, which hands the reply to handler as a "response" string.
 * On success, setData fills the image wall, name, address and phone colour, builds a
 * StationDetailComment from COMMENT_NUM, SERVICE_SCORE and COMMENTS, and then notifies
 * onLoadListener. The view stays hidden until that first successful load. Clicks then use the
 * stored result: the phone starts a call, the address icon opens GisAct at the station's
 * coordinates, and the comment area opens StationCommentAct for the id passed to refreshData.
 */
package com.nortevia.app.module.station.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.GisAct;
import com.nortevia.app.module.common.view.ImageWallView;
import com.nortevia.app.module.station.activity.StationCommentAct;
import com.nortevia.app.module.station.pojo.StationComment;
import com.nortevia.app.module.station.pojo.StationDetailComment;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StationDetailView extends LinearLayout implements View.OnClickListener {
    private JSONObject data;
    /**
     * Station id from the last refreshData call; onClick passes it on to the comment screen.
     */
    private String cuid;
    private ImageWallView imgWallView;// 图片墙
    private TextView nameView;// 名称
    private ImageView addressImgView;
    private TextView addressView;// 详细地址
    private FontAwesomeText phoneView;
    private StationDetailCommentView commentView;// 评论视图

    private ICallback onLoadListener;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The request result arrives as a JSON string under the "response" key of the message
            // data; only a true "success" flag leads to setData.
            String rp = msg.getData().getString("response");
            JSONObject jo = JSONObject.parseObject(rp);
            if (jo.getBooleanValue("success")) {
                setData(jo.getJSONObject("result"));
            } else {
                Toast.makeText(getContext(), "获取服务店信息失败！",
                        Toast.LENGTH_LONG).show();
            }
        };
    };

    public StationDetailView(Context context) {
        super(context);
        initView();
    }

    public StationDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.station_detail_view, this, true);

        this.setOrientation(VERTICAL);
        this.setBackgroundResource(R.color.theme_bg);

        // Hidden until setData runs, so an empty layout is never shown and no child can be clicked
        // while data is still null.
        this.setVisibility(View.GONE);

        imgWallView = (ImageWallView) findViewById(R.id.station_detail_view_imgwall);
        int[] size = DisplayUtils.getSizePx(getContext());
        // Can run only after inflation, which attaches the wall to this layout and gives it layout
        // params; the height is the first element of the array from DisplayUtils.getSizePx.
        imgWallView.getLayoutParams().height = size[0];

        nameView = (TextView) findViewById(R.id.station_detail_view_name);
        addressImgView = (ImageView) findViewById(R.id.station_detail_view_address_img1);
        addressImgView.setOnClickListener(this);
        
        addressView = (TextView) findViewById(R.id.station_detail_view_address);
        phoneView = (FontAwesomeText) findViewById(R.id.station_detail_view_phone);
        phoneView.setOnClickListener(this);

        commentView = (StationDetailCommentView) findViewById(R.id.station_detail_view_comment);
        commentView.setOnMoreClickListener(this);
    }

    public void refreshData(String cuid) {
        this.cuid = cuid;

        // The station id goes as the "stationId" query parameter; the reply is handled by handler
        // on the thread that built this view.
        String url = MainApp.getAppCtx() + "/StationAction/detail.do";

        Map<String, String> params = new HashMap<String, String>();
        params.put("stationId", cuid);

        HttpReq req = new HttpReq(url, params);
        req.setShowMask(true);
        
        MaskHelper.mask(getContext(), "正在加载，请稍后");

        HttpUtils.get(getContext(), req, handler);
    }

    private void setData(JSONObject data) {
        this.data = data;

        this.setVisibility(View.VISIBLE);

        JSONArray images = this.data.getJSONArray("IMAGES");
        imgWallView.refreshData(images);

        nameView.setText(this.data.getString("SERVICE_NAME"));

        addressView.setText(this.data.getString("SERVICE_ADDRESS"));

        String servicePhone = this.data.getString("SERVICE_PHONE");
        // The colour shows whether a number exists, and onClick checks the same blank test before
        // dialling.
        if (StringUtils.isNotBlank(servicePhone)) {
            phoneView.setTextColor(getResources().getColor(
                    R.color.theme_light));
        } else {
            phoneView.setTextColor(getResources().getColor(
                    R.color.theme_font_thin2));
        }

        StationDetailComment commentData = new StationDetailComment();
        // fastjson's getIntValue and getFloatValue return 0 when the key is missing, so a station
        // without ratings shows zero rather than failing.
        commentData.setNum(this.data.getIntValue("COMMENT_NUM"));
        commentData.setScore(this.data.getFloatValue("SERVICE_SCORE"));

        JSONArray comments = this.data.getJSONArray("COMMENTS");
        // With COMMENTS missing or empty, no list is set on commentData and the comment view gets
        // only the count and score.
        if (comments != null && comments.size() > 0) {
            List<StationComment> commentList = new ArrayList<StationComment>();
            for (int i = 0; i < comments.size(); i++) {
                JSONObject comment = comments.getJSONObject(i);

                StationComment stationComment = new StationComment();
                stationComment.setCommentId(comment.getString("COMMENT_ID"));
                stationComment.setContent(comment.getString("CONTENT"));
                stationComment.setUserName(comment.getString("USER_NAME"));
                // Unlike the three ranks below, this uses getFloat, which gives null rather than 0
                // when COMMENT_RANK is missing.
                stationComment.setCommentRank(comment.getFloat("COMMENT_RANK"));
                stationComment.setCommentType(comment.getString("COMMENT_TYPE"));
                long addTime = comment.getLongValue("ADD_TIME");
                // ADD_TIME is in seconds and is read as a long, so the multiply to milliseconds
                // cannot overflow, e.g. 1500000000 becomes 1500000000000.
                stationComment.setAddTime(DateUtils.getDateTime(addTime * 1000));
                stationComment.setIpAddress(comment.getString("IP_ADDRESS"));
                stationComment.setAttitudeRank(comment
                        .getFloatValue("ATTITUDE_RANK"));
                stationComment.setQualityRank(comment
                        .getFloatValue("QUALITY_RANK"));
                stationComment.setEnvironmentRank(comment
                        .getFloatValue("ENVIRONMENT_RANK"));

                // Only the CONTENT of the first entry in REPLYLIST is kept as the reply; any other
                // replies are ignored.
                if (comment.getJSONArray("REPLYLIST") != null
                        && comment.getJSONArray("REPLYLIST").size() > 0) {
                    stationComment.setReply(comment.getJSONArray("REPLYLIST")
                            .getJSONObject(0).getString("CONTENT"));
                }

                commentList.add(stationComment);
            }
            commentData.setCommentList(commentList);
        }

        commentView.refreshData(commentData);
        
        // Runs after every view is filled and receives the raw result object.
        if (onLoadListener != null) {
            onLoadListener.onCallback(this.data);
        }
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public void onClick(View v) {
        if (v == phoneView) {
            String servicePhone = data.getString("SERVICE_PHONE");
            if (StringUtils.isNotBlank(servicePhone)) {
                // ACTION_CALL places the call directly instead of opening the dialer, which
                // Android allows only with the CALL_PHONE permission.
                Intent phoneIntent = new Intent(
                        "android.intent.action.CALL", Uri.parse("tel:"
                                + servicePhone));
                getContext().startActivity(phoneIntent);
            }
        } else if (v == addressImgView) {    	    
            double longitude = data.getDoubleValue("LONGITUDE");
            double latitude = data.getDoubleValue("LATITUDE");
            // Missing coordinates read as 0.0, so a zero or negative value on either axis skips
            // the map.
            if (longitude > 0 && latitude > 0) {
            	Bundle bundle = new Bundle();

            	List<JSONObject> params = new ArrayList<JSONObject>();
            	JSONObject obj = new JSONObject();
            	obj.put("cuid", data.getIntValue("SERVICE_ID"));
            	obj.put("labelCn", data.getString("SERVICE_NAME"));
            	// The value is latitude first, e.g. latitude 30.5 and longitude 114.3 give
            	// "30.5,114.3".
            	obj.put("geo", latitude + "," + longitude);
            	params.add(obj);
            	
            	// The map screen receives a one-element JSON array string under the "params" key.
            	bundle.putString("params", JSONArray.toJSONString(params));
            	
            	// The cast requires this view to be hosted directly in an Activity context.
            	ActivityHelper.toAct((Activity) getContext(), GisAct.class, bundle);
            }
        } else if (v == commentView) {
            Bundle bundle = new Bundle();
            bundle.putString("id", cuid);
            ActivityHelper.toAct((Activity) getContext(),
                    StationCommentAct.class, bundle);
        }
    }

    public void setOnLoadListener(ICallback onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

}
