/*
 * Stand-in for the Baidu map SDK, which no registry serves: an overlay of markers, held in a list.
 * Nothing is drawn; a tap on a marker is simulated by calling onTap(index).
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {
	private final Drawable defaultMarker;
	private final MapView mapView;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public OverlayItem getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	/** A tap on the marker at index; true when handled. */
	public boolean onTap(int index) {
		return false;
	}

	/** A tap on the map outside the markers; true when handled. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** The middle of the box that holds all markers, or null without markers. */
	public GeoPoint getCenter() {
		if (items.isEmpty()) {
			return null;
		}
		return new GeoPoint((minLat() + maxLat()) / 2, (minLon() + maxLon()) / 2);
	}

	/** The height in millionths of a degree of the box that holds all markers. */
	public int getLatSpanE6() {
		return items.isEmpty() ? 0 : maxLat() - minLat();
	}

	/** The width in millionths of a degree of the box that holds all markers. */
	public int getLonSpanE6() {
		return items.isEmpty() ? 0 : maxLon() - minLon();
	}

	private int minLat() {
		int v = Integer.MAX_VALUE;
		for (OverlayItem item : items) {
			v = Math.min(v, item.getPoint().getLatitudeE6());
		}
		return v;
	}

	private int maxLat() {
		int v = Integer.MIN_VALUE;
		for (OverlayItem item : items) {
			v = Math.max(v, item.getPoint().getLatitudeE6());
		}
		return v;
	}

	private int minLon() {
		int v = Integer.MAX_VALUE;
		for (OverlayItem item : items) {
			v = Math.min(v, item.getPoint().getLongitudeE6());
		}
		return v;
	}

	private int maxLon() {
		int v = Integer.MIN_VALUE;
		for (OverlayItem item : items) {
			v = Math.max(v, item.getPoint().getLongitudeE6());
		}
		return v;
	}
}
