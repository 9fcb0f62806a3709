/*
 * Frame layout that inflates the pinyin list top-bar layout and adds it as a child each time
 * initView runs, which both constructors do.
 */
package com.lee.android.common.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lee.android.common.R;

public class PinListTopBarView extends FrameLayout {

    public PinListTopBarView(Context context) {
        super(context);
        initView();
    }

    public PinListTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public void initView() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // With a null root, the inflated view's own layout params are dropped and FrameLayout
        // defaults apply.
        View view = mInflater.inflate(R.layout.com_widget_pinylist_topbar, null);


        addView(view);
    }


}
