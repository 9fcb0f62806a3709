/*
 * Search input screen that returns its keyword to the caller. The search button, the keyboard's
 * search action and a tap on a recent entry all end in setReturnValue. A non-blank keyword is
 * moved to the front of a recent-search list kept in shared preferences, then sent back as "qText"
 * with result code 1 before the activity finishes. A blank keyword plays the search_bar_move
 * animation, shows a toast and keeps the screen open.
 */
package com.nortevia.app.module.shop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.nortevia.app.R;
import com.nortevia.app.module.shop.view.ShopSearchRecentView;
import com.lee.android.common.utils.SpUtils;

import org.apache.commons.lang3.StringUtils;

public class ShopSearchAct extends Activity implements View.OnClickListener,
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

	private RelativeLayout searchBar;

	private BootstrapButton searchBtn;

	private EditText searchText;

	private ShopSearchRecentView recentList;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAct();
	}

	protected void initAct() {
		setContentView(R.layout.shop_search);

		searchBar = (RelativeLayout) findViewById(R.id.shop_search_searchfield);
		searchBtn = (BootstrapButton) findViewById(R.id.shop_search_searchbtn);
		searchBtn.setOnClickListener(this);
		searchText = (EditText) findViewById(R.id.shop_search_searchfield_text);
		searchText.setOnEditorActionListener(this);
		recentList = (ShopSearchRecentView) findViewById(R.id.shop_search_recentlist);
		recentList.setOnItemClickListener(this);
	}

	private void setReturnValue() {
		String text = searchText.getText().toString();
		// isNotBlank rejects input made only of whitespace, so "  " counts as empty.
		if (StringUtils.isNotBlank(text)) {
			saveSp(text);
			Intent intent = new Intent();
			intent.putExtra("qText", text);
			// Result code 1, with the keyword under "qText", is what this screen hands back.
			setResult(1, intent);
			finish();
		} else {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.search_bar_move);
			searchBar.startAnimation(animation);
			Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 保存到共享参数
	 * @param text
	 */
	private void saveSp(String text) {
		JSONArray list = (JSONArray) SpUtils.getJson(this, "sharestore_search_recent");
		if (list == null) {
			list = new JSONArray();
		}
		// Removing an existing copy first means a repeated keyword moves to the front instead of
		// appearing twice.
		if (list.indexOf(text) != -1) {
			list.remove(text);
		}
		// Trimming happens before the insert, so the list can reach 11 entries: with 11 stored,
		// the last is dropped to make 10 and the new keyword brings it back to 11; with 10 stored,
		// nothing is dropped.
		if (list.size() > 10) {
			list.remove(list.size() - 1);
		}
		list.add(0, text);
		SpUtils.putJson(this, "sharestore_search_recent", list);
	}

	@Override
	public void onClick(View v) {
		if (v == searchBtn) {
			setReturnValue();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			setReturnValue();
		}
		// Returning false leaves the editor's default handling of the action in place.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The recent list's adapter items are keyword strings, so tapping one copies it into the
		// field and submits it as if it had been typed.
		String text = (String) parent.getAdapter().getItem(position);
		searchText.setText(text);
		setReturnValue();
	}
}
