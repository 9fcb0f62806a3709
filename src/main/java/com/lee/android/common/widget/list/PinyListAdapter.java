/*
 * Adapter for PinySimpleData rows grouped into letter sections. Each notifyDataSetChanged,
 * including the one made by setDatas, sorts the list in place with PinyComparator. getView then
 * shows a section header only on the first row of each section. Rows with children show a nested
 * grid backed by HotListAdapter instead of the plain content view. Clicks in those grids come back
 * through this adapter's onItemClick and go to the listener set by setGridItemClickListener.
 */
package com.lee.android.common.widget.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lee.android.common.R;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.ImageUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 根据拼音来排列ListView里面的数据类
 *
 */
public class PinyListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Context myContext;
    private List<PinySimpleData> datas;

    public void setGridItemClickListener(AdapterView.OnItemClickListener gridItemClickListener) {
        this.gridItemClickListener = gridItemClickListener;
    }

    private AdapterView.OnItemClickListener gridItemClickListener;

    public PinyListAdapter(Context context) {
        myContext = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and the section methods assume the list is
        // non-null.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A new row is inflated once and given its own grid adapter and click listener; recycled
        // rows reuse them through the holder kept in the tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(myContext).inflate(
                    R.layout.com_widget_pinylist_item, null);
            holder.imageView = (NetworkImageView) convertView
                    .findViewById(android.R.id.icon);
            holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
            holder.letterTextView = (TextView) convertView
                    .findViewById(R.id.com_widget_pinylist_topbar_text);
            holder.letterView = (LinearLayout) convertView
                    .findViewById(R.id.com_widget_pinylist_topbar);
            holder.contextView = convertView.findViewById(R.id.context);

            holder.gridView = (GridView) convertView.findViewById(R.id.grid);
            holder.gridView.setAdapter(new HotListAdapter(myContext));
            holder.gridView.setOnItemClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        PinySimpleData data = (PinySimpleData) getItem(position);

        // Visibility is set on both branches because a recycled row may still carry the previous
        // item's state.
        if (data.getImg() != null) {
            holder.imageView.setVisibility(View.VISIBLE);
            ImageReq imageReq = new ImageReq(holder.imageView, data.getImg());
            ImageUtils.get(myContext, imageReq);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        // Rows with children reuse the grid's existing HotListAdapter and just swap in the new
        // children.
        if (data.getChildren() != null) {
            holder.contextView.setVisibility(View.GONE);
            holder.gridView.setVisibility(View.VISIBLE);
            HotListAdapter gridAdapter = (HotListAdapter) holder.gridView.getAdapter();
            gridAdapter.setDatas(data.getChildren());
        } else {
            holder.contextView.setVisibility(View.VISIBLE);
            holder.gridView.setVisibility(View.GONE);
        }

        holder.titleView.setText(data.getText());

        // Shows the header only on the first row of a section. Example: sorted letters
        // ["@","A","A","B"] give row 1 section 65 ('A'), and getPositionForSection(65) returns 1,
        // so row 1 gets the header; row 2 is also 65, but 1 ≠ 2, so its header is hidden.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterTextView.setText(data.getSortLetters());
        } else {
            holder.letterView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The given list itself is sorted in place, so the caller's list order changes too.
     */
    public void setDatas(List<PinySimpleData> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的char ASCII值
     */
    public int getSectionForPosition(int position) {
        // Returns the first char of sortLetters as an int; an empty sortLetters throws.
        return (int) datas.get(position).getSortLetters().charAt(0);
    }

    /**
     * 根据分类的首字母的Char ASCII值获取其第一次出现该首字母的位置
     */
    @SuppressLint("DefaultLocale")
    public int getPositionForSection(int section) {
        // Linear scan on each call, so getView does O(n) work per row. It compares the upper-cased
        // first char and returns -1 when no item matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = datas.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void notifyDataSetChanged() {
        if (datas != null) {
            // Sorts before the base notify, so observers and getView see the sorted order.
            Collections.sort(datas, new PinyComparator());
        }
        super.notifyDataSetChanged();
    }

    private class Holder {
        private NetworkImageView imageView;
        private LinearLayout letterView;
        private TextView titleView;
        private View contextView;
        private TextView letterTextView;
        private GridView gridView;
    }

    /**
     * "@" sorts first, then "热门", then the letters by String.compareTo, so "A" comes before "B",
     * and "#" last.
     */
    private class PinyComparator implements Comparator<PinySimpleData> {
        public int compare(PinySimpleData o1, PinySimpleData o2) {
            int r1 = rank(o1.getSortLetters());
            int r2 = rank(o2.getSortLetters());
            if (r1 != r2) {
                return r1 < r2 ? -1 : 1;
            } else {
                return o1.getSortLetters().compareTo(o2.getSortLetters());
            }
        }

        private int rank(String s) {
            if (s.equals("@")) {
                return 0;
            } else if (s.equals("热门")) {
                return 1;
            } else if (s.equals("#")) {
                return 3;
            }
            return 2;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (gridItemClickListener != null) {
            gridItemClickListener.onItemClick(parent, view, position, id);
        }
    }
}
