package com.nortevia.app.module.station.pojo;

import java.util.List;

/**
 * 服务站详情中的评论概要
 * 
 * The comment count, the average score and the first comments shown on a station's detail.
 */
public class StationDetailComment {

	private int num;	//评论人数
	private float score;	//评分
	private List<StationComment> commentList;	//评论列表

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public List<StationComment> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<StationComment> commentList) {
		this.commentList = commentList;
	}

}
