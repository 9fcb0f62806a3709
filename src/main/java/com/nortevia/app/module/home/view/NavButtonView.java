/*
 * A bottom-bar nav button: a FrameLayout that holds one inflated RelativeLayout with a Font
 * Awesome icon, a title and a message text, and lets it fill the frame. initView runs first in
 * both constructors, so the XML constructor can then colour the icon and set the text and icon
 * name read from attributes. Callers switch between active and inactive colours with
 * setActiveStyle and show or hide the message with setMessage.
 */
package com.nortevia.app.module.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;

import org.apache.commons.lang3.StringUtils;

public class NavButtonView extends FrameLayout {
    protected RelativeLayout myContentView;

    private FontAwesomeText iconView;

    private TextView textView;

    private TextView messageView;

    /**
     * @return the iconView
     */
    public FontAwesomeText getIconView() {
        return iconView;
    }

    public NavButtonView(Context context) {
        super(context);

        initView();
    }

    public NavButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.home_bottombar_nav);
        String text = ta.getString(0);
        String img = ta.getString(5);
        // Index 8 is read as a raw colour integer, with -1 meaning none; indices 0 and 5 give the
        // text and the icon name.
        int imgColorId = ta.getInt(8, -1);
        ta.recycle();

        if (imgColorId != -1) {
            iconView.setTextColor(imgColorId);
        }

        setText(text);
        setIcon(img);
    }

    private void initView() {
        myContentView = getMyContentView();
        iconView = (FontAwesomeText) myContentView.findViewById(android.R.id.icon);
        textView = (TextView) myContentView.findViewById(android.R.id.title);
        messageView = (TextView) myContentView.findViewById(android.R.id.message);

        // The content is inflated without a parent, so these MATCH_PARENT params decide its size
        // inside the frame.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        addView(myContentView, layout);
    }

    /**
     * Inflates com_nav_button once and returns the same view afterwards. It is protected so a
     * subclass can supply other content, which must still hold views with the android.R ids icon,
     * title and message. It runs from initView during construction.
     */
    protected RelativeLayout getMyContentView() {
        if (myContentView == null) {
            myContentView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                    R.layout.com_nav_button, null);
        }

        return myContentView;
    }

    /**
     * Active buttons use theme_light and inactive ones theme_font, for both the icon and the
     * title.
     */
    public void setActiveStyle(final boolean isActive) {
        int color = 0;
        if (isActive) {
            color = this.getResources().getColor(R.color.theme_light);
        } else {
            color = this.getResources().getColor(R.color.theme_font);
        }
        iconView.setTextColor(color);
        textView.setTextColor(color);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setIcon(String img) {
        iconView.setIcon(img);
    }

    public TextView getMessageView() {
        return messageView;
    }

    /**
     * Blank text (null, empty or whitespace only) hides the message and clears it; any other text
     * shows it.
     */
    public void setMessage(final String text) {
        if (StringUtils.isNotBlank(text)) {
            messageView.setVisibility(VISIBLE);
            messageView.setText(text);
        } else {
            messageView.setVisibility(GONE);
            messageView.setText(null);
        }
    }
}
