/*
 * Stand-in for the Baidu map SDK, which no registry serves: the overlay of the device's own
 * position. It keeps the data it is given; nothing is drawn.
 */
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	private final MapView mapView;
	private LocationData data;
	private boolean compass;

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableCompass() {
		compass = true;
	}

	public void setData(LocationData data) {
		this.data = data;
	}
}
