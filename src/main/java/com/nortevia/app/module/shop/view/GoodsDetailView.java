/*
 * Shows the detail of one goods item and keeps it hidden until the first successful load.
 * refreshData stores the goods id and sends an HTTP GET, and the response comes back through the
 * Handler as WHAT_INIT. setDetailData then fills the name, image wall, prices, sales and stock
 * counts, the car-fit banner, the comment summary and the parameter list. After that it shows the
 * view and passes the result object to the data-change listener. Taps on the image wall, no-car
 * banner, web-detail area and comment section all go through onClick, which starts other
 * activities. Those starts cast the context to Activity, so the view must be hosted by one.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.WebviewAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.app.module.common.view.ImageWallView;
import com.nortevia.app.module.shop.activity.GoodsCommentAct;
import com.nortevia.app.module.shop.activity.GoodsImageAct;
import com.nortevia.app.module.shop.pojo.GoodsComment;
import com.nortevia.app.module.shop.pojo.GoodsDetailComment;
import com.nortevia.app.module.shop.pojo.GoodsParam;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GoodsDetailView extends LinearLayout implements View.OnClickListener{
	/**
	 * Sent as the "emm" request parameter through OperationLogMgr.getModelPath.
	 */
	private final String modelName = "GoodsDetailView";
	private final static int WHAT_INIT = 1;
	private String cuid;
	private String webUrl = null;

	private GoodsDetailCommentView commentView;
	private GoodsDetailParamView paramView;
	private GoodsDetailMoreView moreView;
	private View noCarView;
	private LinearLayout adjustView;
	private FontAwesomeText adjustImg;
	private TextView adjustText;
	private TextView myCarText;
	private RelativeLayout webView;
	
	private TextView itemGoodsNameView;
	private ImageWallView itemGoodsImageView;
	private TextView itemGoodsPriceView;
	private TextView itemGoodsOrigPriceUnitView;
	private TextView itemGoodsOrigPriceView;
	private TextView itemGoodsSaleView;
	private TextView itemGoodsStoreNumView;
	private TextView itemGoodsRemark;
	
	private ICallback onDataChangeListener;
	
	protected JSONObject data;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle extra = msg.getData();
			String rp = extra.getString("response");
			JSONObject jo = JSONObject.parseObject(rp);

			switch (msg.what) {
			case WHAT_INIT:
				setDetailData(jo);
				break;
			}
		}
	};

	public GoodsDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public GoodsDetailView(Context context) {
		super(context);
		initView();
	}
	
	private void initView(){
		LayoutInflater.from(getContext()).inflate(R.layout.shop_goods_detail_view, this, true); 
		// Stays GONE until setDetailData handles a successful response, so no empty fields are
		// shown.
		setVisibility(View.GONE);
		noCarView = findViewById(R.id.shop_goods_detail_nocar);
		noCarView.setOnClickListener(this);
		adjustView = (LinearLayout)findViewById(R.id.shop_goods_detail_adjustcar);
		adjustImg = (FontAwesomeText)findViewById(R.id.shop_goods_detail_adjust_img);
		adjustText = (TextView)findViewById(R.id.shop_goods_detail_adjust_msg);
		myCarText = (TextView)findViewById(R.id.shop_goods_detail_mycar);
		commentView = (GoodsDetailCommentView)findViewById(R.id.shop_goods_detail_comment);
		// The comment view's "more" tap reaches onClick, which opens the comment list when the
		// tapped view has the shop_goods_detail_comment id.
		commentView.setOnMoreClickListener(this);
		webView = (RelativeLayout)findViewById(R.id.shop_goods_detail_web);
		paramView = (GoodsDetailParamView)findViewById(R.id.shop_goods_detail_param);
		CarInfo carInfo = MainApp.getCarInfo();
		// The car banner is set here from the car selected at inflation time, and setDetailData
		// sets it again on every load because the selected car can change.
		if(carInfo != null){
			myCarText.setText(carInfo.getCarName());
			adjustView.setVisibility(View.VISIBLE);
			noCarView.setVisibility(View.GONE);
		}else{
			adjustView.setVisibility(View.GONE);
			noCarView.setVisibility(View.VISIBLE);
		}
		moreView = (GoodsDetailMoreView)findViewById(R.id.shop_goods_detail_more);
		initGoodsItems();
	}
	
	private void initGoodsItems(){
		itemGoodsNameView = (TextView)findViewById(R.id.shop_goods_detail_name);
		itemGoodsImageView = (ImageWallView)findViewById(R.id.shop_goods_detail_img);
		// The image wall reports taps through a callback instead of an OnClickListener. It
		// forwards itself to onClick, and the shop_goods_detail_img case opens the image activity.
		itemGoodsImageView.setOnClickCallback(new ICallback() {
			@Override
			public void onCallback(Object... objs) {
				onClick(itemGoodsImageView);
			}
		});
		itemGoodsPriceView = (TextView)findViewById(R.id.shop_goods_detail_price);
		itemGoodsOrigPriceView = (TextView)findViewById(R.id.shop_goods_detail_origprice);
		// Paint.setFlags replaces every existing flag, so anti-aliasing is set again next to
		// strike-through for the original price and its unit.
		itemGoodsOrigPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		itemGoodsOrigPriceUnitView = (TextView)findViewById(R.id.shop_goods_detail_origprice_unit_cn);
		itemGoodsOrigPriceUnitView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		itemGoodsSaleView = (TextView)findViewById(R.id.shop_goods_detail_sale);
		itemGoodsStoreNumView = (TextView)findViewById(R.id.shop_goods_detail_storenum);
		itemGoodsRemark = (TextView)findViewById(R.id.shop_goods_detail_remark);
	}
	
	/** 获取商品基本数据及相关信息 */
	public void refreshData(String cuid){
		// Stored first because loadData and every activity launch read cuid.
		this.cuid = cuid;
		moreView.setGoodsId(cuid);
		loadData();
	}
	
	/** 获取商品基本数据及相关信息 */
	private void loadData(){
		// The server receives the goods id, the city only when a location is known, and the
		// selected car id. It gets "0" when no car is selected, so it can judge whether the goods
		// fit the car.
		String url = MainApp.getAppCtx() + "/GoodsAction/getGoods.do";
		HttpReq req = new HttpReq(url);
		req.setWhat(WHAT_INIT);
		req.setShowMask(true);
		Map<String,String> params = new HashMap<String,String>();
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		params.put("goodsId", cuid);
		LocationInfo locationInfo = MainApp.getLastLocationInfo();
		if(locationInfo != null){
			params.put("city", locationInfo.getCityName());
		}
		CarInfo carInfo = MainApp.getCarInfo();
		if(carInfo != null){
			params.put("carId", carInfo.getCuid());
		}else{
			params.put("carId", "0");
		}
		req.setParams(params);
		HttpUtils.get(getContext(), req, handler);
	}
	
	private void setDetailData(JSONObject jo){
		// When "success" is false nothing changes, so on the first load the view stays hidden.
		if(jo.getBooleanValue("success")){
			JSONObject obj = jo.getJSONObject("result");
			this.data = obj;
			
			webUrl = obj.getString("WEB_URL");
			// The click listener is attached only for a non-blank URL, and toWebAct checks the URL
			// again before opening anything.
			if(StringUtils.isNotBlank(webUrl)){
				webView.setClickable(true);
				webView.setOnClickListener(this);
			}
			
			itemGoodsNameView.setText(obj.getString("LABEL_CN"));
			String url = obj.getString("GOODS_IMG");
			if(StringUtils.isNotBlank(url) && !url.startsWith("http://") && !url.startsWith("https://")){
				url = MainApp.getImageServerCtx() + url;
			}
			
			JSONArray images = obj.getJSONArray("IMAGES");
			itemGoodsImageView.refreshData(images);
			itemGoodsPriceView.setText(obj.getString("SHOP_PRICE"));
			// The original price is only made visible when MARKET_PRICE is non-blank; otherwise
			// its visibility stays as the layout defines it.
			if(StringUtils.isNotBlank(obj.getString("MARKET_PRICE"))){
				itemGoodsOrigPriceView.setText(obj.getString("MARKET_PRICE"));	
				itemGoodsOrigPriceView.setVisibility(VISIBLE);
			}
			// Counts are wrapped in fixed text, e.g. SALESNUM 12 gives "已售：12件".
			itemGoodsSaleView.setText("已售："+obj.getString("SALESNUM")+"件");
			itemGoodsStoreNumView.setText("库存："+obj.getString("GOODS_NUMBER")+"件");
			if(StringUtils.isNotBlank(obj.getString("REMARK"))){
				itemGoodsRemark.setText(obj.getString("REMARK"));
			}
			
			CarInfo carInfo = MainApp.getCarInfo();
			if(carInfo != null){
				// getIntValue yields 0 when IS_ADJUST is absent, so a missing flag shows the
				// warning icon and the not-fitting text. Any non-zero value, e.g. 1, shows the
				// check icon.
				int isAdjust = obj.getIntValue("IS_ADJUST");
				if(isAdjust == 0){
					adjustImg.setIcon("fa-info");
					adjustImg.setTextColor(getResources().getColor(R.color.bbutton_warning));
					adjustText.setText(getResources().getString(R.string.goods_detail_notadjust));
					adjustText.setTextColor(getResources().getColor(R.color.theme_light));
				}else{
					if(isAdjust == 0){
						adjustImg.setIcon("fa-info");
						adjustImg.setTextColor(getResources().getColor(R.color.bbutton_warning));
						adjustText.setText(getResources().getString(R.string.goods_detail_notadjust));
					}else{
						adjustImg.setIcon("fa-check");
						adjustImg.setTextColor(getResources().getColor(R.color.bbutton_success));
						adjustText.setText(getResources().getString(R.string.goods_detail_adjust));
						adjustImg.setTextColor(getResources().getColor(R.color.bbutton_success));
						adjustText.setText(getResources().getString(R.string.goods_detail_adjust));
					}
					// Gray text marks the fitting case, while the not-fitting case above uses the
					// light theme color.
					adjustText.setTextColor(getResources().getColor(R.color.theme_font_gray));
				}
				myCarText.setText(carInfo.getCarName());
				adjustView.setVisibility(View.VISIBLE);
				noCarView.setVisibility(View.GONE);
			}else{
				adjustView.setVisibility(View.GONE);
				noCarView.setVisibility(View.VISIBLE);
			}
			
			GoodsDetailComment commentData = new GoodsDetailComment();
			// Count and rating default to 0 when absent, so the summary can still show a product
			// with no comments.
			commentData.setNum(obj.getIntValue("COMMENT_NUM"));
			commentData.setScore(obj.getFloatValue("COMMENT_RANK"));
			JSONArray comments = obj.getJSONArray("COMMENTS");
			// The comment list is only set when at least one comment arrived, but
			// commentView.refreshData always runs so the count and score are shown.
			if(comments != null && comments.size() > 0){
				List<GoodsComment> commentList = new ArrayList<GoodsComment>();
				for(int i = 0; i < comments.size(); i++){
					JSONObject comment = comments.getJSONObject(i);
					GoodsComment data = new GoodsComment();
					data.setCommentId(comment.getString("COMMENT_ID"));
					data.setContent(comment.getString("CONTENT"));
					data.setUserName(comment.getString("USER_NAME"));
					data.setCommentRank(comment.getFloat("COMMENT_RANK"));
					data.setCommentType(comment.getString("COMMENT_TYPE"));
					long addTime = comment.getLongValue("ADD_TIME");
					// ADD_TIME is in seconds and is multiplied by 1000 for the millisecond value
					// DateUtils expects, e.g. 1500000000 becomes 1500000000000.
					data.setAddTime(DateUtils.getDateTime(addTime*1000));
					data.setIpAddress(comment.getString("IP_ADDRESS"));
					commentList.add(data);
				}
				commentData.setCommentList(commentList);
			}
			commentView.refreshData(commentData);
			
			JSONArray params = obj.getJSONArray("PARAMS");
			// The parameter section is hidden when PARAMS is missing or empty and shown only when
			// it has rows.
			if(params != null && params.size() > 0){
				List<GoodsParam> paramList = new ArrayList<GoodsParam>();
				for(int i = 0; i < params.size(); i++){
					JSONObject param = params.getJSONObject(i);
					GoodsParam data = new GoodsParam();
					data.setName(param.getString("NAME"));
					data.setValue(param.getString("VALUE"));
					paramList.add(data);
				}
				paramView.refreshData(paramList);
				paramView.setVisibility(VISIBLE);
			}else{
				paramView.setVisibility(GONE);
			}
			this.setVisibility(VISIBLE);
			
			// The listener gets the same result object stored in data, so callers can read raw
			// fields this view does not show.
			if(onDataChangeListener != null){
				onDataChangeListener.onCallback(this.data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId){
		case R.id.shop_goods_detail_img:
			toImageWall();
			break;
		case R.id.shop_goods_detail_nocar:
			toSelectCar();
			break;
		case R.id.shop_goods_detail_web:
			toWebAct();
			break;
		case R.id.shop_goods_detail_comment:
			toCommentAct();
			break;
		}
	}
	
	private void toCommentAct(){
		Bundle bundle = new Bundle();
		// cuid is null if this runs before refreshData.
		bundle.putString("goodsId", cuid);
		ActivityHelper.toAct((Activity)getContext(), GoodsCommentAct.class, bundle);
	}
	
	private void toImageWall(){
		Bundle bundle = new Bundle();
		bundle.putString("goodsId", cuid);
		ActivityHelper.toAct((Activity)getContext(), GoodsImageAct.class, bundle);
	}
	
	private void toWebAct(){
		if(StringUtils.isNotBlank(webUrl)){
	        Bundle bundle = new Bundle();
	        bundle.putString("url", webUrl);
	        bundle.putString("title", "商品详情");
	        ActivityHelper.toAct((Activity)getContext(), WebviewAct.class, bundle);
	        OperationLogMgr.getInstance().logClientInfo("goodsdetailweb");
		}
	}
	
	private void toSelectCar(){
        // Request code 10000 returns the selected car to the hosting Activity's onActivityResult,
        // not to this view.
        ActivityHelper.toActForResult((Activity)getContext(), CarSelectAct.class, null, 10000);
	}

	public void setOnDataChangeListener(ICallback onDataChangeListener) {
		this.onDataChangeListener = onDataChangeListener;
	}
}
