/*
 * Package detail screen with a single buy-now action. onCreate requires extras carrying goodsId
 * and categoryId, and initAct collects the city from the last location and the selected car id. A
 * logged-in user's click posts a panic-buying request holding a one-item cart list. A reply with
 * an orderId opens PackageOrderFormAct with that id and the category. A logged-out user is offered
 * the login screen instead.
 */
package com.nortevia.app.module.shop.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.nortevia.app.module.mine.pojo.CartInfo;
import com.nortevia.app.module.shop.view.PackageDetailView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PackageDetailAct extends BaseActionBarReturnAct implements
		View.OnClickListener {

    private PackageDetailView pkDetailView;
    private String goodsId;
    private String carId;
    private String categoryId;
    private Button toBuy;
    private String city;
    Map<String,Object> ext;
    private final String modelName = "packageRigthnow";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("套餐详情");
		// Without extras the screen closes at once, so initAct never runs.
		if (this.getIntent().getExtras() != null) {
			Bundle bundle=getIntent().getExtras();
			  goodsId=bundle.getString("goodsId");
			  categoryId=bundle.getString("categoryId");
			ext=new HashMap<String, Object>();
			ext.put("packageId", goodsId);
		} else {
			Toast.makeText(this, "没有当前该套餐的详情...", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		initAct();
	}

	/**
	 * city stays null when no location is known. carId falls back to the string "0" when no car is
	 * selected.
	 */
	private void initAct() {
		LocationInfo info=MainApp.getLastLocationInfo();
		if(info!=null){
			city=info.getCityName();
		}
		CarInfo carInfo=MainApp.getCarInfo();
		if(carInfo!=null){
			carId=carInfo.getCuid();
		}else {
			carId=0+"";
		}
		setContentView(R.layout.shop_package_detail_act);
		pkDetailView=(PackageDetailView) findViewById(R.id.package_detail_info);
		// bbarLayout is declared further down the class.
		bbarLayout=(RelativeLayout) findViewById(R.id.shop_package_detail_bbar);
		toBuy=(Button) findViewById(R.id.tobuy);
		toBuy.setOnClickListener(this);
		pkDetailView.refreshData(goodsId,categoryId);
	}

	/**
	 * Builds a list with one CartInfo of quantity 1 whose goods holds only the id. The mask is
	 * raised before the post and removed first thing in the reply handler, so it clears on both
	 * success and failure.
	 */
	private void toBuy(){
		List<CartInfo> cartList=new ArrayList<CartInfo>();
		CartInfo cart=new CartInfo();
		cart.setNum(1);
		GoodsInfo goods=new GoodsInfo();
		goods.setGoodsId(goodsId);
		cart.setGoods(goods);
		cartList.add(cart);
		MaskHelper.mask(this, "正在提交...");
		String url=MainApp.getAppCtx()+"/PackageAction/auth/panicBuying.do";
		Map<String,String> params=new HashMap<String, String>();
		params.put("city", city);
		params.put("carId", carId);
		params.put("categoryId", categoryId);
		params.put("cartList", JSON.toJSONString(cartList));
		params.put("emm",OperationLogMgr.getModelPath(modelName));
		HttpReq req=new HttpReq(url,params);
		HttpUtils.post(this, req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				MaskHelper.unmask(PackageDetailAct.this);
				String rp = msg.getData().getString("response");
				JSONObject json=JSONObject.parseObject(rp);
				
				if (json.getBooleanValue("success")){
					JSONObject obj=json.getJSONObject("result");
					doBuy(obj);
				}else{
					// Falls back to a generic busy message when the server's "msg" is blank.
					String reason;
					if(StringUtils.isNotBlank(json.getString("msg"))){
						reason=json.getString("msg");
					}else {
						reason="服务器繁忙，请稍候再试一下！";
					}
					Toast.makeText(PackageDetailAct.this, reason, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Navigates only when the result is non-null and has a non-blank orderId. Otherwise nothing
	 * further happens after the mask is removed.
	 */
	private void doBuy(JSONObject obj){
		if(obj!=null){
			if(StringUtils.isNotBlank(obj.getString("orderId"))){
				Bundle bundle=new Bundle();
				JSONObject data=new JSONObject();
				data.put("orderId", obj.getString("orderId"));
				data.put("categoryId", categoryId);
				bundle.putString("data", data.toJSONString());
				ActivityHelper.toAct(this, PackageOrderFormAct.class, bundle);
			}
		}
	}
	
	private RelativeLayout bbarLayout;

	@Override
	public void onClick(View view) {
	// Login is checked at click time, so logging in elsewhere takes effect on the next tap.
	UserInfo info=MainApp.getUserInfo();
		   if(view==toBuy){
				if(info!=null){
					toBuy();
				}else {
				new AlertDialog.Builder(this)
				.setTitle(
						"您当前尚未登录，是否登录购买？")
				.setPositiveButton("登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface arg0,
									int arg1) {
								// Login is started without a result callback, so after logging in
								// the user must tap buy again.
								ActivityHelper.toAct(
										PackageDetailAct.this,
										LoginAct.class, null);

							}

						}).show();
				}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

}
