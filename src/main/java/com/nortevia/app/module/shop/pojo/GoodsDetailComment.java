package com.nortevia.app.module.shop.pojo;

import java.util.List;

/**
 * 商品详情中的评论概要
 * 
 * The comment count, the average score and the first comments shown on a goods or package detail.
 */
public class GoodsDetailComment {

	private int num;	//评论人数
	private float score;	//评分
	private List<GoodsComment> commentList;	//评论列表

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

	public List<GoodsComment> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<GoodsComment> commentList) {
		this.commentList = commentList;
	}

}
