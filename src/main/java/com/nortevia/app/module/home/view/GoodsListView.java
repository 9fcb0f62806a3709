/*
 * Shows two product sections, hot and best, filled from paged HTTP requests whose responses come
 * back through one Handler. doRefresh reloads both sections from the start, and loadMore appends
 * another page of best items. Each request raises remoteCount and each handled response lowers it;
 * the loading spinner and the completion callbacks follow that count. The handler tells responses
 * apart by message what, records where the next best page starts, and passes the JSON to
 * setGoodsDatas, which builds rows with createItem.
 */
package com.nortevia.app.module.home.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 商品展示列表
 */
@SuppressLint("HandlerLeak")
public class GoodsListView extends FrameLayout {

	/**
	 * Message codes set on each request and read back in handleMessage and setGoodsDatas to pick
	 * the section, so the two must stay distinct.
	 */
	private static final int HANDLER_WHAT_HOT = 1;

	private static final int HANDLER_WHAT_BEST = 2;

	/**
	 * 布局填充类
	 */
	private LayoutInflater myInflater;

	/**
	 * 内容视图
	 */
	private LinearLayout myContentView;

	/**
	 * Completion callbacks. setLoadedStyle runs hotCb at most once and then clears it, while
	 * bestCb stays set and can run again after later batches.
	 */
	private ICallback bestCb;

	private ICallback hotCb;

	/**
	 * 精品商品视图
	 */
	private LinearLayout bestView;

	/**
	 * 热销的商品视图
	 */
	private LinearLayout hotView;

	/**
	 * 精品Item列表
	 */
	private LinearLayout bestListView;

	/**
	 * 热销Item列表
	 */
	private LinearLayout hotListView;

	/**
	 * 页面加载样式
	 */
	private LinearLayout loadingView;

	/**
	 * 加载图标
	 */
	private FontAwesomeText loadingImg;

	/**
	 * Start offset for the next best page, taken from the last best response as start plus limit.
	 * A refresh (start 0, limit 10) leaves 10, and a following loadMore (10, 5) leaves 15.
	 */
	private int bestLastIndex;

	/**
	 * Number of requests sent but not yet handled; the spinner stays up and the callbacks wait
	 * until it falls to zero.
	 */
	private int remoteCount = 0;

	/**
	 * {@inheritDoc}
	 */
	public GoodsListView(Context context) {
		super(context);
		initView();
	}

