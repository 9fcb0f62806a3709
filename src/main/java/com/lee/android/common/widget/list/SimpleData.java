package com.lee.android.common.widget.list;

import com.alibaba.fastjson.JSONObject;

/**
 * A list item: the text shown and the JSON it was made from.
 */
public class SimpleData implements ISimpleData {

	private String text;

	private JSONObject json;

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

}
