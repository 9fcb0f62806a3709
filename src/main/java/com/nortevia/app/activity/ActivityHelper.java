package com.nortevia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 界面跳转帮助类
 *
 */
public class ActivityHelper {

	/**
	 * 打开界面
	 * @param activity 当前界面
	 * @param cls 目标界面
	 * @param bundle 参数（可为空），作为Intent的extras传递
	 */
	public static void toAct(Activity activity, Class<?> cls, Bundle bundle) {
		activity.startActivity(createIntent(activity, cls, bundle));
	}

	/**
	 * 打开界面，并等待其返回结果
	 */
	public static void toActForResult(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
		activity.startActivityForResult(createIntent(activity, cls, bundle), requestCode);
	}

	/**
	 * 打开界面，并关闭当前界面
	 */
	public static void replaceAct(Activity activity, Class<?> cls, Bundle bundle) {
		activity.startActivity(createIntent(activity, cls, bundle));
		activity.finish();
	}

	/**
	 * 回到目标界面：清除其上的所有界面，目标界面重新创建以读取新的参数，并关闭当前界面
	 */
	public static void replaceAct2Top(Activity activity, Class<?> cls, Bundle bundle) {
		Intent intent = createIntent(activity, cls, bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	private static Intent createIntent(Activity activity, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		return intent;
	}
}
