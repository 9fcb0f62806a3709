/*
 * Stand-in for the Baidu map SDK, which no registry serves: a named place of the map, given to
 * MKMapViewListener.onClickMapPoi.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapPoi {
	public String strText;
	public GeoPoint geoPt;
}
