/*
 * Pull-to-refresh list that drives its own empty view through loading, no-data and error states.
 * It registers itself as the refresh listener, updates the last-updated label on pull-down, and
 * forwards both pull directions to the listener given to setOnPull2RefreshListener. The adapter
 * passed to setAdapter is observed, so each data change either hides the empty view or shows the
 * no-data text, and then ends the refresh. setInitMsg shows a spinning icon with loading text;
 * setErrorMsg shows error text and an optional toast.
 */
package com.lee.android.common.widget.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lee.android.common.R;

import org.apache.commons.lang3.StringUtils;

/**
 * 设置初始化信息{@link #setInitMsg()}
 * 设置完成信息{@link #setCompleteMsg()}
 * 设置无数据信息{@link #setNoDataMsg()}
 * 设置错误信息{@code #setErrorMsg()}
 */
public class MyPullToRefreshListView extends PullToRefreshListView implements
        PullToRefreshBase.OnRefreshListener2<ListView> {

    private LinearLayout myEmptyView;
    private FontAwesomeText myEmptyIconView;
    private TextView myEmptyTextView;

    private ListAdapter myAdapter;

    private String firstLoadingText, noDateText, errorText;
    private OnRefreshListener2<ListView> onRefreshListener;
    /**
     * Fires when the adapter calls notifyDataSetChanged. An empty adapter switches to the no-data
     * text; otherwise the icon is stopped and the empty view hidden. Either way the refresh
     * indicator is closed. myAdapter is non-null here because the observer is only registered on a
     * non-null adapter.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (myAdapter.getCount() == 0) {
                setNoDataMsg();
            } else {
                myEmptyIconView.stopAnimation();
                myEmptyView.setVisibility(View.GONE);
            }
            onRefreshComplete();
        }
    };

    public MyPullToRefreshListView(Context context) {
        super(context);
        initView();
    }

    public MyPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyPullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
        initView();
    }

    public MyPullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
        initView();
    }

    /**
     * Default texts come from resources; the text setters below only affect later calls to the
     * set*Msg methods, not text already on screen.
     */
    private void initView() {
        firstLoadingText = getResources().getString(R.string.widget_pull2refresh_list_first_loading);
        noDateText = getResources().getString(R.string.widget_pull2refresh_list_nodata);
        errorText = getResources().getString(R.string.widget_pull2refresh_list_error);

        setShowViewWhileRefreshing(true);
        myEmptyView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_list_emptyview, null);
        myEmptyTextView = (TextView) myEmptyView.findViewById(android.R.id.title);
        myEmptyIconView = (FontAwesomeText) myEmptyView.findViewById(android.R.id.icon);
        setEmptyView(myEmptyView);
        // The view is its own listener, so outside code must use setOnPull2RefreshListener.
        // Calling setOnRefreshListener from outside would replace this one and lose the label
        // update and the forwarding.
        setOnRefreshListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so a replaced adapter no longer triggers this
        // view; passing null just detaches.
        if (myAdapter != null) {
            myAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        myAdapter = adapter;
        if (myAdapter != null) {
            myAdapter.registerDataSetObserver(dataSetObserver);
        }
        super.setAdapter(myAdapter);
    }

    public void setInitMsg() {
        myEmptyView.setVisibility(View.VISIBLE);
        myEmptyIconView.setVisibility(View.VISIBLE);
        myEmptyIconView.startRotate(getContext(), true, FontAwesomeText.AnimationSpeed.SLOW);
        myEmptyTextView.setText(firstLoadingText);
    }

    public void setCompleteMsg() {
        myEmptyView.setVisibility(View.GONE);
        myEmptyIconView.setVisibility(View.GONE);
        myEmptyIconView.stopAnimation();
    }

    /**
     * Leaves the empty view's visibility as it is; only the icon and the text change.
     */
    public void setNoDataMsg() {
        myEmptyIconView.setVisibility(View.GONE);
        myEmptyIconView.stopAnimation();
        myEmptyTextView.setText(noDateText);
        onRefreshComplete();
    }

    /**
     * A null or blank msg shows no toast; the on-screen text is always errorText, never msg.
     */
    public void setErrorMsg(String msg) {
        myEmptyIconView.setVisibility(View.GONE);
        myEmptyIconView.stopAnimation();
        myEmptyTextView.setText(errorText);
        if (StringUtils.isNotBlank(msg)) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Sets the label to the current time before forwarding, so it shows the time of this pull.
        getLoadingLayoutProxy().setLastUpdatedLabel(getLastUpdateText());
        if (onRefreshListener != null) {
            onRefreshListener.onPullDownToRefresh(refreshView);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (onRefreshListener != null) {
            onRefreshListener.onPullUpToRefresh(refreshView);
        }
    }

    protected String getLastUpdateText() {
        // 显示最后更新的时间
        String label = DateUtils.formatDateTime(getContext(),
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        // Gives "更新时间：" followed by the abbreviated date and time, formatted for the device
        // locale.
        return "更新时间：" + label;
    }

    public void setFirstLoadingText(String firstLoadingText) {
        this.firstLoadingText = firstLoadingText;
    }

    public void setNoDateText(String noDateText) {
        this.noDateText = noDateText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setOnPull2RefreshListener(OnRefreshListener2<ListView> onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

}
