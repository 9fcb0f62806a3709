/*
 * Stand-in for the pull-to-refresh list library, which no registry serves (a small working
 * replacement): a vertical layout holding a loading row at the top, the refreshable view and a
 * loading row at the bottom. Its mode says which pulls it takes; a pull sets it refreshing, shows
 * the loading row and calls the OnRefreshListener2, and onRefreshComplete() ends it.
 * A pull is: a drag of at least PULL_DISTANCE_DP down while the view is at its start, or up while
 * it is at its end; for a run, pullDown() and pullUp(). setRefreshing() only shows the refreshing
 * state (the app calls it from inside its own refresh), it calls no listener.
 * XML attribute: ptrMode (disabled, both). The mode is BOTH unless set:
 * the app's lists that leave it unset all load more on a pull up, and those that must not be pulled
 * set DISABLED.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/** How far a finger must drag to pull. */
	private static final int PULL_DISTANCE_DP = 60;

	/** Which pulls the view takes. */
	public enum Mode {
		DISABLED, BOTH
	}

	/** How the loading row would move; kept only, the rows here show text. */
	public enum AnimationStyle {
		ROTATE
	}

	/** Called by a pull from the start (down) or from the end (up). */
	public interface OnRefreshListener2<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private T refreshableView;
	private FrameLayout refreshableViewWrapper;
	private TextView headerView;
	private TextView footerView;
	private Mode mode = Mode.BOTH;
	private AnimationStyle animationStyle = AnimationStyle.ROTATE;
	private boolean showViewWhileRefreshing = true;
	private boolean refreshing;
	private boolean refreshingFromEnd;
	private CharSequence lastUpdatedLabel;
	private OnRefreshListener2<T> onRefreshListener2;
	private float downY;
	private boolean downAtStart, downAtEnd;

	private final ILoadingLayout loadingLayoutProxy = new ILoadingLayout() {
		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			lastUpdatedLabel = label;
			updateLoadingRows();
		}
	};

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		this.mode = mode;
		init(context, null);
	}

	public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
		super(context);
		this.mode = mode;
		this.animationStyle = animStyle;
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
			int m = a.getInt(R.styleable.PullToRefresh_ptrMode, -1);
			if (m >= 0 && m < Mode.values().length) {
				mode = Mode.values()[m];
			}
			a.recycle();
		}
		headerView = createLoadingRow(context);
		footerView = createLoadingRow(context);
		refreshableView = createRefreshableView(context, attrs);
		refreshableViewWrapper = new FrameLayout(context);
		refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(refreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView createLoadingRow(Context context) {
		TextView row = new TextView(context);
		int pad = dp(10);
		row.setPadding(pad, pad, pad, pad);
		row.setGravity(Gravity.CENTER);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		row.setTextColor(Color.GRAY);
		row.setVisibility(View.GONE);
		return row;
	}

	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Makes the view that is refreshed, e.g. a ListView. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first content at its top, so a drag down pulls. */
	protected abstract boolean isReadyForPullStart();

	/** True when the view shows its last content at its bottom, so a drag up pulls. */
	protected abstract boolean isReadyForPullEnd();

	/** The layout that holds the refreshable view, for views shown over it (e.g. an empty view). */
	protected FrameLayout getRefreshableViewWrapper() {
		return refreshableViewWrapper;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setShowViewWhileRefreshing(boolean show) {
		showViewWhileRefreshing = show;
		updateLoadingRows();
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return loadingLayoutProxy;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** Shows the refreshing state from the start, without calling the listener. */
	public void setRefreshing() {
		if (!refreshing) {
			refreshing = true;
			refreshingFromEnd = false;
			updateLoadingRows();
		}
	}

	/** Ends the refreshing state and hides the loading row. */
	public void onRefreshComplete() {
		refreshing = false;
		updateLoadingRows();
	}

	/**
	 * A pull from the start, as a drag down at the top does: when the mode takes it and no refresh
	 * is running, it sets the view refreshing and calls onPullDownToRefresh. True if it did.
	 */
	public boolean pullDown() {
		if (refreshing || mode != Mode.BOTH) {
			return false;
		}
		refreshing = true;
		refreshingFromEnd = false;
		updateLoadingRows();
		if (onRefreshListener2 != null) {
			onRefreshListener2.onPullDownToRefresh(this);
		}
		return true;
	}

	/**
	 * A pull from the end, as a drag up at the bottom does: when the mode takes it and no refresh
	 * is running, it sets the view refreshing and calls onPullUpToRefresh. True if it did.
	 */
	public boolean pullUp() {
		if (refreshing || mode != Mode.BOTH) {
			return false;
		}
		refreshing = true;
		refreshingFromEnd = true;
		updateLoadingRows();
		if (onRefreshListener2 != null) {
			onRefreshListener2.onPullUpToRefresh(this);
		}
		return true;
	}

	private void updateLoadingRows() {
		boolean show = refreshing && showViewWhileRefreshing;
		if (show && !refreshingFromEnd) {
			headerView.setText(lastUpdatedLabel != null ? "正在刷新…\n" + lastUpdatedLabel : "正在刷新…");
			headerView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.GONE);
		}
		if (show && refreshingFromEnd) {
			footerView.setText("正在加载…");
			footerView.setVisibility(View.VISIBLE);
		} else {
			footerView.setVisibility(View.GONE);
		}
	}

	/** Watches drags without taking them, so the refreshable view still scrolls. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downAtStart = isReadyForPullStart();
			downAtEnd = isReadyForPullEnd();
			break;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - downY;
			if (downAtStart && dy >= dp(PULL_DISTANCE_DP)) {
				pullDown();
			} else if (downAtEnd && -dy >= dp(PULL_DISTANCE_DP)) {
				pullUp();
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
