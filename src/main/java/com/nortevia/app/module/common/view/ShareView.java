/*
 * Provides a share panel with four buttons: cancel, WeChat chat, WeChat moments, and the system
 * share chooser. initView creates the WeChat API handle and registers the app with a key read from
 * an environment property, then wires all four buttons to onClick. Every button calls the cancel
 * callback after doing its work, so the host can close the panel the same way in each case. Both
 * WeChat buttons send the same fixed web-page message through sentMsg and differ only in the
 * target scene.
 */
package com.nortevia.app.module.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.utils.Utils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 标识手机系统中支持的分享方式
 * 
 * 
 */
public class ShareView extends FrameLayout implements View.OnClickListener {

	/**
	 * Created and registered once per view in initView; used by sentMsg.
	 */
	private IWXAPI api;
	/**
	 * Despite its name, it runs after every button, not only after cancel.
	 */
	private ICallback onCancleClickListener;

	public void setOnCancleClickListener(ICallback onCancleClickListener) {
		this.onCancleClickListener = onCancleClickListener;
	}

	private View cancle, weixin, quanzi, other;

	public ShareView(Context context) {
		super(context);
		initView(context);
	}

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Side length in pixels of the square thumbnail attached to WeChat messages.
	 */
	private static final int THUMB_SIZE = 150;

	private void initView(Context context) {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(context, MainApp.getEnvProp("weixin.key", ""), true);
		api.registerApp(MainApp.getEnvProp("weixin.key", ""));

		LayoutInflater.from(getContext()).inflate(R.layout.com_share, this, true);
		cancle = findViewById(R.id.cancle);
		cancle.setOnClickListener(this);
		weixin = findViewById(R.id.wx1);
		weixin.setOnClickListener(this);
		quanzi = findViewById(R.id.wx2);
		quanzi.setOnClickListener(this);
		other = findViewById(R.id.other);
		other.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == cancle) {
			if (onCancleClickListener != null) {
				onCancleClickListener.onCallback();
			}
		} else if (v == weixin) {
			// WXSceneSession sends the message to a chat; WXSceneTimeline at the next branch posts
			// it to moments.
			sentMsg(SendMessageToWX.Req.WXSceneSession);
			if (onCancleClickListener != null) {
				onCancleClickListener.onCallback();
			}
		} else if (v == quanzi) {
			sentMsg(SendMessageToWX.Req.WXSceneTimeline);
			if (onCancleClickListener != null) {
				onCancleClickListener.onCallback();
			}
		} else if (v == other) {
			// The view's context must be an Activity, because it is cast to Activity to launch the
			// chooser.
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_SUBJECT, "你的车健康吗？");

			intent.putExtra(Intent.EXTRA_TEXT, "养车就上路安达......下载路安达客户端:http://m.app-portal.example/CarServer/SysAction/getApp.do");

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			((Activity) getContext()).startActivity(Intent.createChooser(intent, "分享到："));

			if (onCancleClickListener != null) {
				onCancleClickListener.onCallback();
			}
		}
	}

	/**
	 * Sends a web-page card with a fixed link, title and description, using the launcher icon as
	 * its thumbnail.
	 */
	private void sentMsg(int scene) {

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://m.app-portal.example/CarServer/SysAction/getApp.do";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "你的车健康吗？";
		msg.description = "养车就上路安达......";
		// The full-size icon is decoded, scaled to THUMB_SIZE by THUMB_SIZE, and the original
		// bitmap is recycled once the scaled copy exists.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();
		msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = scene;
		this.api.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// The transaction tag is the type followed by the current time in milliseconds; a null
		// type gives the milliseconds alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
