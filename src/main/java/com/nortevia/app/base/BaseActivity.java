/*
 * Lets one call close every open activity built on this class. Each resumed instance registers a
 * receiver for the "ExitApp" broadcast action, and Exit sends that broadcast and then finishes
 * itself. A receiving activity finishes and unregisters its receiver. onDestroy unregisters again
 * once onResume has registered, and catches the exception thrown if the receiver is already gone.
 */
package com.nortevia.app.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BaseActivity extends Activity {
	
	/**
	 * Static, so every subclass shares it; it holds the class name of the most recently resumed
	 * activity.
	 */
	protected static String TAG = "";	
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() { 
		@Override  
		public void onReceive(Context context, Intent intent) { 
			finish();
			unregisterReceiver(this);
		} 
	}; 
	
	/**
	 * Set in onResume; an activity destroyed before ever resuming skips the unregister call in
	 * onDestroy.
	 */
	private boolean isRegister = false;
    
	public void onDestroy() {
		if (broadcastReceiver != null && isRegister) {
			try {
				unregisterReceiver(broadcastReceiver);
			} catch (Exception e) {
				Log.d("unregisterReceiver", e.getMessage());
				
			}
		}
		super.onDestroy();
	}
		
	
	@Override
	protected void onResume() {
		super.onResume();
		TAG = this.getClass().toString();		
		IntentFilter filter = new IntentFilter();
		filter.addAction("ExitApp");
		registerReceiver(broadcastReceiver, filter);
		isRegister = true;	
	}
		
	
	/**
	 * Every registered receiver, including this activity's own, gets the broadcast, and finish
	 * also runs here directly.
	 */
	protected void Exit(){
		Intent intent = new Intent();
		intent.setAction("ExitApp"); 
		sendBroadcast(intent);
		finish();
	}
}
