/*
 * Runs paged keyword searches for goods and shows the results in a pull-to-refresh list with an
 * empty-state panel. Pulling down resets paging and reloads, and pulling up asks for the next
 * page. Every load goes through doLoad, which puts the query text and paging into a GET request.
 * The handler passes the JSON reply to setResult, which fills the adapter and ends the refresh
 * indicator. The single searchParam object is shared state: the filter setters, doRefresh and
 * loadMore all change it in place, so filters persist between loads until they are cleared.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.adapter.GoodsSearchListAdapter;
import com.nortevia.app.module.shop.pojo.SearchParam;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 商品搜索列表
 * 
 * @deprecated 已废弃
 */
@Deprecated
public class GoodsSearchListView extends PullToRefreshListView implements
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Page size when paging restarts from row 0; loadMore uses DEFAULT_MORE_ROWS instead.
	 */
	private static int DEFAULT_ROWS = 10;
	public static int DEFAULT_MORE_ROWS = 5;

	// 检索参数
	private SearchParam searchParam;
	// 检索关键词
	private String qText;

	private LinearLayout myEmptyView;
	private TextView myEmptyTextView;
	private FontAwesomeText myEmptyIconView;
	private GoodsSearchListAdapter myAdapter;

	/**
	 * Last reply accepted by setResult; it is handed to onDataChangeListener whenever the adapter
	 * reports a data change.
	 */
	private JSONObject resultObj;

	private ICallback onDataChangeListener;

	public GoodsSearchListView(Context context) {
		super(context);
		initView();
	}

	public GoodsSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Fires on each adapter data-set change and passes the latest accepted reply, so a listener
	 * must be set through setOnDataChangeListener before data arrives.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChangeListener.onCallback(resultObj);
		};
	};

	/**
	 * Field initialisers such as observer have already run when the constructors call this. The
	 * empty view's children must be found before setInitMsg uses them.
	 */
	private void initView() {
		setShowViewWhileRefreshing(true);

		myEmptyView = (LinearLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.widget_list_emptyview, null);
		myEmptyTextView = (TextView) myEmptyView
				.findViewById(android.R.id.title);
		myEmptyIconView = (FontAwesomeText) myEmptyView
				.findViewById(android.R.id.icon);

		setEmptyView(myEmptyView);
		// Before the first reply the empty view shows a spinning icon with no text.
		setInitMsg();

		myAdapter = new GoodsSearchListAdapter(getContext());
		setAdapter(myAdapter);
		myAdapter.registerDataSetObserver(observer);

		setOnRefreshListener(this);
	}

	/**
	 * Stamps the header's last-updated label with the current date and time, then reloads from row
	 * 0.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(getContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		// 设置。下拉刷新的标签
		getLoadingLayoutProxy().setLastUpdatedLabel("更新时间：" + label);
		// 加载
		doRefresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 上拉加载最新数据
		loadMore();
	}

	/**
	 * 检索
	 * 
	 * @param param
	 */
	public void doQuery(SearchParam param) {
		// Storing param first lets doRefresh pick it up through getLastSearchParam; a null param
		// makes getLastSearchParam build a default one.
		this.searchParam = param;
		doRefresh();
	}

	/**
	 * 重新加载
	 */
	public void doRefresh() {
		// 取检索参数，重置起始行和每页记录数后，再检索
		SearchParam param = getLastSearchParam();
		// Paging restarts at row 0 with DEFAULT_ROWS, which discards any offset reached by
		// loadMore.
		param.setStart(0);
		param.setRows(DEFAULT_ROWS);

		// Shows the refresh indicator; setResult clears it with onRefreshComplete when the reply
		// arrives.
		setRefreshing();

		// 执行查询
		doLoad(param, false);
	}

	/**
	 * 加载更多
	 */
	public void loadMore() {
		// 取检索参数，调整起始行和每页记录数后，再检索
		SearchParam param = getLastSearchParam();

		// param and searchParam are the same object, so the old start and rows are read before
		// they are overwritten: after a refresh (0, 10) the next page is start 10 rows 5, then
		// start 15 rows 5.
		param.setStart(searchParam.getStart() + searchParam.getRows());
		param.setRows(DEFAULT_MORE_ROWS);

		// 执行查询
		doLoad(param, false);
	}

	/**
	 * Stores param as the current search, composes the query text and sends the GET; the reply
	 * comes back through handler.
	 */
	private void doLoad(SearchParam param, boolean shouldCache) {
		this.searchParam = param;

		if (searchParam != null) {
			// 添加检索关键词
			String q = "";
			// Blank keywords fall back to the match-all query *:*, so a search without text still
			// returns rows.
			if (StringUtils.isNotBlank(qText)) {
				q += qText;
			} else {
				q += "*:*";
			}

			// 添加车辆ID过滤
			CarInfo car = MainApp.getCarInfo();
			// With a current car, rows whose car_name matches its cuid are added by OR; for
			// example, keyword brake and cuid c1 give "brake OR (car_name:c1)".
			if (car != null) {
				String carId = car.getCuid();
				q += " OR (car_name:" + carId + ")";
			}

			searchParam.setQ(q);

			// The endpoint is the search context plus /core0/select, with paging, filters and q
			// encoded by SearchParam.
			String url = MainApp.getSearchCtx() + "/core0/select?"
					+ searchParam.encodeUrlParams();

			HttpReq req = new HttpReq(url);
			req.setShouldCache(shouldCache);

			HttpUtils.get(getContext(), req, handler);
		} else {
			Toast.makeText(getContext(), "请先输入检索条件！", Toast.LENGTH_SHORT).show();
			onRefreshComplete();
		}
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that creates the view, so
	 * setResult touches the views on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The reply body is read from the message's "response" string and parsed as a JSON
			// object.
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			setResult(jo);
		}

	};

	/**
	 * A reply without a "success" key counts as success, and only an explicit false takes the
	 * error path. Both paths end the refresh indicator.
	 */
	private void setResult(JSONObject jo) {
		// 请求是否成功
		boolean success = true;
		if (jo.containsKey("success")) {
			success = jo.getBooleanValue("success");
		}
		if (success) {
			this.resultObj = jo;
			// Hands the whole reply to the adapter, which decides how many rows it holds.
			myAdapter.setDatas(jo);

			// An empty result switches the empty view from the spinner to the no-data text.
			if (myAdapter.getCount() == 0) {
				setNoDataMsg();
			}
		} else {
			// 请求失败，显示错误消息
			String msg = jo.getString("msg");
			showErrorMsg(msg);
		}

		onRefreshComplete();
	}

	/**
	 * Stops the spinner and puts a fixed failure text in the empty view; the toast carries the
	 * server's msg, or a default text when msg is blank.
	 */
	private void showErrorMsg(String msg) {
		if (StringUtils.isBlank(msg)) {
			msg = "加载失败，请稍后再试……";
		}
		myEmptyIconView.setVisibility(View.GONE);
		myEmptyIconView.stopAnimation();
		myEmptyTextView.setText("加载失败，请稍候再试……");
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	private void setInitMsg() {
		myEmptyIconView.setVisibility(View.VISIBLE);
		myEmptyIconView.startRotate(getContext(), true,
				FontAwesomeText.AnimationSpeed.SLOW);
		myEmptyTextView.setText("");
	}

	private void setNoDataMsg() {
		myEmptyIconView.setVisibility(View.GONE);
		myEmptyIconView.stopAnimation();
		myEmptyTextView.setText("没有检索到您想要的数据……");
	}

	/**
	 * 取上一次的检索参数
	 * 
	 * @return
	 */
	public SearchParam getLastSearchParam() {
		// 上个检索参数为空时，重新创建一个默认参数
		if (searchParam == null) {
			// Lazily creates a default parameter with DEFAULT_ROWS, so callers always get a
			// non-null object to change.
			searchParam = new SearchParam();
			searchParam.setRows(DEFAULT_ROWS);
		}
		return searchParam;
	}

	public GoodsSearchListAdapter getMyAdapter() {
		return myAdapter;
	}

	/**
	 * 设置单值过滤条件，值为空时，清除 查询条件自动设置为last
	 * 
	 * @param field
	 * @param value
	 * @param autoLoad
	 */
	public void setFq(String field, String value, boolean autoLoad) {
		// Existing values for the field are removed first, so a blank value just clears that
		// filter.
		SearchParam param = getLastSearchParam();
		param.clearFqByField(field);
		if (StringUtils.isNotBlank(value)) {
			param.addFq(field, value);
		}

		// With autoLoad the change takes effect at once and paging restarts at row 0; otherwise it
		// waits for the next refresh.
		if (autoLoad) {
			doQuery(param);
		}
	}

	/**
	 * 设置多值（Or条件）过滤条件 值为NULL时，清除 查询条件自动设置为last
	 * 
	 * @param field
	 * @param value
	 * @param autoLoad
	 */
	public void setFqList(String field, List<String> value, boolean autoLoad) {
		SearchParam param = getLastSearchParam();
		param.clearFqByField(field);
		// Null clears the field; any non-null list is passed on to replace its values.
		if (value != null) {
			param.setFq(field, value);
		}

		if (autoLoad) {
			doQuery(param);
		}
	}

	/**
	 * 设置经纬坐标，查询条件自动设置为last
	 * 
	 * @param longitude
	 * @param latitude
	 * @param autoLoad
	 */
	public void setPt(double longitude, double latitude, boolean autoLoad) {
		SearchParam param = getLastSearchParam();
		// Overwrites the point in the shared parameters; it takes effect on the next load.
		param.setPt(longitude, latitude);

		if (autoLoad) {
			doQuery(param);
		}
	}

	/**
	 * 取空数据对象
	 * 
	 * @return
	 */
	public LinearLayout getMyEmptyView() {
		return myEmptyView;
	}

	/**
	 * 设置检索关键词
	 * 
	 * @param qText
	 */
	public void setqText(String qText) {
		// Read only when doLoad composes the query, so call this before doQuery or doRefresh.
		this.qText = qText;
	}

	/**
	 * 取显示的item布局类型
	 * 
	 * @return
	 */
	public int triggleViewType() {
		return myAdapter.triggleViewType();
	}

	public void setOnDataChangeListener(ICallback onDataChangeListener) {
		this.onDataChangeListener = onDataChangeListener;
	}
}
