/*
 * Builds a Sender for each API call and runs it in a new ApiTask bound to the activity given at
 * construction; call wraps the caller's listener, so the task's result reaches that listener.
 */
package com.nortevia.app.network;

import android.app.Activity;

public class ApiManager {
	
	private Activity activity;
	private ApiListener apiListener;
	
	private ApiManager() {
	}
	
	public ApiManager(Activity activity) {
		this.activity = activity;
		this.apiListener = apiListener;
	}
	
	/**
	 * Issues a GET to the relative path topic/my/t.json and fills myReciever.
	 */
	public void myFuncation(Reciever myReciever, ApiListener apiListener) {
		Sender sender = new Sender();
		sender.setUrl("topic/my/t.json");
		sender.setMethod("GET");
		call(sender, myReciever, apiListener);
	}
	
	private void call(Sender sender, Reciever reciever, final ApiListener apiListener) {
		ApiTask task = new ApiTask(activity, sender, reciever, new ApiListener() {
			@Override
			public void onPostExecute(Reciever result) {
				apiListener.onPostExecute(result);
			}
		});
		task.execute();
	}
}
