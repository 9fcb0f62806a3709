/*
 * Opens a customer-service chat through the KFAPIs library. startServiceChat is the entry point:
 * if a session already exists for the current user, it opens the chat at once. Otherwise it shows
 * a mask and requests chat settings from the server; the response handler stores them, logs in to
 * KFAPIs with the returned user id and then, through unmask, opens the chat. The activaty field
 * holds the context of the latest call and is used by every later KFAPIs call, and loginUserId
 * records which app user the session belongs to.
 */
package com.nortevia.app.module.im.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.appkefu.lib.interfaces.KFAPIs;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.UserInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.mask.OnMaskCancelListener;
import com.lee.android.common.utils.HttpUtils;

public class IMMgr {

	private String customerService;
	private String title;
	private String autoMsg;
	private boolean menu;
	private int msgNum;
	private boolean robot;
	private String userId;
	private String userName;
	private boolean isConnect = false; // 是否连接服务器了
	private Context context;
	private Context activaty;

	public static final String SHARESTORE_IM_CONNECT_LOGIN = "sharestore_im_connect_login";
	public static final String SHARESTORE_IM_CONNECT_TOURIST = "sharestore_im_connect_tourist";
	private int connectCount = 0;
	private static IMMgr imMgr;
	/**
	 * Empty until connect sets it to the signed-in user name or to unLoginId.
	 */
	private String loginUserId = "";
	private String unLoginId = "unLogin";

	public IMMgr(Context context) {
		this.context = context;
	}

	private boolean openServiceChat;
	private boolean isLogin;

	private void getToKen() {
		String url = MainApp.getAppCtx() + "/IMAction/getToken.do";
		HttpReq req = new HttpReq(url);
		HttpUtils.get(context, req, new Handler() {
			public void handleMessage(Message msg) {
				String rp = msg.getData().getString("response");
				JSONObject obj = JSONObject.parseObject(rp);
				// Both branches go through unmask, which clears the mask and opens the chat once connected.
				if (obj.getBooleanValue("success")) {
					JSONObject js = obj.getJSONObject("result");
					customerService = js.getString("customerService");
					title = js.getString("title");
					autoMsg = js.getString("autoMsg");
					menu = js.getBooleanValue("menu");
					msgNum = js.getIntValue("msgNum");
					robot = js.getBooleanValue("robot");
					userId = js.getString("userId");
					userName = js.getString("userName");
					isConnect = true;
					connect();
					unmask(activaty);
				} else {
					isConnect = false;
					unmask(activaty);
					Toast.makeText(context, obj.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Logs out any earlier KFAPIs session first, ignoring failures, then logs in with the server's
	 * user id; the two branches differ only in the value recorded in loginUserId.
	 */
	private void connect() {
		try {
			KFAPIs.Logout(activaty);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (MainApp.getUserInfo() != null) {
			KFAPIs.loginWithUserID(userId, activaty);
			loginUserId = MainApp.getUserInfo().getUserName();
		} else {
			KFAPIs.loginWithUserID(userId, activaty);
			loginUserId = unLoginId;
		}
	}

	/**
	 * True when the app login changed since connect: e.g. a session made as a guest has
	 * loginUserId "unLogin", so once a user signs in the names differ and a new token is fetched.
	 */
	private boolean isChange() {
		UserInfo userInfo = MainApp.getUserInfo();
		if (userInfo != null) {
			if (!loginUserId.equals(userInfo.getUserName())) {
				return true;
			}
		} else {
			if (!loginUserId.equals(unLoginId)) {
				return true;
			}
		}
		return false;
	}

	public void startServiceChat(Context context) {
		try {
			activaty = context;
			// Both conditions are needed: a connected session that belongs to a different user
			// must be rebuilt before chatting.
			if (isConnect && !isChange()) {
				openChat();
			} else {
				mask(context);
				getToKen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void openChat() {
		KFAPIs.startChat(activaty, customerService, title, autoMsg,
				Boolean.valueOf(this.menu), this.msgNum,
				Boolean.valueOf(this.robot));
		KFAPIs.setTagNickname(userName, activaty);
	}

	private void mask(Context context) {
		openServiceChat = true;
		MaskHelper.mask(context, new OnMaskCancelListener() {
			public void cancel(Context context) {
			}
		});
	}

	private void unmask(Context context) {
		openServiceChat = false;
		MaskHelper.unmask(context);
		if (isConnect) openChat();
	}

}
