/*
 * Stand-in for the Baidu location SDK, which no registry serves: one answer of a LocationClient,
 * either a network fix (locType 161) read from an android.location.Location, or a failure
 * (locType 62) when the device holds no position.
 */
package com.baidu.location;

import android.location.Location;
import android.os.Bundle;

public class BDLocation {
	/** locType of a position given by the network provider. */
	static final int LOC_TYPE_NETWORK = 161;
	/** locType when no position could be had. */
	static final int LOC_TYPE_FAILED = 62;

	/** Keys of the Location's extras that carry the address of the fix. */
	public static final String EXTRA_CITY = "city";
	public static final String EXTRA_CITY_CODE = "cityCode";
	public static final String EXTRA_ADDRESS = "address";

	private int locType = LOC_TYPE_FAILED;
	private double latitude;
	private double longitude;
	private float derect;
	private String city;
	private String cityCode;
	private String addrStr;

	/** A failed answer. */
	BDLocation() {
	}

	/** A network fix at the position of the given Location, with the address in its extras. */
	BDLocation(Location location) {
		locType = LOC_TYPE_NETWORK;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		derect = location.getBearing();
		Bundle extras = location.getExtras();
		if (extras != null) {
			city = extras.getString(EXTRA_CITY);
			cityCode = extras.getString(EXTRA_CITY_CODE);
			addrStr = extras.getString(EXTRA_ADDRESS);
		}
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The direction of travel in degrees. */
	public float getDerect() {
		return derect;
	}

	/** Always null: the stand-in makes no POI search. */
	public String getPoi() {
		return null;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
