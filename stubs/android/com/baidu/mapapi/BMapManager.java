/*
 * Stand-in for the Baidu map SDK, which no registry serves: the map engine that a MapView is
 * registered with. The stand-in renders no map, so there is nothing to start; it keeps the key.
 */
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
	private final Application application;
	private String key;

	public BMapManager(Application application) {
		this.application = application;
	}

	/** Keeps the key; the listener (which may be null) is never called. */
	public boolean init(String key, Object listener) {
		this.key = key;
		return true;
	}

	/** Forgets the key; a destroyed manager is not used again. */
	public void destroy() {
		key = null;
	}
}
