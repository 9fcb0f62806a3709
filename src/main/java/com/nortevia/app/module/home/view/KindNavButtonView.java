/*
 * A vertical, centred nav button that inflates an icon and a title into itself and can take both
 * from XML attributes. The XML constructor reads the attributes before initView, so initView's
 * setText and setIcon apply them; the one-argument constructor leaves the text null and sets no
 * icon.
 */
package com.nortevia.app.module.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;

public class KindNavButtonView extends LinearLayout {
    private TextView textView;

    private ImageView iconView;

    private String text;

    /**
     * -1 marks no icon; setIcon ignores it and keeps whatever the layout shows.
     */
    private int iconId = -1;

    public KindNavButtonView(Context context) {
        super(context);

        initView();
    }

    public KindNavButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of the home_body_kindnav styleable is read as the text and index 1 as the icon
        // drawable.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.home_body_kindnav);
        this.text = ta.getString(0);
        this.iconId = ta.getResourceId(1, -1);
        ta.recycle();

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.home_body_kindnav_item, this, true);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.com_round_rectangle_state);
        setGravity(Gravity.CENTER);

        // The inflated layout must give its icon and title the android.R ids icon and title.
        iconView = (ImageView) findViewById(android.R.id.icon);
        textView = (TextView) findViewById(android.R.id.title);
        setText(text);
        setIcon(iconId);

    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setIcon(int icon) {
        if (icon != -1) {
            iconView.setImageDrawable(getResources().getDrawable(icon));
        }
    }
}
