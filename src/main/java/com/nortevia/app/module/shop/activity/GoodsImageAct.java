/*
 * Fills the inherited image wall with a goods gallery. onCreate requires a "goodsId" extra, and
 * without it the screen closes with a toast. Otherwise refreshData issues a GET for the gallery.
 * The handler turns each entry into a NetworkImageView, starts its image load, and passes the
 * whole list to setDatas.
 */
package com.nortevia.app.module.shop.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.ImageWallAct;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * <b>商品图片墙Activity</b>
 */
public class GoodsImageAct extends ImageWallAct {
	private String goodsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			goodsId = bundle.getString("goodsId");
		}
		if (goodsId == null) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		refreshData();
	}

	private void refreshData() {
		// 加载商品图片
		String url = MainApp.getAppCtx() + "/GoodsAction/getGoodsGallery.do";
		HttpReq req  = new HttpReq(url);
		Map<String, String> params = new HashMap<String, String>();
		params.put("goodsId", goodsId);
		req.setParams(params);
		HttpUtils.get(this, req, handler);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			if (jo.getBooleanValue("success")) {
				List<NetworkImageView> datas = new ArrayList<NetworkImageView>();
				JSONArray list = jo.getJSONArray("result");
				for (int i = 0; i < list.size(); i++) {
					JSONObject obj = list.getJSONObject(i);
					NetworkImageView imageView = new NetworkImageView(GoodsImageAct.this);
					String url = obj.getString("IMG_URL");
					// Relative paths are prefixed with the image server context: "/a.jpg" becomes
					// getImageServerCtx() + "/a.jpg". Blank values and absolute http(s) URLs are
					// left as they are.
					if (StringUtils.isNotBlank(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
						url = MainApp.getImageServerCtx() + url;
					}
					ImageReq req = new ImageReq(imageView,url);
					// The same placeholder is used when the load fails and when there is no image.
					req.setErrorImgResId(R.drawable.ico_no_picture);
					req.setNoImgResId(R.drawable.ico_no_picture);
					ImageUtils.get(GoodsImageAct.this, req);
					datas.add(imageView);
				}

				// The wall is set once, after every view has been built. An unsuccessful response
				// leaves the wall unchanged.
				GoodsImageAct.this.setDatas(datas);
			}
		}
	};
}
