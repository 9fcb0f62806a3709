/*
 * Stand-in for the appkefu customer-service chat SDK, which no registry serves: there is no chat
 * service here, so it opens nothing. It records the calls in static fields that a run can read.
 */
package com.appkefu.lib.interfaces;

import android.content.Context;

public class KFAPIs {
	/** The user id of the last login, null before any and after a logout. */
	public static String loginUserId;
	public static int loginCount;
	public static int logoutCount;
	/** The arguments of the last startChat, null before. */
	public static String chatCustomerService;
	public static String chatTitle;
	public static String chatAutoMsg;
	public static Boolean chatMenu;
	public static int chatMsgNum;
	public static Boolean chatRobot;
	public static int chatCount;
	/** The nickname of the last setTagNickname. */
	public static String tagNickname;

	public static void Logout(Context context) {
		loginUserId = null;
		logoutCount++;
	}

	public static void loginWithUserID(String userId, Context context) {
		loginUserId = userId;
		loginCount++;
	}

	/** Would open the chat with customerService; records it only. */
	public static void startChat(Context context, String customerService, String title, String autoMsg,
			Boolean menu, int msgNum, Boolean robot) {
		chatCustomerService = customerService;
		chatTitle = title;
		chatAutoMsg = autoMsg;
		chatMenu = menu;
		chatMsgNum = msgNum;
		chatRobot = robot;
		chatCount++;
	}

	public static void setTagNickname(String nickname, Context context) {
		tagNickname = nickname;
	}
}
