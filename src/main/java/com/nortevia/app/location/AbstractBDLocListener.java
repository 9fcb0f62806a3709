/*
 * Adapts the location listener so a subclass decides, for each fix or POI result, whether to stop
 * the LocationClient passed in through setClient.
 */
package com.nortevia.app.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

public abstract class AbstractBDLocListener implements BDLocationListener {
	@Override
	public void onReceiveLocation(BDLocation location) {

		// A true return stops the client, so a one-shot lookup ends after the first fix the
		// subclass accepts.
		if(onReceiveBdLoc(location)){
			this.client.stop();
		}
	}

	@Override
	public void onReceivePoi(BDLocation poiLocation) {
		
		if(onReceiveBdPoi(poiLocation)){
			this.client.stop();
		}
	}
	
	public abstract boolean onReceiveBdLoc(BDLocation location);
	
	public abstract boolean onReceiveBdPoi(BDLocation poiLocation);

	private LocationClient client;

	public LocationClient getClient() {
		return client;
	}

	public void setClient(LocationClient client) {
		this.client = client;
	}
}
