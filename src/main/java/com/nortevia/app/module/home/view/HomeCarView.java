/*
 * Shows one of two panels, depending on whether MainApp holds car info: an add-car panel, or a
 * panel with the car's name, picture, change button and self-help button. refreshData reads the
 * current car and swaps the panels, so it must be called after the car changes. The three buttons
 * only forward to ICallbacks the owner sets, and clicks do nothing while a callback is unset.
 */
package com.nortevia.app.module.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

/**
 * 首页车信息UI
 */
public class HomeCarView extends FrameLayout implements View.OnClickListener {

	/**
	 * 未选择车面板
	 */
	private RelativeLayout unSelView;

	/**
	 * 已选择车面板
	 */
	private RelativeLayout selView;

	/**
	 * 选车按钮
	 */
	private ImageView addCarBtn;

	/**
	 * 选车提交按钮
	 */
	private ImageView changeCarBtn;

	/**
	 * 自助按钮
	 */
	private ImageView selfHelpBtn;

	/**
	 * 车图片
	 */
	private NetworkImageView carImgView;

	/**
	 * 车名字
	 */
	private TextView carNameView;

	private ICallback onAddCarClick;

	private ICallback onChangeCarClick;

	private ICallback onSelfHelpClick;

	/**
	 * {@inheritDoc}
	 */
	public HomeCarView(Context context) {
		super(context);
		initView();
	}

	/**
	 * {@inheritDoc}
	 */
	public HomeCarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// Inflated with attachToRoot true, so the layout's views become children of this view and
		// findViewById on this view finds them.
		LayoutInflater.from(getContext()).inflate(R.layout.home_body_car, this,
				true);
		selView = (RelativeLayout) findViewById(R.id.home_body_car_selected);
		changeCarBtn = (ImageView) findViewById(R.id.home_body_car_mycar_addbtn);
		changeCarBtn.setOnClickListener(this);
		carNameView = (TextView) findViewById(R.id.home_body_car_mycar_name);
		carImgView = (NetworkImageView) findViewById(R.id.home_body_car_mycar_img);
		selfHelpBtn = (ImageView) findViewById(R.id.home_body_car_mycar_btn);
		selfHelpBtn.setOnClickListener(this);
		unSelView = (RelativeLayout) findViewById(R.id.home_body_car_unselected);
		addCarBtn = (ImageView) findViewById(R.id.home_body_car_addbtn);
		addCarBtn.setOnClickListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in initView.
		if (v == addCarBtn) {
			if (onAddCarClick != null) {
				onAddCarClick.onCallback();
			}
		} else if (v == changeCarBtn) {
			if (onChangeCarClick != null) {
				onChangeCarClick.onCallback();
			}
		} else if (v == selfHelpBtn) {
			if (onSelfHelpClick != null) {
				onSelfHelpClick.onCallback();
			}
		}
	}

	/**
	 * 刷新数据
	 */
	public void refreshData() {
		CarInfo car = MainApp.getCarInfo();
		if (car == null) {
			unSelView.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE, so the hidden panel still takes up its layout space.
			selView.setVisibility(View.INVISIBLE);
		} else {
			setCarInfo(car);
			unSelView.setVisibility(View.INVISIBLE);
			selView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置车信息
	 * 
	 * @param car
	 *            车信息
	 */
	private void setCarInfo(CarInfo car) {
		carNameView.setText(car.getCarName());
		String image = car.getImg();
		// Relative paths are appended to the image server root with no separator added, so
		// cars/1.png gives the root followed directly by cars/1.png; a null path goes to ImageReq
		// unchanged.
		if (image != null && !image.startsWith("http://") && !image.startsWith("https://")) {
			image = MainApp.getImageServerCtx() + car.getImg();
		}
		ImageReq req = new ImageReq(carImgView, image);
		// Load failures show ico_err_picture, unlike GoodsListView, which uses the no-picture icon
		// for both cases.
		req.setErrorImgResId(R.drawable.ico_err_picture);
		req.setNoImgResId(R.drawable.ico_no_picture);
		ImageUtils.get(getContext(), req);
	}

	/**
	 * 设置[添加一辆车]按钮点击回调
	 * 
	 * @param onAddCarClick
	 *            回调
	 */
	public void setOnAddCarClick(ICallback onAddCarClick) {
		this.onAddCarClick = onAddCarClick;
	}

	/**
	 * 设置[更换车型]点击回调
	 * 
	 * @param onChangeCarClick
	 *            回调
	 */
	public void setOnChangeCarClick(ICallback onChangeCarClick) {
		this.onChangeCarClick = onChangeCarClick;
	}

	/**
	 * 设置[自助]点击回调
	 * 
	 * @param onSelfHelpClick
	 *            回调
	 */
	public void setOnSelfHelpClick(ICallback onSelfHelpClick) {
		this.onSelfHelpClick = onSelfHelpClick;
	}

}
