/*
 * Shows one remote image under a title that acts as a link. Clicks on the title are forwarded to
 * the listener from setOnTitleClickListener, with this view as the source.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

public class GoodsDetailImgView extends FrameLayout implements View.OnClickListener {

    private NetworkImageView imageView;
    private TextView titleView;

    private OnClickListener onTitleClickListener;

    public GoodsDetailImgView(Context context) {
        super(context);
        initView();
    }

    public GoodsDetailImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Requests the image through ImageUtils, using ico_no_picture both when loading fails and when
     * there is no image. It relies on initView having set imageView, which both constructors do.
     */
    public void setImageSrc(String url) {
        ImageReq req = new ImageReq(imageView, url);
        req.setErrorImgResId(R.drawable.ico_no_picture);
        req.setNoImgResId(R.drawable.ico_no_picture);
        ImageUtils.get(getContext(), req);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.shop_goods_detail_img, this, true);
        titleView = (TextView) findViewById(R.id.shop_goods_detail_img_title);
        titleView.setOnClickListener(this);
        imageView = (NetworkImageView)findViewById(R.id.shop_goods_detail_img_image);
    }

    /**
     * Ignores clicks from any view other than the title, and does nothing until a listener has
     * been set.
     */
    @Override
    public void onClick(View v) {
        if(v==titleView) {
            if(onTitleClickListener != null) {
                onTitleClickListener.onClick(GoodsDetailImgView.this);
            }
        }
    }

    public void setOnTitleClickListener(OnClickListener onTitleClickListener) {
        this.onTitleClickListener = onTitleClickListener;
    }
}
