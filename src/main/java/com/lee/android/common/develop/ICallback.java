/*
 * Single-method callback contract that receives any number of untyped values.
 */
package com.lee.android.common.develop;

public interface ICallback {

	public void onCallback(Object... data);
	
}
