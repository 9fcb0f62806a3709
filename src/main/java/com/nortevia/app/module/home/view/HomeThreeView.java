/*
 * Builds and drives one home screen body: it inflates a fixed layout, sizes and fills an
 * auto-scrolling advert wall from a server request, and routes taps on six service tiles to other
 * screens. Tiles that need a vehicle go through hasCar, which either allows navigation or shows a
 * popup asking the user to choose a car type. advertWallLoad and wallLoad together record how far
 * the advert load got, so wallRefresh can retry it. A one-time help overlay is shown the first
 * time the window gains focus, if the hint manager says it is still pending.
 */
package com.nortevia.app.module.home.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.app.module.common.view.AdvertWall;
import com.nortevia.app.module.shop.activity.PackageAct;
import com.nortevia.app.module.shop.activity.PackageDetailAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpGoodsAct;
import com.nortevia.app.module.station.activity.StationCleanListAct;
import com.nortevia.app.util.JSMgr;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.util.ArrayList;

public class HomeThreeView extends AbstractHomeBodyView implements View.OnClickListener{
	/**
	 * These three codes are passed as request codes when opening car selection, so the host
	 * Activity's result callback can tell which tile asked for it.
	 */
	public static final int SELF_PACKAGE      = 1111;      //单项服务
	public static final int NORMAL_PACKAGE    = 2222;      //常规保养
	public static final int SP_PACKAGE        = 3333;      //专项服务
	
	private HomeActionBarView barView;
	private AdvertWall advertWall;
	/**
	 * Set by createWall once a response has actually built the wall.
	 */
	private boolean advertWallLoad = false;
	/**
	 * Set as soon as the advert request is sent, before any response arrives.
	 */
	private boolean wallLoad       = false;
	private FrameLayout frameView;
	/** 单项服务 **/
	private View selfView;
	/** 常规保养 **/
	private View normalSelfView;
	/** 单项服务-标题 **/
	private TextView selfTitle;
	/** 常规保养-标题 **/
	private TextView normalTitle;
	/** 单项服务-描述 **/
	private TextView selfContent;
	/** 常规保养-描述 **/
	private TextView normalContent;
	/** 单项服务-图片 **/
	private NetworkImageView selfImg;
	/** 常规保养-图片 **/
	private NetworkImageView normalImg;
	private NetworkImageView commonPackImg;
	/** 咨询问答 **/
	private View questionView;
	/** 咨询问答-标题 **/
	private TextView questionTitle;
	/** 咨询问答-描述 **/
	private TextView questionContent;
	/** 咨询问答-图片 **/
	private NetworkImageView questionImg;
	
	/** 誉养必备 **/
	private View packView;
	/** 荣耀专享 **/
	private View rewardView;
	/** 精品常规保养 **/
	private View commonPackView;
	/** 誉养必备-标题 **/
	private TextView packTitle;
	/** 荣耀专享-标题 **/
	private TextView rewardTitle;
	/** 精品常规保养-标题 **/
	private TextView commonPackTitle;
	/** 誉养必备-描述 **/
	private TextView packContent;
	/** 荣耀专享-描述 **/
	private TextView rewardContent;
	private TextView commonPackContent;
	/** 誉养必备-图片 **/
	private NetworkImageView packImg;
	/** 荣耀专享-图片 **/
	private NetworkImageView rewardImg;
	private TextView txt1;
	private TextView txt2;
	public HomeThreeView(Context context) {
		super(context);
		init(context);
	}
	
