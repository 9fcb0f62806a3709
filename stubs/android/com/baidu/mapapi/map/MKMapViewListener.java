/*
 * Stand-in for the Baidu map SDK, which no registry serves: what a MapView tells about itself.
 * The stand-in calls only onMapLoadFinish, once the view is shown.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {

	void onMapMoveFinish();

	void onClickMapPoi(MapPoi mapPoi);

	void onGetCurrentMap(Bitmap bitmap);

	void onMapAnimationFinish();

	void onMapLoadFinish();
}
