/*
 * Lists bonus entries, each with a name, an expiry line and a check box, and marks those usable
 * for chosen service items. addCheckData matches each service item's SERVICE_ITEM_ID against every
 * row's USE_SERVICE_ID list, fills checkData, and decides whether the check column shows and
 * whether rows are clickable. getView then draws check boxes from checkData. A row tap hands the
 * row and the live checkData set to checkCallback and redraws the list.
 */
package com.nortevia.app.module.station.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.widget.list.NestListView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StationBounsListView extends NestListView implements
	AdapterView.OnItemClickListener {
    private MyAdapter adapter;
    private ICallback checkCallback;
    private JSONArray datas;
    private JSONObject data;
    /** 选择的项目 */
    public Set<JSONObject> checkData;

    public StationBounsListView(Context context) {
	super(context);
	datas = new JSONArray();
	checkData = new HashSet<JSONObject>();
	initView();
    }

    public StationBounsListView(Context context, AttributeSet attrs) {
	super(context, attrs);
	datas = new JSONArray();
	checkData = new HashSet<JSONObject>();
	initView();
    }

    private void initView() {
	adapter = new MyAdapter();
	setDividerHeight(0);
	setDivider(null);
	setAdapter(adapter);
    }

    /**
     * May be null; getCount then reports zero rows.
     */
    public void setDatas(JSONArray datas) {
	this.datas = datas;
	adapter.notifyDataSetChanged();
    }

    /**
     * 设置动作选择框
     * 
     * @param objs
     */
    public void addCheckData(Set<JSONObject> objs) {
	// For each service item only the first row whose USE_SERVICE_ID contains its id is ticked. For
	// example, id 7 against rows with [3], [7, 9] and [7] ticks only the second row. show is set
	// true on a match and false for each row passed before one, so its final value follows the
	// last item iterated from the set.
	if (objs != null) {
	    if (datas != null && datas.size() != 0) {
		checkData.clear();
		Iterator<JSONObject> iter = objs.iterator();
		while (iter.hasNext()) {
		    JSONObject data = iter.next();
		    int itemId = data.getIntValue("SERVICE_ITEM_ID");
		    for (int i = 0; i < datas.size(); i++) {
			JSONObject object = datas.getJSONObject(i);
			List<Integer> useIds = (List<Integer>) object
				.get("USE_SERVICE_ID");
			if (useIds.contains(itemId)) {
			    checkData.add(object);
			    adapter.show = true;
			    this.setClickable(true);
			    setOnItemClickListener(this);
			    break;
			} else {
			    adapter.show = false;
			}
		    }
		}
		// Rows stay tappable only if at least one row was ticked.
		this.setClickable(!checkData.isEmpty());
	    } else {
		// An empty row list or null input clears the ticks and hides the check column.
		checkData.clear();
		adapter.show = false;
		this.setClickable(false);
	    }
	} else {
	    checkData.clear();
	    adapter.show = false;
	    this.setClickable(false);
	}
	adapter.notifyDataSetChanged();
    }

    /**
     * 设置回调方法
     * 
     * @param checkCallback
     */
    public void setCheckCallBack(ICallback checkCallback) {
	this.checkCallback = checkCallback;
    }

    /**
     * 奖励列表的adapter
     */
    private class MyAdapter extends BaseAdapter {
	public boolean show = true;

	@Override
	public int getCount() {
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
	    Holder holder = null;
	    JSONObject obj = (JSONObject) getItem(position);

	    if (convertView == null) {
		holder = new Holder();
		convertView = LayoutInflater.from(getContext()).inflate(
			R.layout.station_bouns_item, null);
		holder.checkBox = (CheckBox) convertView
			.findViewById(R.id.check_box);
		holder.checkBox
			.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			    String bouns_id;
			    {
				bouns_id = obj.getString("BONUS_ID");
			    }

			    @Override
			    public void onCheckedChanged(CompoundButton view,
				    boolean isChecked) {
			    }
			});
		holder.checkView = convertView.findViewById(R.id.check_view);
		holder.name = (TextView) convertView
			.findViewById(R.id.station_bouns_name);
		holder.useTime = (TextView) convertView
			.findViewById(R.id.station_bouns_use_time);

		convertView.setTag(holder);
	    } else {
		holder = (Holder) convertView.getTag();
	    }
	    // show hides or reveals the whole check column; the tick itself comes from checkData, so a
	    // recycled view is reset either way.
	    if (show) {
		holder.checkView.setVisibility(View.VISIBLE);
	    } else {
		holder.checkView.setVisibility(View.GONE);
	    }
	    if (checkData.contains(obj)) {
		holder.checkBox.setChecked(true);
	    } else {
		holder.checkBox.setChecked(false);
	    }

	    holder.name.setText(obj.getString("TYPE_NAME"));
	    // USE_END_TIME is in seconds and is scaled to milliseconds for DateUtils; for example,
	    // 1000 s becomes 1 000 000 ms.
	    String endTime = DateUtils.getDate(obj.getLongValue(
		    "USE_END_TIME") * 1000);
	    holder.useTime.setText("有效期至："+endTime);
	    return convertView;
	}
    }

    class Holder {
	private View checkView;
	private CheckBox checkBox;
	private int position;
	private TextView name,useTime;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	JSONObject obj = (JSONObject) adapter.getItem(arg2);
	if (checkCallback != null) {
	    // The callback receives the live set and may change it; the redraw that follows reflects
	    // those changes.
	    checkCallback.onCallback(obj, checkData);
	}
	adapter.notifyDataSetChanged();
    }
}
