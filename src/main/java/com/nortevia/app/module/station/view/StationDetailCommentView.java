/*
 * Shows a station's comment summary: the average score as stars and as a one-decimal number, the
 * comment count, a preview list of comments and a "more" marker. refreshData feeds setScore,
 * setNum and the preview list, and treats a null summary as a zero score with zero comments. A
 * click on the whole view is passed to the listener set by setOnMoreClickListener. That happens
 * only while the more marker is visible, which setNum allows only when the count is above zero.
 */
package com.nortevia.app.module.station.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.station.pojo.StationDetailComment;

import java.math.BigDecimal;

public class StationDetailCommentView extends FrameLayout implements
		View.OnClickListener {
	private static final String COMMENT_TEXT = "人评价";
	private static final String NO_COMMENT_TEXT = "没有人评价";
	private TextView scoreView;
	private StarView starView;
	private TextView numView;
	private FontAwesomeText moreView;
	private StationDetailCommentListView listView;
	private OnClickListener onMoreClickListener;

	public StationDetailCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public StationDetailCommentView(Context context) {
		super(context);
		initView();
	}

	@Override
	public void onClick(View v) {
		// Only clicks on this view itself count; with no comments the marker is INVISIBLE and the
		// click is dropped.
		if (v == this && onMoreClickListener != null
				&& moreView.getVisibility() == View.VISIBLE) {
			onMoreClickListener.onClick(this);
		}
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.station_detail_comment, this, true);
		starView = (StarView) findViewById(R.id.station_detail_comment_star);
		scoreView = (TextView) findViewById(R.id.station_detail_comment_score);
		numView = (TextView) findViewById(R.id.station_detail_comment_num);
		moreView = (FontAwesomeText) findViewById(R.id.station_detail_comment_more);
		listView = (StationDetailCommentListView) findViewById(R.id.station_detail_comment_list);

		setClickable(true);
		setOnClickListener(this);

	}

	/**
	 * 刷新数据 data数据
	 * */
	public void refreshData(StationDetailComment data) {
		float score = 0;
		if (data != null) {
			score = data.getScore();
		}

		setScore(score);
		setNum(data != null ? data.getNum() : 0);
		// The preview list is hidden unless there is at least one comment to show.
		if (data != null && data.getCommentList() != null && data.getCommentList().size() > 0) {
			listView.setVisibility(VISIBLE);
			listView.setData(data.getCommentList());
		} else {
			listView.setVisibility(GONE);
		}
	}

	private void setScore(float score) {
		// The score is rounded half-up to one decimal, so 4.25 becomes 4.3 and 3.04 becomes 3.0,
		// and the same rounded value feeds both the stars and the text.
		BigDecimal bigDecimal = new BigDecimal(score);
		bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
		float scoreParam = bigDecimal.floatValue();
		starView.setScore(scoreParam);
		scoreView.setText(new StringBuilder().append(scoreParam).toString());
	}

	private void setNum(int num) {
		// A negative count is shown as zero. Zero prints NO_COMMENT_TEXT and hides the marker with
		// INVISIBLE, which keeps its space, while a positive count prints the number, a space and
		// COMMENT_TEXT.
		if (num < 0) {
			num = 0;
		}
		if (num == 0) {
			numView.setText(NO_COMMENT_TEXT);
			moreView.setVisibility(View.INVISIBLE);
		} else {
			numView.setText(new StringBuilder().append(num).append(" ")
					.append(COMMENT_TEXT).toString());
			moreView.setVisibility(View.VISIBLE);
		}
	}

	public void setOnMoreClickListener(OnClickListener onMoreClickListener) {
		this.onMoreClickListener = onMoreClickListener;
	}
}
