/*
 * Abstract FrameLayout base for home body views; it passes both standard view constructors through
 * and leaves refreshing data, shutting down foreground work and changing the advert to subclasses.
 */
package com.nortevia.app.module.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 首页主体提取抽象类
 */
public abstract class AbstractHomeBodyView extends FrameLayout {

	/**
	 * {@inheritDoc}
	 */
	public AbstractHomeBodyView(Context context) {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 */
	public AbstractHomeBodyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 刷新数据
	 */
	public abstract void refreshData();

	/**
	 * 关闭视图的前台服务
	 */
	public abstract void shutDown();

	/**
	 * 更换广告
	 */
	public abstract void changeAdvert();

}
