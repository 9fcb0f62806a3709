/*
 * Lists service items through ItemsAdapter with single selection: the chosen row is kept in the
 * adapter's getItemIds set, which holds at most one row after each tap.
 */
package com.nortevia.app.module.station.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.module.station.adapter.ItemsAdapter;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.widget.list.NestListView;

import java.util.Set;

public class ServiceItemsListView extends NestListView implements
	AdapterView.OnItemClickListener {
    ItemsAdapter adapter;
    private ICallback checkCallback;

    public ServiceItemsListView(Context context, AttributeSet attrs) {
	super(context, attrs);
	initView();
    }

    public ServiceItemsListView(Context context) {
	super(context);
	initView();
    }

    private void initView() {
	setSelector(getResources().getDrawable(R.drawable.view_theme3));
	setDivider(null);
	adapter = new ItemsAdapter(getContext());
	setAdapter(adapter);
	setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	// Tapping the selected row empties the set, and tapping any other row replaces its content.
	// For example, with A selected, tapping B gives {B} and tapping B again gives {}. The list is
	// then redrawn.
	JSONObject jo = adapter.getData(position);
	Set<JSONObject> items = this.adapter.getItemIds();
	if (items.contains(jo)) {
	    items.clear();
	} else {
	    items.clear();
	    items.add(jo);
	}
	adapter.notifyDataSetChanged();
    }

    public void setData(JSONArray datas) {
	adapter.setDatas(datas);
    }

    public Set<JSONObject> getItems() {
	return adapter.getItems();
    }

    public JSONObject getItem() {
	return adapter.getItem();
    }

    /**
     * The callback is also forwarded to the adapter as its check callback.
     */
    public void setICallBack(ICallback callback) {
	this.checkCallback = callback;
	adapter.setCheckCallBack(callback);
    }

    public void setShow(boolean show) {
	adapter.setShow(show);
    }
}
