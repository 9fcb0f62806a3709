/*
 * Stand-in for the Baidu map SDK, which no registry serves: the position shown by a
 * MyLocationOverlay.
 */
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	/** Direction in degrees. */
	public float direction;
}
