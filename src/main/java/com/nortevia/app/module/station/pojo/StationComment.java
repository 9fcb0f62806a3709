/*
 * Carries one station comment as plain data: text, author, times and a reply as strings, plus an
 * overall rank and three sub ranks. Each value is set through its own setter, with no checks or
 * derived values.
 */
package com.nortevia.app.module.station.pojo;

/**
 * 服务站评论
 * 
 * One comment of a station, with its overall and sub ratings and the first reply to it.
 */
public class StationComment {

	private String commentId;	//评论id
	private String content;	//评论内容
	private String userName;	//评论人
	/**
	 * Float rather than float, so a comment without an overall rank stays null. getCommentRank can
	 * then return null, and callers must check before unboxing.
	 */
	private Float commentRank;	//总评分
	private String commentType;	//评论类型
	/**
	 * Kept as the string given; nothing here parses it.
	 */
	private String addTime;	//评论时间
	private String ipAddress;	//评论人ip
	/**
	 * The three sub ranks are primitives, so each reads 0 until set, unlike the overall rank.
	 */
	private float attitudeRank;	//服务态度评分
	private float qualityRank;	//服务质量评分
	private float environmentRank;	//店内环境评分
	/**
	 * Null until setReply is called.
	 */
	private String reply;	//回复内容
	private String replyTime;	//回复时间

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Float getCommentRank() {
		return commentRank;
	}

	public void setCommentRank(Float commentRank) {
		this.commentRank = commentRank;
	}

	public void setCommentType(String commentType) {
		this.commentType = commentType;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public float getAttitudeRank() {
		return attitudeRank;
	}

	public void setAttitudeRank(float attitudeRank) {
		this.attitudeRank = attitudeRank;
	}

	public float getQualityRank() {
		return qualityRank;
	}

	public void setQualityRank(float qualityRank) {
		this.qualityRank = qualityRank;
	}

	public float getEnvironmentRank() {
		return environmentRank;
	}

	public void setEnvironmentRank(float environmentRank) {
		this.environmentRank = environmentRank;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}

}