	public HomeThreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater.from(getContext()).inflate(R.layout.home_body_three, this,true);
		barView = (HomeActionBarView)findViewById(R.id.homeactionview);
		//广告墙高度为屏幕高度的16%
		frameView = (FrameLayout)findViewById(R.id.adverwallcontent);
		int[] size = DisplayUtils.getSizePx(context);
		int height = size[1];
		// The advert area is 16% of the second value from getSizePx, using integer division: a
		// 1920 px height gives 1920*16/100 = 307 px.
		int advertHeight = height*16/100;
		// The cast requires the layout's parent of adverwallcontent to be a LinearLayout, or this
		// throws ClassCastException.
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) frameView.getLayoutParams();
		layout.height = advertHeight;
		frameView.setLayoutParams(layout);
		advertWall = (AdvertWall)findViewById(R.id.adverwall);
		
		selfView = findViewById(R.id.selfview);
		selfView.setOnClickListener(this);
		
		packView = findViewById(R.id.packageview);
		packView.setOnClickListener(this);
		
		questionView = findViewById(R.id.questionview);
		questionView.setOnClickListener(this);
		
		normalSelfView = findViewById(R.id.normalselfview);
		normalSelfView.setOnClickListener(this);
		
		rewardView = findViewById(R.id.rewardview);
		rewardView.setOnClickListener(this);
		
		commonPackView = findViewById(R.id.commonpackageview);
		commonPackView.setOnClickListener(this);
		
		
		initTextView();
		initImgView();
		
		// The advert request is sent during construction, so the wall starts loading before
		// refreshData is called.
		refreshAdvert();
	}
	
	private void initTextView(){
		selfTitle = (TextView)findViewById(R.id.selftitle);
		normalTitle = (TextView)findViewById(R.id.normaltitle);
		questionTitle = (TextView)findViewById(R.id.questiontitle);
		packTitle = (TextView)findViewById(R.id.package_title);
		rewardTitle = (TextView)findViewById(R.id.reward_title);
		commonPackTitle = (TextView)findViewById(R.id.commonpack_title);
		
		selfContent = (TextView)findViewById(R.id.selfcontent);
		normalContent = (TextView)findViewById(R.id.normalcontent);
		questionContent = (TextView)findViewById(R.id.questioncontent);
		packContent = (TextView)findViewById(R.id.package_content);
		rewardContent = (TextView)findViewById(R.id.reward_content);
		commonPackContent = (TextView)findViewById(R.id.commonpack_content);
		
		txt1 = (TextView)findViewById(R.id.ico_txt1);
		txt2 = (TextView)findViewById(R.id.ico_txt2);
		// Read once here; onWindowFocusChanged later uses and clears it to decide on the help
		// overlay.
		isShowHomeHelpHint = MainApp.getHintMgr().isShowHomeHelpHint();
	}
	
	private void initImgView(){
		selfImg = (NetworkImageView)findViewById(R.id.home_self_img);
		// Each default image is shown until a remote image is loaded into the view.
		selfImg.setDefaultImageResId(R.drawable.home_self_img);
		
		normalImg = (NetworkImageView)findViewById(R.id.package_img);
		normalImg.setDefaultImageResId(R.drawable.home_normal_img);
		
		questionImg = (NetworkImageView)findViewById(R.id.question_img);
		questionImg.setDefaultImageResId(R.drawable.home_question_img);
		
		packImg = (NetworkImageView)findViewById(R.id.home_package_img);
		packImg.setDefaultImageResId(R.drawable.home_package_img);
		
		rewardImg = (NetworkImageView)findViewById(R.id.home_register_reward);
		rewardImg.setDefaultImageResId(R.drawable.home_clear_car_img);
		
		commonPackImg = (NetworkImageView)findViewById(R.id.home_common_pack);
		commonPackImg.setDefaultImageResId(R.drawable.common_packview);
	}
	
	private void refreshAdvert(){
		String url = MainApp.getAppCtx()+"/SysAction/advertWall.do";
		HttpReq req = new HttpReq(url);
		// The response arrives on this Handler; the JSON "response" string is parsed, and only
		// when "success" is true is the "result" array passed to createWall.
		HttpUtils.get(getContext(), req, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String rp = msg.getData().getString("response");
				JSONObject obj = JSONObject.parseObject(rp);
				if(obj.getBooleanValue("success")){
					JSONArray array = obj.getJSONArray("result");
					createWall(array);
				}
			}
		});
		// This runs right after the request is queued, not after it succeeds. A failed or
		// unsuccessful response therefore leaves advertWallLoad false while wallLoad is true,
		// which is the case wallRefresh retries.
		wallLoad = true;
	}
	
	public void createWall(final JSONArray array){
		// Marked as loaded even when the array is null, so a null result stops wallRefresh from
		// retrying.
		advertWallLoad = true;
		ArrayList<View> datas = new ArrayList<View>();
		if(array!=null){
			boolean two = false;
			datas.addAll(createView(array));
			// With exactly two adverts, the views are built twice, giving four pages, and two=true
			// tells AdvertWall about the duplication. Any other count, including 0 or 1, yields
			// one page per entry.
			if(array.size()==2){
				datas.addAll(createView(array));
				two = true;
			}
			advertWall.setData(datas,two);
		}
	}
	
	private ArrayList<View> createView(JSONArray array){
		ArrayList<View> datas = new ArrayList<View>();
		for(int i=0;i<array.size();i++){
			final JSONObject obj = array.getJSONObject(i);
			final NetworkImageView imageView = new NetworkImageView(getContext());
			// The image path from IMG_URL is appended to the image server base, and the image
			// loads into the view asynchronously.
			ImageReq req = new ImageReq(imageView,MainApp.getImageServerCtx()+obj.getString("IMG_URL"));
			ImageUtils.get(getContext(), req);
			final String path = obj.getString("path");
			obj.getString("params");
			RelativeLayout rl = new RelativeLayout(getContext());
			rl.addView(imageView);
			try{
				// A missing or unparsable "color" is caught and printed, so that page simply keeps
				// no background colour instead of breaking the wall.
				int color = Color.parseColor(obj.getString("color"));
				rl.setBackgroundColor(color);
			}catch(Exception e){
				e.printStackTrace();
			}
			rl.setClickable(true);
			rl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap hands both the entry's "path" and the whole advert object to JSMgr,
					// which decides where to navigate.
					new JSMgr(getContext()).toAct(path, obj);
				}
			});
			datas.add(rl);
		}
		return datas;
	}
	
	@Override
	public void refreshData() {
		refreshCity();
		refreshCar();
	}
	
	private void refreshCity(){
		this.barView.initLocation();
		
	}
	
	private void refreshCar(){
		this.barView.refreshCarData();
	}
	
	public void wallRefresh(){
		// Retries only when the first request was sent but no wall was built. Once createWall has
		// run, later calls do nothing.
		if(advertWall!=null&&!advertWallLoad&&wallLoad){
			refreshAdvert();
		}
	}
	
	@Override
	public void changeAdvert(){
		advertWall.startAutoScroll();
	}
	
	@Override
	public void shutDown(){
		advertWall.stopAutoScroll();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields stored in init. The casts of
		// getContext() to Activity assume this view was inflated with an Activity context.
		if (v == selfView) {
			if (hasCar(SELF_PACKAGE, "self")) {
				ActivityHelper.toAct((Activity) getContext(),ShopSelfHelpAct.class, null);
			}
		} else if (v == normalSelfView) {
			// The regular-maintenance tile opens the goods list with pkg set to 1, gated by the
			// car check inside toPkgAct.
			toPkgAct(1);
		} else if (v == questionView) {
			MainApp.getImMgr().startServiceChat(getContext());
		} else if (v == packView) {
			if (hasCar(SP_PACKAGE, "special")) {
				ActivityHelper.toAct((Activity)getContext(),PackageAct.class,null);
			}
		} else if (v == rewardView) {
			ActivityHelper.toAct((Activity)getContext(),StationCleanListAct.class,null);
		}else if (v == commonPackView) {
			Bundle bundle = new Bundle();
			// The package detail screen is opened for a fixed goods id and category id; no car
			// check applies to this tile.
			bundle.putString("goodsId", "46038");
			bundle.putString("categoryId", "5f947e38-8a85-11e4-a45d-bbd7048cb3de");
			ActivityHelper.toAct((Activity)getContext(),PackageDetailAct.class,bundle);
		}
	}
	
	/**
	 * pkg is only forwarded in the Bundle; the car check here uses NORMAL_PACKAGE and the "normal"
	 * tag.
	 */
	private void toPkgAct(int pkg){
		if(hasCar(NORMAL_PACKAGE,"normal")){
			Bundle bundle = new Bundle();
			bundle.putInt("pkg", pkg);
			ActivityHelper.toAct((Activity) getContext(),ShopSelfHelpGoodsAct.class, bundle);
		}
	}
	
	PopupWindow popp;
	private boolean isShowHomeHelpHint;
	/**
	 * Returns true at once when a car is already set. Otherwise it shows the car-type prompt and
	 * returns false without waiting, so the caller never navigates on this tap. Navigation can
	 * only resume through the car selection screen's result, which comes back to the host Activity
	 * under requsetCode.
	 */
	private boolean hasCar(final int requsetCode,final String value){
		boolean hasCar = true;
		if(MainApp.getCarInfo()==null){
			hasCar = false;
			final PopupWindow window = new PopupWindow(getContext());
			window.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			window.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
			window.setFocusable(true);
			window.setOutsideTouchable(true);
			// The background drawable combined with outside-touchable lets touches outside the
			// popup, and the back key, dismiss it.
			window.setBackgroundDrawable(new BitmapDrawable());
			window.update();
					
			SelectDialogView dialog = new SelectDialogView(getContext());
			dialog.setTitle("您还未选择车型，请选择车型后继续操作。");
			dialog.setLeftText("取消");
			dialog.setRightText("去添加");
			dialog.setLeftCallBack(new ICallback() {
				@Override
				public void onCallback(Object... args) {
					if(window!=null){
						window.dismiss();
					}
				}
			});
			dialog.setRightCallBack(new ICallback() {
				@Override
				public void onCallback(Object... args) {
					Bundle bundle = new Bundle();
					// The tile's tag, for example "special" for the package tile, goes to
					// CarSelectAct under "package", alongside the request code.
					bundle.putString("package", value);
					ActivityHelper.toActForResult((Activity) getContext(),CarSelectAct.class, bundle, requsetCode);
					if(window!=null){
						window.dismiss();
					}
				}
			});
			window.setContentView(dialog);
			// Both popups are anchored to the same popupwindow_shop view with a -1,-1 offset and
			// cover the full screen.
			window.showAsDropDown(findViewById(R.id.popupwindow_shop), -1, -1);
		}
		return hasCar;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// The flag is cleared and the shown state is saved right after the first display, so the
		// overlay appears at most once per view instance and is not requested again once saved.
		if(hasWindowFocus && isShowHomeHelpHint){
			showHint();
			isShowHomeHelpHint = false;
			MainApp.getHintMgr().setHomeHelpHintShown(true);
		}
	}
	
	private void showHint(){
		// The overlay window is created on first use and reused after that, so its button listener
		// is attached only once.
		if(popp == null){
			View view = LayoutInflater.from(getContext()).inflate(R.layout.home_help_view, null);
			popp = new PopupWindow(view,-1,-1);
			popp.setFocusable(true);
			popp.setOutsideTouchable(true);
			popp.setBackgroundDrawable(new BitmapDrawable());
			popp.update();
			View btn = view.findViewById(R.id.home_help_btn);
			btn.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					popp.dismiss();
				}});
		}
		popp.showAsDropDown(findViewById(R.id.popupwindow_shop), -1, -1);
	}
}
