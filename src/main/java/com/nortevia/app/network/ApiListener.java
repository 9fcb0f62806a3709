/*
 * Callback that receives the filled Reciever once an ApiTask has finished.
 */
package com.nortevia.app.network;

public interface ApiListener {
	public void onPostExecute(Reciever reciever);
}
