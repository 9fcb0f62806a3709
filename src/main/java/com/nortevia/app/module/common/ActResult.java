/*
 * Request and result codes passed between activities; every value is distinct, so a receiver can
 * tell which exchange answered.
 */
package com.nortevia.app.module.common;

public class ActResult {
	
	public final static int REQ_CAR_SELECT = 10000;
	
	public final static int REQ_BONUS_SELECT = 10001;
	
	public final static int RES_BONUS_SELECT_OK = 100011;
	
	public final static int RES_BONUS_SELECT_CANCEL = 100012;
	
	public final static int REQ_ORDER_DETAIL = 10002;
}
