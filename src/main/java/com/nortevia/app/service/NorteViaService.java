/*
 * A bound service whose Binder gives in-process clients a direct reference to this service
 * instance, so they can call it without IPC.
 */
package com.nortevia.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class NorteViaService extends Service {
	private NetServerBinder myBinder = new NetServerBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	public class NetServerBinder extends Binder {
		public NorteViaService getService() {
			return NorteViaService.this;
		}
	}
}
