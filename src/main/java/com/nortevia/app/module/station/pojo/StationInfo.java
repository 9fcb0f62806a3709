package com.nortevia.app.module.station.pojo;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务站信息
 * 
 * Built from a station record: the stationInfo of the station detail reply (handed back by the
 * station picker as "station") or the STATION of a cart row.
 */
public class StationInfo {

	private int serviceId;	//服务站id
	private String serviceName;	//服务站名称
	private String serviceAddress;	//服务站地址

	public StationInfo(JSONObject obj) {
		this.serviceId = obj.getIntValue("SERVICE_ID");
		this.serviceName = obj.getString("SERVICE_NAME");
		this.serviceAddress = obj.getString("SERVICE_ADDRESS");
	}

	public int getServiceId() {
		return serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceAddress() {
		return serviceAddress;
	}

}