	/**
	 * {@inheritDoc}
	 */
	public GoodsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		myInflater = LayoutInflater.from(getContext());
		// Inflated without a parent and then added as this view's only child, so every section
		// lookup goes through myContentView.
		myContentView = (LinearLayout) myInflater.inflate(
				R.layout.home_body_goods, null);
		bestView = (LinearLayout) myContentView
				.findViewById(R.id.home_body_goods_best);
		bestListView = (LinearLayout) myContentView
				.findViewById(R.id.home_body_goods_bestlist);
		hotView = (LinearLayout) myContentView
				.findViewById(R.id.home_body_goods_hot);
		hotListView = (LinearLayout) myContentView
				.findViewById(R.id.home_body_goods_hotlist);
		loadingView = (LinearLayout) myContentView
				.findViewById(R.id.home_body_goods_loading);
		loadingImg = (FontAwesomeText) myContentView
				.findViewById(R.id.home_body_goods_loading_img);
		addView(myContentView);
	}

	/**
	 * 刷新页面数据
	 * 
	 * @param cb
	 *            加载结束后的回调
	 */
	public void doRefresh(ICallback cb, boolean shouldCache) {
		// Both slots get the same callback. setLoadedStyle invokes it once every pending request
		// has finished.
		hotCb = cb;
		bestCb = cb;
		// From an idle state this raises remoteCount to 2, so the shared callback fires only after
		// both the hot and the best responses are handled.
		loadHotData(0, 3, shouldCache);
		loadBestData(0, 10, shouldCache);
	}

	/**
	 * 加载更多
	 * 
	 * @param cb
	 *            加载结束后的回调
	 */
	public void loadMore(ICallback cb) {
		bestCb = cb;
		// Always cache-enabled and five items from bestLastIndex; before any best response has
		// arrived, that index is still 0.
		loadBestData(bestLastIndex, 5, true);
	}

	/**
	 * 加载热销商品
	 * 
	 * @param start
	 *            开始位置
	 * @param limit
	 *            分页大小
	 */
	private void loadHotData(int start, int limit, boolean shouldCache) {
		String url = MainApp.getAppCtx() + "/GoodsAction/hotGoods.do";
		HttpReq req = new HttpReq(url);
		req.setWhat(HANDLER_WHAT_HOT);
		req.setShowMask(false);
		req.setShouldCache(shouldCache);
		Map<String, String> params = new HashMap<String, String>();
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		req.setParams(params);
		// Counted before the request is sent, so the setLoadedStyle call at the end of
		// handleMessage balances it.
		setLoadingStyle();
		HttpUtils.get(getContext(), req, handler);
	}

	/**
	 * 加载精品商品
	 * 
	 * @param start
	 *            开始位置
	 * @param limit
	 *            分页大小
	 */
	private void loadBestData(int start, int limit, boolean shouldCache) {
		String url = MainApp.getAppCtx() + "/GoodsAction/bestGoods.do";
		HttpReq req = new HttpReq(url);
		req.setWhat(HANDLER_WHAT_BEST);
		req.setShowMask(false);
		req.setShouldCache(shouldCache);
		Map<String, String> params = new HashMap<String, String>();
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		req.setParams(params);
		setLoadingStyle();
		HttpUtils.get(getContext(), req, handler);
	}

	/**
	 * 设置加载样式
	 */
	private synchronized void setLoadingStyle() {
		remoteCount++;
		loadingView.setVisibility(View.VISIBLE);
		loadingImg.startRotate(getContext(), true,
				FontAwesomeText.AnimationSpeed.SLOW);
	}

	/**
	 * 设置加载结束样式
	 */
	private synchronized void setLoadedStyle() {
		// After a refresh, the two responses take the count from 2 to 1, where nothing happens,
		// and then from 1 to 0, which hides the spinner and runs the shared callback once. The
		// identity check below stops the same object from running twice.
		remoteCount--;
		// The hot callback is cleared once it runs; the best callback is not, so a later batch of
		// requests triggers it again.
		if (remoteCount <= 0) {
			loadingView.setVisibility(View.GONE);
			loadingImg.stopAnimation();
			ICallback hot = hotCb;
			hotCb = null;
			if (hot != null) {
				hot.onCallback();
			}
			if (bestCb != null && bestCb != hot) {
				bestCb.onCallback();
			}
		}
	}

	/**
	 * 设置商品信息
	 * 
	 * @param jo
	 *            JSON对象
	 */
	private void setGoodsDatas(JSONObject jo, int type) {
		LinearLayout parent = null;
		LinearLayout list = null;
		switch (type) {
		case HANDLER_WHAT_HOT:
			parent = hotView;
			list = hotListView;
			break;

		case HANDLER_WHAT_BEST:
			parent = bestView;
			list = bestListView;
			break;
		}
		// A type other than the two codes leaves parent null, and a response whose success flag is
		// false changes nothing, so the existing rows stay.
		if (parent != null && jo.getBooleanValue("success")) {
			List<GoodsInfo> goodList = new ArrayList<GoodsInfo>();
			String params = jo.getString("params");
			int start = JSON.parseObject(params).getIntValue("start");
			// Start 0 marks a fresh first page, so earlier rows are removed; any other start
			// appends after the rows already shown.
			if (start == 0) {
				list.removeAllViews();
			}
			JSONArray objList = jo.getJSONArray("result");
			for (int i = 0; i < objList.size(); i++) {
				JSONObject obj = objList.getJSONObject(i);
				GoodsInfo goods = new GoodsInfo();
				// Each result object is mapped by the server's column names; fastjson's value
				// getters read missing numeric fields as 0.
				goods.setName(obj.getString("LABEL_CN"));
				goods.setPrice(obj.getDoubleValue("SHOP_PRICE"));
				goods.setOrigPrice(obj.getDoubleValue("MARKET_PRICE"));
				goods.setSaleNum(obj.getString("SALESNUM"));
				goods.setImage(obj.getString("IMG"));
				goodList.add(goods);
				LinearLayout goodsView = createItem(goods);
				// i counts within this response, so the first row of each appended page also gets
				// the bottom-rounded background.
				if (i == 0) {
					goodsView.setBackgroundResource(R.drawable.com_round_rectangle_bottom);
				} else {
					goodsView
							.setBackgroundResource(R.drawable.com_round_rectangle);
				}
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 6.0F));
				list.addView(goodsView, layout);
			}
			// The section is hidden when the list holds no rows after this response, for example a
			// first page with an empty result.
			if (list.getChildCount() == 0) {
				parent.setVisibility(View.GONE);
			} else {
				parent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 创建一条商品项
	 * 
	 * @param goods
	 *            商品对象
	 * @return 商品项View
	 */
	private LinearLayout createItem(GoodsInfo goods) {
		LinearLayout goodsView = (LinearLayout) myInflater.inflate(
				R.layout.home_body_goods_item, null);
		TextView nameView = (TextView) goodsView
				.findViewById(R.id.home_body_goods_item_name);
		nameView.setText(goods.getName());
		TextView priceView = (TextView) goodsView
				.findViewById(R.id.home_body_goods_item_price);
		priceView.setText(goods.getPrice() + "");
		// The original price is shown, struck through, only when it is positive; otherwise the
		// view keeps the visibility set in the layout.
		if (goods.getOrigPrice() > 0) {
			TextView origPriceView = (TextView) goodsView
					.findViewById(R.id.home_body_goods_item_origprice);
			origPriceView.setVisibility(View.VISIBLE);
			origPriceView.setText(getResources().getString(R.string.price_unit)
					+ goods.getOrigPrice());
			origPriceView.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		}
		TextView saleView = (TextView) goodsView
				.findViewById(R.id.home_body_goods_item_sale);
		saleView.setText("已售：" + goods.getSaleNum() + "件");
		// Blank paths skip image loading. Relative paths are joined to the image server root with
		// a slash, so goods/1.jpg becomes root/goods/1.jpg.
		if (StringUtils.isNotBlank(goods.getImage())) {
			NetworkImageView imgView = (NetworkImageView) goodsView
					.findViewById(R.id.home_body_goods_item_img);
			String src = goods.getImage();
			if (!src.startsWith("http://") && !src.startsWith("https://")) {
				src = MainApp.getImageServerCtx() + "/" + src;
			}
			ImageReq req = new ImageReq(imgView, src);
			req.setErrorImgResId(R.drawable.ico_no_picture);
			req.setNoImgResId(R.drawable.ico_no_picture);
			ImageUtils.get(getContext(), req);
		}
		return goodsView;
	}

	/**
	 * 异步处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each response message carries the body under "response"; its params entry is itself
			// a JSON string, so it is parsed a second time.
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			String jpStr = jo.getString("params");
			JSONObject jp = JSONObject.parseObject(jpStr);
			switch (msg.what) {
			case HANDLER_WHAT_HOT:
				setGoodsDatas(jo, msg.what);
				break;

			case HANDLER_WHAT_BEST:
				bestLastIndex = jp.getIntValue("start") + jp.getIntValue("limit");
				setGoodsDatas(jo, msg.what);
				break;
			}
			// Runs for every handled message, including unknown codes, so each one lowers
			// remoteCount.
			setLoadedStyle();
		}
	};
}
