/*
 * Stand-in for the Baidu map SDK, which no registry serves: a plain View that shows only a
 * colour, with its overlays held in a list and no map tiles. Once shown it tells its listener
 * onMapLoadFinish().
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.BMapManager;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private MKMapViewListener listener;
	private boolean zoomControls;
	private boolean loaded;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xD8));
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls = on;
	}

	public MapController getController() {
		return controller;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	/** Drops the overlays and the listener; a destroyed view is not used again. */
	public void destroy() {
		overlays.clear();
		listener = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!loaded) {
			loaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onMapLoadFinish();
					}
				}
			});
		}
	}
}
