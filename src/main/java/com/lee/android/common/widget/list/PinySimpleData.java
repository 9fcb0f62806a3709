package com.lee.android.common.widget.list;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * A row of the pinyin list: its text, the letter it is sorted and grouped under, an optional
 * picture and optional children shown as a grid in the row.
 */
public class PinySimpleData extends SimpleData {

	/**
	 * The group of a row given no letter: "#", sorted after the letters.
	 */
	private String sortLetters = "#";

	private List<SimpleData> children;

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public List<SimpleData> getChildren() {
		return children;
	}

	public void setChildren(List<SimpleData> children) {
		this.children = children;
	}

	/**
	 * The picture url of the row, the "IMG" value of its JSON; null when it has none.
	 */
	public String getImg() {
		JSONObject json = getJson();
		return json == null ? null : json.getString("IMG");
	}

}
