/*
 * Stand-in for the Baidu map SDK, which no registry serves: moves and zooms a MapView. It keeps
 * the centre and the zoom level; there is no animation.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;
	private GeoPoint center;
	private float zoom = 12;
	private boolean clickEnabled;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public float setZoom(float zoom) {
		this.zoom = zoom;
		return zoom;
	}

	public void enableClick(boolean enabled) {
		clickEnabled = enabled;
	}

	/** Centres the map on the point (null is ignored). */
	public void animateTo(GeoPoint point) {
		if (point != null) {
			center = point;
		}
	}

	/** Zooms so that a box of these spans (millionths of a degree) fits; the level is kept only. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int span = Math.max(Math.max(latSpanE6, lonSpanE6), 1);
		// Each level halves the span shown; level 18 shows about 0.005 degrees.
		float level = 18 - (float) (Math.log(span / 5000.0) / Math.log(2));
		zoom = Math.max(3, Math.min(19, Math.round(level)));
	}
}
