/*
 * Renders a short, non-scrolling set of comment previews as child views of a LinearLayout. setData
 * rebuilds all children from the given list, calling createItemView for each comment and
 * addSeparator for the thin lines around the comments.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.shop.pojo.GoodsComment;

import java.util.List;

public class GoodsDetailCommentListView extends LinearLayout {

    private LayoutInflater myLayoutInflater;

    public GoodsDetailCommentListView(Context context) {
        super(context);
        initView();
    }

    public GoodsDetailCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        myLayoutInflater = LayoutInflater.from(getContext());
    }

    /**
     * Clears the old children first. It then adds a separator before the first item and one
     * between each pair of neighbours, with none after the last: three comments give sep, A, sep,
     * B, sep, C, which is six children. A null or empty list leaves no children.
     */
    public void setData(List<GoodsComment> datas) {
        removeAllViews();

        if(datas != null) {
            int i = 0;
            for (GoodsComment data : datas) {
                if(i== 0) {
                    addSeparator();
                }
                View view = createItemView(data);
                this.addView(view);
                if(i != (datas.size()-1)) {
                    addSeparator();
                }
                i++;
            }
        }
    }

    /**
     * Adds a 1-pixel-high gray line spanning the width, with margins of 10 px on the left and
     * right and 2 px on the top and bottom.
     */
    private void addSeparator() {
        ImageView line = new ImageView(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.thingray));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        layout.setMargins(10, 2, 10, 2);
        addView(line, layout);
    }

    /**
     * Inflates a fresh row for each comment with no parent. The content is capped at two lines
     * ending in an ellipsis, so long comments stay short in the preview.
     */
    private View createItemView(GoodsComment data) {
        View view = myLayoutInflater.inflate(R.layout.shop_goods_comment_item, null);

        TextView userView = (TextView) view.findViewById(R.id.shop_goods_comment_username);
        TextView addTimeView = (TextView)view.findViewById(R.id.shop_goods_comment_addtime);
        TextView contentView = (TextView)view.findViewById(R.id.shop_goods_comment_content);
        StarView starView = (StarView) view.findViewById(R.id.shop_goods_comment_star);
        starView.setStarSize(10);
        contentView.setMaxLines(2);
        contentView.setEllipsize(TextUtils.TruncateAt.END);

        starView.setScore(data.getCommentRank());
        userView.setText(data.getUserName());
        addTimeView.setText(data.getAddTime());
        contentView.setText(data.getContent());

        return view;
    }
}
