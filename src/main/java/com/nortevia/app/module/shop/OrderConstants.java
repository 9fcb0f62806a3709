/*
 * Defines integer codes for order type, payment method, bonus class, bonus usage mode and an
 * order's status as the user sees it. Each group is numbered on its own, so the same number means
 * different things depending on which field it is compared with.
 */
package com.nortevia.app.module.shop;

public class OrderConstants {
	public static final int ORDER_TYPE_GOODS = 1;

	public static final int ORDER_TYPE_SERVICE = 2;

	/**
	 * Payment method ids, numbered from 0 apart from the order type codes above, so 1 here is a
	 * different code from ORDER_TYPE_GOODS.
	 */
	public static final int PAY_ID_USER = 0;
	public static final int PAY_ID_ALIPAYCLIENT = 1;
	public static final int PAY_ID_ALIPAYWEB = 2;
	public static final int PAY_ID_WEIXIN = 3;
	/**
	 * 优惠券0
	 */
	public static final int BONUS_TYPE_CLASS_COUPON = 0;
	/**
	 * 红包 1
	 */
	public static final int BONUS_TYPE_CLASS_RED_PACKET = 1;
	/**
	 * 服务券 2
	 */
	public static final int BONUS_TYPE_CLASS_SERVICE = 2;
	/**
	 * 会员卡 3
	 */
	public static final int BONUS_TYPE_CLASS_CARD = 3;
	
	/**
	 * 限额 4
	 */
	public static final int BONUS_TYPE_CLASS_QUOTA = 4;
	/**
	 * 支付测试 99
	 */
	public static final int BONUS_TYPE_CLASS_PAY_TEST = 99;
	
	/**
	 * 优惠券一次使用
	 */
	public static final int BONUS_USE_TYPE_ONCE = 0;
	/**
	 * 优惠券按结余使用
	 */
	public static final int BONUS_USE_TYPE_BALANCE = 1;
	/**
	 * Third usage mode, continuing the 0, 1 sequence of the two modes above.
	 */
	public static final int BONUS_USE_TYPE_NEVER = 2;
	
	/**
	 * 等待付款
	 */
	public static final int ORDER_USER_STATUS_TOPAY = 0;

	/**
	 * 等待发货
	 */
	public static final int ORDER_USER_STATUS_TODELEVERY = 1;

	/**
	 * 等待收货
	 */
	public static final int ORDER_USER_STATUS_TORECEVER = 2;
	/**
	 * 完成
	 */
	public static final int ORDER_USER_STATUS_END = 3;
	/**
	 * 退货
	 */
	public static final int ORDER_USER_STATUS_TOBACK = 4;

	/**
	 * 订单取消
	 */
	public static final int ORDER_USER_STATUS_CACLE = 5;

	/**
	 * 等待服务
	 */
	public static final int ORDER_USER_STATUS_TOSERVICE = 6;

	/**
	 * 服务中
	 */
	public static final int ORDER_USER_STATUS_INSERVICE = 7;

}
