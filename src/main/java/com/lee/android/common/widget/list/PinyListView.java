package com.lee.android.common.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.android.common.R;

import java.util.List;

/**
 * 拼音列表：rows sorted and grouped by their letter (PinyListAdapter), with an optional side bar
 * that scrolls to a letter and an optional top bar that shows the letter of the group at the top.
 */
public class PinyListView extends ListView implements AbsListView.OnScrollListener {

	private PinyListAdapter myAdapter;

	private PinListTopBarView topBar;

	private TextView topBarText;

	public PinyListView(Context context) {
		super(context);
		initView();
	}

	public PinyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		myAdapter = new PinyListAdapter(getContext());
		setAdapter(myAdapter);
		setOnScrollListener(this);
	}

	/**
	 * The rows to show; the list is sorted in place by letter.
	 */
	public void setDatas(List<PinySimpleData> datas) {
		myAdapter.setDatas(datas);
		updateTopBar(getFirstVisiblePosition());
	}

	/**
	 * Told of clicks on the cells of the rows' grids, with the grid as the AdapterView.
	 */
	public void setGridItemClickListener(AdapterView.OnItemClickListener gridItemClickListener) {
		myAdapter.setGridItemClickListener(gridItemClickListener);
	}

	/**
	 * A letter touched on the side bar scrolls the list to the first row of that letter; a letter
	 * with no rows leaves the list where it is.
	 */
	public void setSideBar(PinyListSideBarView sideBar) {
		sideBar.setOnTouchingLetterChangedListener(new PinyListSideBarView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String letter) {
				int position = myAdapter.getPositionForSection(letter.charAt(0));
				if (position != -1) {
					setSelection(position);
				}
			}
		});
	}

	/**
	 * The bar over the top of the list that shows the letter of the group of the first row seen.
	 */
	public void setTopBar(PinListTopBarView topBar) {
		this.topBar = topBar;
		this.topBarText = (TextView) topBar.findViewById(R.id.com_widget_pinylist_topbar_text);
		updateTopBar(getFirstVisiblePosition());
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateTopBar(firstVisibleItem);
	}

	/**
	 * Shows the letter of the row at firstVisibleItem. When the next row starts another group,
	 * the bar is pushed up by that row's header as it reaches the top.
	 */
	private void updateTopBar(int firstVisibleItem) {
		if (topBar == null) {
			return;
		}
		if (myAdapter.getCount() == 0 || firstVisibleItem >= myAdapter.getCount()) {
			topBar.setVisibility(View.GONE);
			return;
		}
		topBar.setVisibility(View.VISIBLE);
		PinySimpleData data = (PinySimpleData) myAdapter.getItem(firstVisibleItem);
		if (topBarText != null) {
			topBarText.setText(data.getSortLetters());
		}
		float offset = 0;
		int next = firstVisibleItem + 1;
		if (next < myAdapter.getCount()
				&& myAdapter.getPositionForSection(myAdapter.getSectionForPosition(next)) == next) {
			View nextRow = getChildAt(1);
			int barHeight = topBar.getHeight();
			if (nextRow != null && nextRow.getTop() < barHeight) {
				offset = nextRow.getTop() - barHeight;
			}
		}
		topBar.setTranslationY(offset);
	}

}
