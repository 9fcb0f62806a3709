/*
 * Product detail screen with add-to-cart, buy-now and a cart-count badge. initAct reads the goods
 * cuid from the JSON "data" extra and loads the detail view. It shows the bottom button bar only
 * when a car is selected, because adding to the cart sends the car id. Each time the window
 * regains focus, a silent count request refreshes the badge. The cart and buy buttons post the
 * same addCart request, tagged with different what codes. A single handler then routes the reply:
 * a count updates the badge, a plain add shows a dialog, and a buy-now add opens the cart page.
 */
package com.nortevia.app.module.shop.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.mine.activity.MineCartAct;
import com.nortevia.app.module.shop.view.GoodsDetailView;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class GoodsDetailAct extends BaseActionBarReturnAct implements View.OnClickListener{
    
	private Map<String, Object> ext=new HashMap<String, Object>();
	/**
	 * These names go through OperationLogMgr.getModelPath into the "emm" parameter: modelName1 for
	 * a plain add and modelName2 for buy-now.
	 */
	private final String modelName1 = "addCart";
	private final String modelName2 = "rightnow";

	private GoodsDetailView detailView;

	protected String cuid;
	/**
	 * Holds the latest object passed by the detail view's data-change callback.
	 */
	protected JSONObject data;
	protected FrameLayout shopcarLayout;
	protected Button btnCart;
	protected Button btnBuy;

	/**
	 * These codes are set on each HttpReq and come back as msg.what, which is how the shared
	 * handler tells the three responses apart.
	 */
	private static final int WHAT_CART_COUNT = 1;
	private static final int WHAT_ADD_CART = 2;
	private static final int WHAT_ADD_CART_SLIENCE = 3; // 静默添加，即直接购买
	private ImageView numback, shopcar;
	private TextView btn_Num;
	private View bbarLayout;
	/**
	 * Set from the server count, and also incremented locally after each successful add. The badge
	 * is redrawn only by onCartCount, so it changes on the next count response.
	 */
	private int cartCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.goods_detail);
		// 初始化事件
		initAct();

		// cuid is assigned inside initAct, so this put must stay after it. If initAct finished
		// early, cuid is still null here.
		ext.put("goods_id", cuid);
	}

	protected void initAct() {
		setContentView(R.layout.shop_goods_detail);

		this.detailView = (GoodsDetailView) this.findViewById(R.id.shop_goods_detail_view);
		this.detailView.setOnDataChangeListener(new ICallback() {

			@Override
			public void onCallback(Object... args) {
				JSONObject obj = (JSONObject) args[0];
				data = obj;
			}
		});
        shopcar=(ImageView)findViewById(R.id.ico_shopcar);
		btn_Num = (TextView) findViewById(R.id.numbershow);
		btn_Num.setVisibility(View.GONE);
        numback=(ImageView)findViewById(R.id.numback);
        numback.setVisibility(View.GONE);
		shopcarLayout = (FrameLayout) findViewById(R.id.shpocarlayout);
		bbarLayout = findViewById(R.id.shop_goods_detail_btn_bar);
		// 获取参数
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// The extra is a JSON string, and only its "cuid" field is used as the goods id.
			String dataStr = bundle.getString("data");
			JSONObject data = JSONObject.parseObject(dataStr);
			cuid = data.getString("cuid");
		}
		if (cuid == null) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		// With no car chosen the buy and cart buttons are hidden, matching the car check that
		// addCart repeats at click time.
		CarInfo car = MainApp.getCarInfo();
		if (car != null) {
			bbarLayout.setVisibility(View.VISIBLE);
		} else {
			bbarLayout.setVisibility(View.GONE);
		}
		shopcar.setOnClickListener(this);
		this.btnCart = (Button) this.findViewById(R.id.shop_goods_detail_btn_cart);
		this.btnCart.setOnClickListener(this);
		this.btnBuy = (Button) this.findViewById(R.id.shop_goods_detail_btn_buy);
		this.btnBuy.setOnClickListener(this);

		this.detailView.refreshData(cuid);
 
	}


	/**
	 * Fetches the cart count without a mask. The number is hidden first so a stale value is not
	 * shown while the request is in flight.
	 */
	public void refreshData() {
		String url = MainApp.getAppCtx() + "/CartAction/countCart.do";
		
		HttpReq req  = new HttpReq(url);
		req.setShowMask(false);
		req.setWhat(WHAT_CART_COUNT);
		btn_Num.setVisibility(View.GONE);
		HttpUtils.get(this, req, handler);
	}

	/**
	 * Every reply carries its body under "response". When "success" is false, each branch shows
	 * the server's "msg" as a toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_CART_COUNT:
				if (jo.getBooleanValue("success")) {
					cartCount = jo.getIntValue("result");
					onCartCount();
				} else {
					Toast.makeText(GoodsDetailAct.this, jo.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case WHAT_ADD_CART:
				if (jo.getBooleanValue("success")) {
					onAddCart();
				} else {
					Toast.makeText(GoodsDetailAct.this, jo.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case WHAT_ADD_CART_SLIENCE:
				if (jo.getBooleanValue("success")) {
					toCart();
				} else {
					Toast.makeText(GoodsDetailAct.this, jo.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * For request code 10000 the selected car is read again. With a car, the bar reappears and the
	 * detail reloads for the same cuid. Without one, the bar is hidden.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10000: {
			CarInfo car = MainApp.getCarInfo();
			if (car != null) {
				bbarLayout.setVisibility(View.VISIBLE);
				this.detailView.refreshData(this.cuid);
			} else {
				bbarLayout.setVisibility(View.GONE);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_goods_detail_btn_cart:
			addCart(false);
			break;
		case R.id.shop_goods_detail_btn_buy:
			addCart(true);
			break;
		case R.id.ico_shopcar:
			toCart();
			break;
		}
	}
	
	private void toCart(){
		ActivityHelper.toAct(this, MineCartAct.class, null);
	}

	/**
	 * Posts a cart JSON such as {"CAR_ID":car cuid,"GOODS_ID":goods cuid}. When slience is true
	 * (buy-now), the what code makes the handler jump straight to the cart instead of showing the
	 * success dialog. If no car is selected, only a toast appears and no request is sent.
	 */
	private synchronized void addCart(boolean slience) {
		CarInfo car = MainApp.getCarInfo();
		if (car == null) {
			Toast.makeText(this, "还未选择车型", Toast.LENGTH_LONG).show();
		} else {
			// Switches the cart icon to its active drawable before the request is sent, whatever
			// the outcome.
			shopcar.setBackgroundResource(R.drawable.nav_04_active);
			String url = MainApp.getAppCtx() + "/CartAction/addCart.do";
			Map<String, String> params = new HashMap<String, String>();
			JSONObject cart = new JSONObject();
			cart.put("CAR_ID", car.getCuid());
			cart.put("GOODS_ID", cuid);
			params.put("cart", cart.toJSONString());
			if (slience) {
				params.put("emm", OperationLogMgr.getModelPath(modelName2));
			} else {
				params.put("emm", OperationLogMgr.getModelPath(modelName1));
			}

			HttpReq req = new HttpReq(url);
			req.setParams(params);
			if (slience) {
				req.setWhat(WHAT_ADD_CART_SLIENCE);
			} else {
				req.setWhat(WHAT_ADD_CART);
			}
			req.setShowMask(true);
			req.setMaskText("正在添加，请稍候...");
			HttpUtils.post(this, req, handler);
		}
	}

	/**
	 * The positive button opens the cart page and the negative button only closes the dialog. The
	 * count increment does not touch the badge until the next count reply.
	 */
	private void onAddCart() {
		cartCount++;
		new AlertDialog.Builder(this)
				.setTitle("添加成功！")
				.setMessage("商品已经成功加入购物车？")
				.setPositiveButton("去购物车", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						toCart();
					}
				})
				.setNegativeButton("再逛逛", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * The badge and its background are shown only for a positive count. For example, 3 shows "3",
	 * while 0 hides both views.
	 */
	private void onCartCount() {
		if (cartCount > 0) {
			numback.setVisibility(View.VISIBLE);
			btn_Num.setVisibility(View.VISIBLE);
			btn_Num.setText(cartCount + "");
		} else {
			numback.setVisibility(View.GONE);
			btn_Num.setVisibility(View.GONE);
		}
	}

	/**
	 * Regaining focus happens on first display and after returning from another screen or a
	 * dialog, so the count is fetched again each time.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			refreshData();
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

	 
}
