/*
 * Stand-in for the Baidu location SDK, which no registry serves: the listener that a
 * LocationClient calls on the main thread with each fix it gives.
 */
package com.baidu.location;

public interface BDLocationListener {

	/** A fix (locType 161) or a failure (locType 62). */
	void onReceiveLocation(BDLocation location);

	/** Never called by the stand-in: it makes no POI search. */
	void onReceivePoi(BDLocation poiLocation);
}
