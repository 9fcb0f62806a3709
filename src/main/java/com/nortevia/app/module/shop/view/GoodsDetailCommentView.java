/*
 * Summary block for a goods item's comments: the average score as stars and text, the comment
 * count, a preview list and a "more" icon. refreshData pushes a GoodsDetailComment into these
 * children, and the count decides whether the more icon shows. A click anywhere on the view is
 * forwarded to the listener from setOnMoreClickListener only while that icon is visible.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.shop.pojo.GoodsDetailComment;

import java.math.BigDecimal;

public class GoodsDetailCommentView extends FrameLayout implements View.OnClickListener {

    /**
     * Shown when the count is 0; otherwise the number is followed by a space and COMMENT_TEXT.
     */
    private static final String NO_COMMENT_TEXT = "没有人评价";
    private static final String COMMENT_TEXT = "人评价";
    private StarView starView;
    private TextView scoreView;
    private TextView numView;
    private FontAwesomeText moreView;
    private GoodsDetailCommentListView listView;

    private OnClickListener onMoreClickListener;

    public GoodsDetailCommentView(Context context) {
        super(context);
        initView();
    }

    public GoodsDetailCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflates the layout into this frame and makes the whole view clickable with itself as the
     * listener, so onClick receives v == this.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.shop_goods_detail_comment, this, true);

        starView = (StarView) findViewById(R.id.shop_goods_detail_comment_star);
        scoreView = (TextView) findViewById(R.id.shop_goods_detail_comment_score);
        numView = (TextView) findViewById(R.id.shop_goods_detail_comment_num);
        moreView = (FontAwesomeText) findViewById(R.id.shop_goods_detail_comment_more);
        listView = (GoodsDetailCommentListView) findViewById(R.id.shop_goods_detail_comment_list);

        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * Null data is shown as score 0 and count 0, with the list hidden. The list is shown only when
     * it holds at least one entry.
     */
    public void refreshData(GoodsDetailComment data) {
        float score = 0;
        if(data != null) {
            score = data.getScore();
        }
        setScore(score);

        setNum(data == null ? 0 : data.getNum());

        if(data != null && data.getCommentList() != null && data.getCommentList().size() > 0) {
            listView.setVisibility(VISIBLE);
            listView.setData(data.getCommentList());
        } else {
            listView.setVisibility(GONE);
        }
    }

    /**
     * Rounds half up to two decimals before use, so 4.236 shows as 4.24 on both the stars and the
     * label.
     */
    private void setScore(float score) {
        float floatValue = new BigDecimal(score).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        starView.setScore(floatValue);
        scoreView.setText(String.valueOf(floatValue));
    }

    /**
     * Negative counts are clamped to 0. With 0, the more icon becomes INVISIBLE, which keeps its
     * space, and onClick then ignores clicks. A count of 12 gives "12 " followed by COMMENT_TEXT.
     */
    private void setNum(int num) {
        if(num<0) num = 0;
        if(num == 0) {
            numView.setText(NO_COMMENT_TEXT);
            moreView.setVisibility(INVISIBLE);
        } else {
            numView.setText(new StringBuilder().append(num).append(" ").append(COMMENT_TEXT).toString());
            moreView.setVisibility(VISIBLE);
        }
    }

    /**
     * The listener receives this compound view as the source, not the child that was clicked.
     */
    @Override
    public void onClick(View v) {
        if(v==this) {
            if(onMoreClickListener !=  null && moreView.getVisibility() == VISIBLE) {
                onMoreClickListener.onClick(GoodsDetailCommentView.this);
            }
        }
    }

    public void setOnMoreClickListener(OnClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }
}
