/*
 * Shows a short list of station comments as child views of this LinearLayout, and rebuilds them
 * from scratch on each setData call. Each comment gets a row inflated from the same item layout as
 * the paged comment list, with content cut to two lines, and thin separator lines go between the
 * rows.
 */
package com.nortevia.app.module.station.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.station.pojo.StationComment;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StationDetailCommentListView extends LinearLayout {
	private LayoutInflater myLayoutInflater;

	public StationDetailCommentListView(Context context) {
		super(context);
		initView();
	}

	public StationDetailCommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		myLayoutInflater = LayoutInflater.from(getContext());
	}

	public void setData(List<StationComment> datas) {
		// Old rows and separators are removed first, so a null or empty list leaves the view
		// empty. Separators go before the first row and between rows but not after the last: three
		// comments give line, A, line, B, line, C.
		removeAllViews();
		if (datas != null) {
			int i = 0;
			for (StationComment data : datas) {
				if (i == 0) {
					addSeparator();
				}
				View view = createItemView(data);
				addView(view);
				if (i != datas.size() - 1) {
					addSeparator();
				}
				i++;
			}
		}
	}

	/**
	 * 创建分隔符
	 */
	private void addSeparator() {
		ImageView line = new ImageView(getContext());
		line.setBackgroundColor(getResources().getColor(R.color.thingray));
		LinearLayout.LayoutParams layout = new LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		layout.setMargins(10, 2, 10, 2);
		addView(line, layout);
	}

	private View createItemView(StationComment data) {
		View view = myLayoutInflater.inflate(R.layout.station_comment_item,
				null);
		TextView userView = (TextView) view
				.findViewById(R.id.station_comment_username);
		TextView addTimeView = (TextView) view
				.findViewById(R.id.station_comment_addtime);
		TextView contentView = (TextView) view
				.findViewById(R.id.station_comment_content);
		StarView starView = (StarView) view
				.findViewById(R.id.station_comment_star);
		starView.setStarSize(10);
		StarView atitude = (StarView) view
				.findViewById(R.id.station_comment_attitude_star);
		atitude.setStarSize(10);
		StarView quality = (StarView) view
				.findViewById(R.id.station_comment_quality_star);
		quality.setStarSize(10);
		StarView environment = (StarView) view
				.findViewById(R.id.station_comment_environment_star);
		environment.setStarSize(10);
		LinearLayout replyLayout=(LinearLayout)view
				.findViewById(R.id.order_list_item_reply_content);
		TextView replyItem=(TextView)view
				.findViewById(R.id.order_list_item_reply_reply);
		
		// Content is cut to two lines with a trailing ellipsis, and addTime is shown as stored,
		// without the date re-formatting that the paged list applies.
		contentView.setMaxLines(2);
		contentView.setEllipsize(TextUtils.TruncateAt.END);

		starView.setScore(data.getCommentRank());
		userView.setText(data.getUserName());
		addTimeView.setText(data.getAddTime());
		contentView.setText(data.getContent());
		atitude.setScore(data.getAttitudeRank());
		quality.setScore(data.getQualityRank());
		environment.setScore(data.getEnvironmentRank());
		// Reply visibility follows the same non-blank rule as the paged list, and sets GONE when
		// there is no reply.
		if(StringUtils.isNotBlank(data.getReply())){
			replyLayout.setVisibility(View.VISIBLE);
			replyItem.setText(data.getReply());
		}else{
			replyLayout.setVisibility(View.GONE);
		}
		return view;
	}
}
