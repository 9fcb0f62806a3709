/*
 * Lists a goods item's parameters as name/value rows inside the inflated container
 * shop_goods_detail_param_list. refreshData rebuilds that container from a list of GoodsParam and
 * places a thin separator between rows.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.module.shop.pojo.GoodsParam;

import java.util.List;

public class GoodsDetailParamView extends LinearLayout {

    private LinearLayout listView;
    private LayoutInflater myInflater;

    public GoodsDetailParamView(Context context) {
        super(context);
        initView();
    }

    public GoodsDetailParamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Keeps the inflater for reuse by createItemView. Rows and separators go into listView, not
     * into this view directly.
     */
    private void initView() {
        myInflater = LayoutInflater.from(getContext());
        myInflater.inflate(R.layout.shop_goods_detail_param, this, true);
        setOrientation(VERTICAL);
        listView = (LinearLayout) findViewById(R.id.shop_goods_detail_param_list);
    }

    /**
     * Clears the container, then adds rows with a separator only between neighbours: three
     * parameters give row, sep, row, sep, row, which is five children. Null or empty input leaves
     * the container empty.
     */
    public void refreshData(List<GoodsParam> datas) {
        listView.removeAllViews();

        if(datas != null) {
            int i = 0;
            for (GoodsParam data : datas) {
                View view = createItemView(data);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                listView.addView(view, layout);
                if(i != (datas.size()-1)) {
                    addSeparator();
                }
                i++;
            }
        }
    }

    /**
     * Adds a 1-pixel gray line across the width of the inner container, with 10 px side margins
     * and 2 px vertical margins.
     */
    private void addSeparator() {
        ImageView line = new ImageView(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.thingray));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        layout.setMargins(10, 2, 10, 2);
        listView.addView(line, layout);
    }

    /**
     * Inflates the row with no parent; the parameter name goes into the title view and the value
     * into the text view.
     */
    private View createItemView(GoodsParam data) {
        View convertView = myInflater.inflate(R.layout.shop_goods_param_item, null);
        TextView titleView = (TextView)convertView.findViewById(R.id.shop_goods_param_item_title);
        TextView textView = (TextView)convertView.findViewById(R.id.shop_goods_param_item_text);
        titleView.setText(data.getName());
        textView.setText(data.getValue());
        return convertView;
    }
}
