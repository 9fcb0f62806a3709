package com.nortevia.app.common;

import com.nortevia.app.BuildConfig;

/**
 * 日志配置
 *
 */
public class LogConfig {

	/**
	 * 日志标签
	 */
	public static String getTag(Class<?> cls) {
		return MainApp.TAG + "." + cls.getSimpleName();
	}

	/**
	 * 是否为调试状态（调试状态下才输出错误日志）
	 */
	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}
}
