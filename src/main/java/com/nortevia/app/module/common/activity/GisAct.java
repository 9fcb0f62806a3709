/*
 * Shows a Baidu map centred on the device's last known location and can draw a set of markers
 * passed in as a JSON array in the "params" extra. A BMapManager is created and initialized before
 * the layout that holds the MapView is inflated, and both are destroyed in onDestroy. All markers
 * go into one MyOverlay, and the first marker becomes mCurItem. That item gates both the pan to
 * the overlay's centre and, once the map finishes loading, the zoom that fits every marker on
 * screen. Tapping a marker updates mCurItem.
 */
package com.nortevia.app.module.common.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用地图显示页面
 */
public class GisAct extends BaseActionBarReturnAct {
	private BMapManager mBMapMan = null;

	private MapView mMapView;

	private MapController mMapController = null;

	private MyLocationOverlay myLocationOverlay = null;
	private MyOverlay mOverlay = null;
	private OverlayItem mCurItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		initAct();
	}

	private void initAct() {
		setTitle("地图定位");

		mBMapMan = new BMapManager(getApplication());
		// The key comes from the environment property "baidu.key", with an empty default.
		mBMapMan.init(MainApp.getEnvProp("baidu.key", ""), null);

		setContentView(R.layout.common_gis);
		mMapView = (MapView) findViewById(R.id.common_gis_map);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(14);
		mMapController.enableClick(true);
		mMapView.regMapViewListener(mBMapMan, mMapListener);

		// The location overlay is added before setCurLocation, which then gives it position data.
		myLocationOverlay = new MyLocationOverlay(mMapView);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();

		setCurLocation();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String params = bundle.getString("params");
			if (StringUtils.isNotBlank(params)) {
				// A type of 2 selects the second service icon; any other value, including a
				// missing type (which reads as 0), selects the first.
				int type = bundle.getInt("type");
				if (type == 2) {
					mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.service_icon2),
							mMapView);
				} else {
					mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.service_icon1),
							mMapView);
				}
				mMapView.getOverlays().add(mOverlay);

				// Each element needs "geo" as "lat,lon", which is converted to integer
				// microdegrees; for example, "39.9,116.4" becomes GeoPoint(39900000, 116400000).
				// The marker title is labelCn and its snippet is cuid.
				List<JSONObject> datas = JSON.parseArray(params,
						JSONObject.class);
				if (datas != null) {
					int i = 0;
					for (JSONObject data : datas) {
						String geo = data.getString("geo");
						String[] geos = StringUtils.split(geo, ",");
						double mLat = Double.parseDouble(geos[0]);
						double mLon = Double.parseDouble(geos[1]);
						String cuid = data.getString("cuid");
						String labelCn = data.getString("labelCn");

						GeoPoint p = new GeoPoint((int) (mLat * 1E6), (int) (mLon * 1E6));
						OverlayItem item = new OverlayItem(p, labelCn, cuid);
						mOverlay.addItem(item);
						// Only the first marker is recorded here, and a non-null mCurItem is what
						// enables the centring and zoom-to-span steps.
						if (i == 0) {
							mCurItem = item;
						}
						i++;
					}
				}
			}
		}
		mMapView.refresh();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

		// With no markers, the map keeps the centre set by setCurLocation.
		if (mCurItem != null) {
			mMapView.getController().animateTo(mOverlay.getCenter());
		}
	}

	@Override
	protected void onDestroy() {
		// 释放地图资源
		mMapView.destroy();
		// The map view is released before the manager that initialized it.
		mBMapMan.destroy();
		super.onDestroy();
	}

	/**
	 * 设置当前定位点
	 */
	private void setCurLocation() {
		// Returns without changes when there is no stored location or either coordinate is null.
		LocationInfo locationInfo = MainApp.getLastLocationInfo();
		if (locationInfo == null || locationInfo.getLongitude() == null
				|| locationInfo.getLatitude() == null) {
			return;
		}
		LocationData locData = new LocationData();

		locData.latitude = locationInfo.getLatitude();
		locData.longitude = locationInfo.getLongitude();
		// The heading comes from getDirect and is used by the location overlay.
		locData.direction = locationInfo.getDirect();
		myLocationOverlay.setData(locData);

		mMapView.getController().animateTo(
				new GeoPoint((int) (locData.latitude * 1E6), (int) (locData.longitude * 1E6)));
	}

	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			// Records the tapped marker and returns true to consume the tap.
			OverlayItem item = getItem(index);
			mCurItem = item;
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// Returning false lets taps on empty map areas pass through.
			return false;
		}
	}

	private MKMapViewListener mMapListener = new MKMapViewListener() {
		public void onMapMoveFinish() {

		}

		@Override
		public void onClickMapPoi(MapPoi mapPoiInfo) {
			// Shows the tapped point of interest's name and pans the map to it.
			if (mapPoiInfo != null) {
				String title = mapPoiInfo.strText;
				Toast.makeText(GisAct.this, title, Toast.LENGTH_SHORT).show();
				mMapController.animateTo(mapPoiInfo.geoPt);
			}
		}

		@Override
		public void onGetCurrentMap(Bitmap b) {
		}

		public void onMapAnimationFinish() {

		}

		public void onMapLoadFinish() {
			// The spans are in microdegrees, matching the GeoPoints, so the zoom fits all added
			// markers.
			if (mCurItem != null) {
				mMapView.getController().zoomToSpan(mOverlay.getLatSpanE6(),
						mOverlay.getLonSpanE6());
			}
		}
	};

}
