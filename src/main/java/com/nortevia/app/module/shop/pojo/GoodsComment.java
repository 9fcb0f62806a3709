package com.nortevia.app.module.shop.pojo;

/**
 * 商品评论
 * 
 * One comment of a goods item or package. addTime holds the time already formatted for display.
 */
public class GoodsComment {

	private String commentId;	//评论id
	private String content;	//评论内容
	private String userName;	//评论人
	private float commentRank;	//评分
	private String commentType;	//评论类型
	private String addTime;	//评论时间
	private String ipAddress;	//评论人ip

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

	public float getCommentRank() {
		return commentRank;
	}

	/**
	 * Callers pass JSONObject.getFloat, which is null for a comment without a rank; that counts as 0.
	 */
	public void setCommentRank(Float commentRank) {
		this.commentRank = commentRank == null ? 0 : commentRank;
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

}
