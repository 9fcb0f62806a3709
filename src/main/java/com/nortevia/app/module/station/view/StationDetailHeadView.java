/*
 * Fills the header of a station detail page from the station's JSON object: name, comment count,
 * star score, image wall and official-station badge. setViewData stores SERVICE_ID in cuid, which
 * the click handlers need before they open the comment screen. It also keeps IMAGES so that
 * tapping the image wall can pass them to the full image screen as a JSON string. The view expects
 * its Context to be an Activity, because both navigation and the missing-data path cast it.
 */
package com.nortevia.app.module.station.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.module.common.activity.ImageWallCopyAct;
import com.nortevia.app.module.common.view.ImageWallView;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.station.activity.StationCommentAct;

import org.apache.commons.lang3.StringUtils;

/**
 * 维修站信息详情页面头部view
 * */
public class StationDetailHeadView extends FrameLayout implements
		View.OnClickListener {

	private ImageWallView imgs;
	private TextView name;
	private StarView score;
	private TextView commentCount;
	private String cuid;// 根据查询所评论的维修站id
	private RelativeLayout identification;
	private NetworkImageView locationView;
	private TextView locationtxt;

	private JSONArray images;
	private View wallView;
	private ImageView countImg;
	/**
	 * Passes the images array from the last setViewData call under the key "datas", serialized
	 * with fastjson.
	 */
	private OnClickListener toImgWall = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			bundle.putString("datas", JSONObject.toJSONString(images));
			ActivityHelper.toAct((Activity) getContext(),
					ImageWallCopyAct.class, bundle);
		}
	};

	public StationDetailHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public StationDetailHeadView(Context context) {
		super(context);
		initView();
	}

	@SuppressLint("ResourceAsColor")
	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.station_detail_head_view, this, true);
		imgs = (ImageWallView) findViewById(R.id.station_imgs);
		name = (TextView) findViewById(R.id.station_name);
		score = (StarView) findViewById(R.id.station_score);
		// The header stars use the theme color and size 10; the location image shows a built-in
		// drawable as its default.
		score.setStarColor(R.color.theme_light);
		score.setStarSize(10);

		commentCount = (TextView) findViewById(R.id.station_comment_count);
		commentCount.setOnClickListener(this);
		identification=(RelativeLayout)findViewById(R.id.station_location_view);

		wallView = findViewById(R.id.imgwallactview);
		wallView.setClickable(true);
		wallView.setOnClickListener(toImgWall);

		locationView = (NetworkImageView) findViewById(R.id.location_imgview);
		locationView.setDefaultImageResId(R.drawable.locatiol);
		locationtxt = (TextView) findViewById(R.id.location_txtview);
		this.countImg = (ImageView) findViewById(R.id.station_conut_img);
		this.countImg.setOnClickListener(this);
	}

	public void setViewData(JSONObject obj) {
		if (obj != null) {
			cuid = obj.getString("SERVICE_ID");
			name.setText(obj.getString("SERVICE_NAME"));
			// COMMENT_TOTAL is read with getIntValue, so a missing value prints as 0; with no
			// comments the stars show a full 5 instead of SERVICE_SCORE.
			commentCount.setText(new StringBuilder().append(obj.getIntValue("COMMENT_TOTAL")).append("人评论").toString());
			if(obj.getIntValue("COMMENT_TOTAL")==0){
				score.setScore(5f);		
			}else{
				score.setScore(obj.getFloatValue("SERVICE_SCORE"));		
			}
			images = obj.getJSONArray("IMAGES");
			imgs.refreshData(images);
			// The badge is hidden with INVISIBLE rather than GONE, so its space in the layout is
			// kept.
			if (obj.getBooleanValue("OFFICAL")) {
				identification.setVisibility(View.VISIBLE);
			} else {
				identification.setVisibility(View.INVISIBLE);
			}
		} else {
			// A null object is treated as missing input: a short toast is shown and the hosting
			// Activity is closed.
			Toast.makeText(getContext(), "缺少参数", Toast.LENGTH_SHORT).show();
			((Activity) getContext()).finish();
		}
	}

	/**
	 * 所需的参数id
	 */
	@Override
	public void onClick(View view) {
		// The comment count text and the count image both open StationCommentAct with the station
		// id under the key "id"; neither does anything until setViewData has supplied a non-blank
		// cuid.
		if (view == this.commentCount && StringUtils.isNotBlank(cuid)) {
			Bundle bundle = new Bundle();
			bundle.putString("id", cuid);
			ActivityHelper
					.toAct((Activity) getContext(), StationCommentAct.class,
							bundle);
		} else if (view == this.countImg && StringUtils.isNotBlank(cuid)) {
			Bundle bundle = new Bundle();
			bundle.putString("id", cuid);
			ActivityHelper
					.toAct((Activity) getContext(), StationCommentAct.class,
							bundle);
		}
	}
}
