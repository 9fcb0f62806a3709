/*
 * Shows a station's comments in a pull-to-refresh list that pages through the server's comment
 * feed. doLoad stores the station, offset and page size in fields and sends a GET, and the handler
 * gets the response, ends the refresh animation and passes the parsed JSON to setDatas. setDatas
 * turns each result entry into a StationComment and either replaces or extends the adapter's list,
 * depending on the offset just requested. MyAdapter then binds each comment to a recycled row.
 * Pull-down reloads from offset 0, and pull-up asks for the page after the rows already requested.
 */
package com.nortevia.app.module.station.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.station.pojo.StationComment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.HttpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StationCommentListView extends PullToRefreshListView implements PullToRefreshBase.OnRefreshListener2<ListView> {
	private MyAdapter myAdapter;
	private String stationId;
	/**
	 * Offset and page size of the latest request; loadMore reads both to compute the next offset,
	 * and setDatas reads start to decide between replacing and appending.
	 */
	private int start;
	private int limit;
	private final String moduleName = "stationComment";
	/**
	 * Pattern that getView uses to parse addTime and print it back, so only the year-month-day
	 * part of the stored text is shown; DateFormat.parse(String) ignores text after the part the
	 * pattern reads.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Cached child views of one comment row, stored as the row's tag: starView holds the overall
	 * rating and the other three StarViews hold the per-aspect ratings.
	 */
	private class ItemHolder {
		private StarView starView;
		private StarView atitude;
		private StarView quality;
		private StarView environment;
		private TextView userView;
		private TextView timeView;
		private TextView contentView;
		private LinearLayout replyContent;
		private TextView replyItem;
	}

	public StationCommentListView(Context context) {
		super(context);
		initView();
	}

	public StationCommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		myAdapter = new MyAdapter();
		setAdapter(myAdapter);
		setOnRefreshListener(this);
	}

	/**
	 * 刷新数据
	 * */
	public void refreshData(String stationId) {
		// Public entry point: starts at offset 0 with a page of 10 and allows the request to be
		// cached.
		doLoad(stationId, 0, 10, true);
	}

	/**
	 * 重新加载
	 * */
	private void refreshData() {
		// Pull-down reload: the same first page of 10 for the stored stationId, but with caching
		// turned off.
		doLoad(stationId, 0, 10, false);
	}

	/**
	 * 读取更多
	 * */
	private void loadMore() {
		// Asks for the next 5 rows after those already requested; after the first load (start 0,
		// limit 10) it requests start 10, then 15, then 20.
		doLoad(stationId, start + limit, 5, false);
	}

	@SuppressLint("ResourceAsColor")
	private class MyAdapter extends BaseAdapter {
		private List<StationComment> datas;

		@Override
		public int getCount() {
			// Before the first response datas is still null, which counts as an empty list.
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
			ItemHolder holder = null;
			// A row is inflated only when no recycled view is offered; the holder set as its tag
			// lets later calls skip the findViewById lookups, and the star sizes set here stay
			// with the recycled row.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.station_comment_item, null);
				holder = new ItemHolder();
				convertView.setTag(holder);
				holder.userView = (TextView) convertView
						.findViewById(R.id.station_comment_username);
				holder.starView = (StarView) convertView
						.findViewById(R.id.station_comment_star);
				holder.starView.setStarSize(18);
				holder.starView.setStarColor(R.color.theme_light);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.station_comment_addtime);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.station_comment_content);
				holder.replyContent = (LinearLayout) convertView
						.findViewById(R.id.order_list_item_reply_content);
				holder.replyItem = (TextView) convertView
						.findViewById(R.id.order_list_item_reply_reply);
				holder.atitude = (StarView) convertView
						.findViewById(R.id.station_comment_attitude_star);
				holder.atitude.setStarSize(10);
				holder.quality = (StarView) convertView
						.findViewById(R.id.station_comment_quality_star);
				holder.quality.setStarSize(10);
				holder.environment = (StarView) convertView
						.findViewById(R.id.station_comment_environment_star);
				holder.environment.setStarSize(10);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			StationComment data = (StationComment) getItem(position);
			holder.starView.setScore(data.getCommentRank());
			holder.atitude.setScore(data.getAttitudeRank());
			holder.quality.setScore(data.getQualityRank());
			holder.environment.setScore(data.getEnvironmentRank());
			holder.userView.setText(data.getUserName());
			Date date ;
			// If addTime does not start with a yyyy-MM-dd date, the exception is printed and
			// timeView is not updated.
			try {
				date = df.parse(data.getAddTime());
				holder.timeView.setText(df.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 
			holder.contentView.setText(data.getContent());
			// The reply box is shown only for a non-blank reply and is set to GONE otherwise; both
			// branches are needed because a recycled row keeps the visibility from its last use.
			if (StringUtils.isNotBlank(data.getReply())) {
				holder.replyContent.setVisibility(View.VISIBLE);
				holder.replyItem.setText(data.getReply());
			} else {
				holder.replyContent.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * 把json装换为stationcomment对象
	 * */
	private void setDatas(JSONObject jo) {
		List<StationComment> datas = new ArrayList<StationComment>();
		// When success is false the parsed list stays empty, so a failed first-page response
		// clears the adapter and a failed later page adds nothing.
		if (jo.getBooleanValue("success")) {
			JSONArray list = jo.getJSONArray("result");
			for (int i = 0; i < list.size(); i++) {
				JSONObject comment = list.getJSONObject(i);
				StationComment data = new StationComment();
				data.setCommentId(comment.getString("COMMENT_ID"));
				data.setContent(comment.getString("CONTENT"));
				data.setUserName(comment.getString("USER_NAME"));
				data.setCommentRank(comment.getFloat("COMMENT_RANK"));
				data.setCommentType(comment.getString("COMMENT_TYPE"));
				// ADD_TIME is multiplied by 1000 before formatting, so it is read as seconds and
				// passed on as milliseconds.
				long addTime = comment.getLongValue("ADD_TIME");
				data.setAddTime(DateUtils
						.getDateTime(addTime * 1000));
				data.setIpAddress(comment.getString("IP_ADDRESS"));
				data.setAttitudeRank(comment.getFloatValue("ATTITUDE_RANK"));
				data.setQualityRank(comment.getFloatValue("QUALITY_RANK"));
				data.setEnvironmentRank(comment.getFloatValue("ENVIRONMENT_RANK"));
				// Only the first REPLYLIST entry becomes the comment's reply; a missing or empty
				// list leaves reply unset, and getView treats that as no reply.
				if(comment.getJSONArray("REPLYLIST")!= null && !comment.getJSONArray("REPLYLIST").isEmpty()){
					JSONObject replyJson=comment.getJSONArray("REPLYLIST").getJSONObject(0);
					data.setReply(replyJson.getString("CONTENT"));
					data.setReplyTime(replyJson.getString("ADD_TIME"));
				}
				datas.add(data);
			}
		}
		// start holds the offset of the most recent doLoad call, so a response for offset 0
		// replaces the list and any other offset appends to it. Appending needs an earlier
		// first-page response to have set datas.
		if (start == 0) {
			myAdapter.datas = datas;
		} else {
			myAdapter.datas.addAll(datas);
		}
		myAdapter.notifyDataSetChanged();
	}

	private void doLoad(String stationId, int start, int limit,
			boolean shouldCache) {
		// The fields are overwritten before the request goes out, so later paging continues from
		// these values even if this response fails.
		this.stationId = stationId;
		this.start = start;
		this.limit = limit;

		// The URL is the string form of MainApp.getAppCtx() followed by the comment action path;
		// start and limit are sent as decimal strings.
		String url = new StringBuilder(String.valueOf(MainApp.getAppCtx())).append(
				"/StationAction/getStationComments.do").toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", stationId);
		params.put("start", new StringBuilder().append(start).toString());
		params.put("limit", new StringBuilder().append(limit).toString());
		params.put("emm", OperationLogMgr.getModelPath(moduleName));
		HttpReq req = new HttpReq(url);
		req.setParams(params);
		req.setShouldCache(shouldCache);
		HttpUtils.get(getContext(), req, handler);
	}

	/**
	 * Receives the HTTP result with the body under the key "response"; it is built with no Looper
	 * argument, so it runs on the thread that created this view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The refresh indicator is stopped before parsing, so the pull gesture ends for every
			// response delivered here.
			onRefreshComplete();
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			setDatas(jo);
		};
	};

	/**
	 * 下拉事件
	 * */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refreshData();
	}
	/**
	 * 上拉事件
	 * */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadMore();
	}
}
