/*
 * Stand-in for the Baidu location SDK, which no registry serves. It answers with the position that
 * Android's LocationManager holds: the last known location of the network provider, else of the
 * GPS provider (a run sets it, e.g. with Robolectric's ShadowLocationManager). That position is
 * given as a network fix (locType 161), with city, city code and address read from the Location's
 * extras ("city", "cityCode", "address"); without a position the answer is a failure (locType 62).
 * After start() or requestLocation() one answer is posted to the main thread and given to every
 * registered listener, as long as the client is still started then.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String TAG = "LocationClient";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private String ak;
	private boolean started;
	/** True while an answer is posted and not yet given, so start() and requestLocation() give one. */
	private boolean pending;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			pending = false;
			if (!started) {
				return;
			}
			BDLocation location = locate();
			// A copy, since a listener may stop the client or change the listeners.
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The access key; the stand-in asks no service with it. */
	public void setAK(String ak) {
		this.ak = ak;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		post();
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(deliver);
		pending = false;
	}

	/** Asks for one answer; ignored while the client is stopped. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		post();
		return 0;
	}

	private void post() {
		if (!pending) {
			pending = true;
			mainHandler.post(deliver);
		}
	}

	private BDLocation locate() {
		Location location = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location == null) {
					location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}
		} catch (RuntimeException e) {
			// A missing permission or provider is a failed fix.
			Log.w(TAG, "no location: " + e.getMessage());
		}
		return location != null ? new BDLocation(location) : new BDLocation();
	}
}
