/*
 * Holds one lazily created LocationClient, set up once for GPS, full addresses, bd09ll
 * coordinates, no cache and up to five POIs within 500. getLoc makes the given listener the only
 * registered one, changes the scan span if it differs, starts the client if needed and then
 * requests a location. start and stop only toggle this shared client.
 */
package com.nortevia.app.location;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nortevia.app.common.MainApp;

public class BdLocUtils {

	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private volatile static BdLocUtils instance;
	private LocationClient mLocClient;
	private BDLocationListener lastListener;

	private BdLocUtils() {
		super();
		mLocClient = new LocationClient(MainApp.getMyContext());
		mLocClient.setAK(MainApp.getEnvProp("baidu.key", ""));
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setAddrType("all");
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(0);
		option.disableCache(true);// 禁止启用缓存定位

		option.setPoiNumber(5); // 最多返回POI个数
		option.setPoiDistance(500); // poi查询距离
		option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息
		mLocClient.setLocOption(option);
	}

	public static BdLocUtils getInstance() {
		if (instance == null) {
			synchronized (BdLocUtils.class) {
				if (instance == null) {
					instance = new BdLocUtils();
				}
			}
		}
		return instance;
	}

	public static void getLoc(final AbstractBDLocListener listener) {
		// The abstract listener gets the shared client so it can stop it itself; the request then
		// uses scan span 0.
		listener.setClient(getInstance().mLocClient);
		BdLocUtils.getLoc(listener, 0);
	}

	public static void getLoc(BDLocationListener listener, Integer scanSpan) {
		BdLocUtils lu = getInstance();
		LocationClientOption option = lu.mLocClient.getLocOption();
		// getScanSpan is boxed for equals; the span is changed while the client is stopped, and
		// the start below runs it again.
		if (scanSpan != null && !scanSpan.equals(option.getScanSpan())) {
			if (lu.mLocClient.isStarted()) {
				lu.mLocClient.stop();
			}
			option.setScanSpan(scanSpan);
		}
		// Only the latest listener stays registered, so an earlier caller stops getting results.
		if (lu.lastListener != null) {
			lu.mLocClient.unRegisterLocationListener(lu.lastListener);
		}
		lu.lastListener = listener;
		lu.mLocClient.registerLocationListener(listener);
		if (!lu.mLocClient.isStarted()) {
			lu.mLocClient.start();
		}
		lu.mLocClient.requestLocation();
	}

	public static void start() {
		if (!getInstance().mLocClient.isStarted()) {
			getInstance().mLocClient.start();
		}
	}

	public static void stop() {
		if (getInstance().mLocClient.isStarted()) {
			getInstance().mLocClient.stop();
		}
	}

}
