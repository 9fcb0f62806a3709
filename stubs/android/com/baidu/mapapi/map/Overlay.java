/*
 * Stand-in for the Baidu map SDK, which no registry serves: something shown over the map, held in
 * MapView.getOverlays().
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
