/*
 * Shows an empty state for packages with a button and an image. A click on the button opens
 * HomeAct through replaceAct2Top with an "index" of 1 in its bundle; both views register this
 * class as their listener, but onClick reacts to the button alone.
 */
package com.nortevia.app.module.shop.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.module.home.activity.HomeAct;

public class PackageEmptyView extends FrameLayout implements View.OnClickListener {

    private Button toShop;
    private ImageView horseView;

    public PackageEmptyView(Context context) {
        super(context);
        initView();
    }

    public PackageEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.shop_package_empty_view,this, true);
        toShop = (Button) findViewById(R.id.toshop);
        toShop.setOnClickListener(this);
        horseView = (ImageView) findViewById(R.id.horseview);
        horseView.setOnClickListener(this);
    }

    private void toShop() {
        Bundle bundle = new Bundle();
        // HomeAct receives this value under the "index" key.
        bundle.putInt("index", 1);
        // The cast requires this view to be hosted in an Activity.
        ActivityHelper.replaceAct2Top((Activity) getContext(), HomeAct.class, bundle);
    }

    @Override
    public void onClick(View view) {
        // A click on horseView arrives here too but matches no branch.
        if (view == toShop) {
            toShop();
        }
    }
}
