/*
 * Stand-in for the Baidu location SDK, which no registry serves: the options of a LocationClient.
 * Only the scan span is read back; the others are kept as given.
 */
package com.baidu.location;

public class LocationClientOption {
	private boolean openGps;
	private String addrType;
	private String coorType;
	private int scanSpan;
	private boolean cacheDisabled;
	private int poiNumber;
	private float poiDistance;
	private boolean poiExtraInfo;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between fixes; 0 gives one fix for each start or request. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void disableCache(boolean cacheDisabled) {
		this.cacheDisabled = cacheDisabled;
	}

	public void setPoiNumber(int poiNumber) {
		this.poiNumber = poiNumber;
	}

	public void setPoiDistance(float poiDistance) {
		this.poiDistance = poiDistance;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}
}
