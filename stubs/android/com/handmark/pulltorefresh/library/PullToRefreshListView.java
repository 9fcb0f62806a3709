/*
 * Stand-in for the pull-to-refresh list library, which no registry serves (a small working
 * replacement): a PullToRefreshBase around a ListView (getRefreshableView(), id android:id/list;
 * XML attributes other than ptrMode are not passed to it). setAdapter, setEmptyView and
 * setOnItemClickListener go to that list; the empty view is placed over it. Besides a drag, a
 * scroll that comes to rest at the end of the list pulls up (in BOTH mode).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private View emptyView;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean scrolled;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE) {
					scrolled = true;
				} else if (scrolled) {
					scrolled = false;
					if (isReadyForPullEnd()) {
						pullUp();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		return list;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		if (list.getVisibility() != View.VISIBLE || list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		if (list.getVisibility() != View.VISIBLE || list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	/** Shows the view over the list while the list has no items; null removes it. */
	public void setEmptyView(View newEmptyView) {
		FrameLayout wrapper = getRefreshableViewWrapper();
		if (emptyView != null && emptyView.getParent() == wrapper) {
			wrapper.removeView(emptyView);
		}
		emptyView = newEmptyView;
		if (newEmptyView != null) {
			if (newEmptyView.getParent() instanceof ViewGroup) {
				((ViewGroup) newEmptyView.getParent()).removeView(newEmptyView);
			}
			wrapper.addView(newEmptyView, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		getRefreshableView().setEmptyView(newEmptyView);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
