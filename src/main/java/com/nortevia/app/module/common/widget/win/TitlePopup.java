/*
 * Drops down a list of choices under an anchor view and reports the one tapped. initData fills the
 * adapter from the reply's result array. show(anchor, labelView) first marks the row whose
 * CITYNAME equals the label's text, and a tap moves that mark to the tapped row before the
 * callback fires. Rows are matched by name text, so rows sharing a name are coloured together.
 */
package com.nortevia.app.module.common.widget.win;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** 类描述：标题下拉选择弹窗
 * 
 * A list of choices dropped down under a view. Its rows are the "result" rows of a reply, each
 * shown by its CITYNAME; a picked row fires the item callback with (this, JSONObject row).
 */
public class TitlePopup extends PopupWindow implements AdapterView.OnItemClickListener {

	/** 显示选项名称的字段 **/
	private static final String LABEL_KEY = "CITYNAME";

	/**
	 * Used by the adapter to inflate rows and resolve colours.
	 */
	private Context myContext;
	private TextView titleView;
	private ListView listView;
	private MyAdapter adapter;
	private ICallback popupItemCallback;

	public TitlePopup(Context context) {
		super(context);
		myContext = context;

		View root = LayoutInflater.from(context).inflate(R.layout.common_titlepopup, null);
		titleView = (TextView) root.findViewById(R.id.common_titlepopup_title);
		listView = (ListView) root.findViewById(R.id.common_titlepopup_list);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setContentView(root);

		// Spans the full width under the anchor, with a height that fits the list.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a tap outside close the popup.
		setFocusable(true);
		setOutsideTouchable(true);
		// Fully transparent, so it adds nothing visible.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	public void setPopupItemCallback(ICallback popupItemCallback) {
		this.popupItemCallback = popupItemCallback;
	}

	/**
	 * 设置弹窗标题
	 */
	public void setTitleText(String title) {
		titleView.setText(title);
		// A blank or null title hides the title row.
		titleView.setVisibility(StringUtils.isBlank(title) ? View.GONE : View.VISIBLE);
	}

	/**
	 * 用服务器应答设置选项
	 * 
	 * @param reply 应答，选项在其result数组中
	 */
	public void initData(JSONObject reply) {
		List<JSONObject> datas = new ArrayList<JSONObject>();
		// A reply without a result array empties the list instead of keeping the old rows.
		JSONArray array = reply.getJSONArray("result");
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				datas.add(array.getJSONObject(i));
			}
		}
		adapter.setDatas(datas);
	}

	/**
	 * 在anchor下方显示
	 */
	public void show(View anchor) {
		showAsDropDown(anchor);
	}

	/**
	 * 在anchor下方显示，标出名称与labelView文字相同的选项
	 */
	public void show(View anchor, TextView labelView) {
		// A null labelView clears the mark, so no row is coloured.
		adapter.setSelected(labelView == null ? null : labelView.getText().toString());
		show(anchor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject row = (JSONObject) adapter.getItem(position);
		// The popup is not dismissed here; only the mark moves.
		adapter.setSelected(row.getString(LABEL_KEY));
		if (popupItemCallback != null) {
			popupItemCallback.onCallback(this, row);
		}
	}

	private class MyAdapter extends BaseAdapter {
		private List<JSONObject> datas;
		private String selected;

		public void setDatas(List<JSONObject> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		public void setSelected(String selected) {
			this.selected = selected;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			// There is no bounds check; positions come from the list and stay below getCount.
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through convertView, so the text and colour are set on every call to
			// replace what the previous row left.
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = (TextView) LayoutInflater.from(myContext).inflate(R.layout.common_titlepopup_item, parent, false);
			}
			String label = datas.get(position).getString(LABEL_KEY);
			textView.setText(label);
			// The chosen row is shown in the theme colour.
			textView.setTextColor(myContext.getResources().getColor(
					label != null && label.equals(selected) ? R.color.theme_light : R.color.theme_font_thin1));
			return textView;
		}
	}
}
