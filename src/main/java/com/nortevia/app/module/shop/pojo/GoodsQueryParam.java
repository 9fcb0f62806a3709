package com.nortevia.app.module.shop.pojo;

import java.util.List;

/**
 * 商品查询参数
 * 
 * The filters, paging and order of a /GoodsAction/query.do request. A null id list is left out of
 * the request; orderBy is a comma-joined list such as "SHOP_PRICE desc,IS_NEW desc".
 */
public class GoodsQueryParam {

	private int carId;	//车型id，0为不限车型
	private List<Integer> catIds;	//分类id
	private List<Integer> itemIds;	//保养项目id
	private List<Integer> brandIds;	//品牌id
	private int start;	//起始行
	private int limit;	//每页记录数
	private String orderBy;	//排序

	public GoodsQueryParam(int carId) {
		this.carId = carId;
	}

	public int getCarId() {
		return carId;
	}

	public List<Integer> getCatIds() {
		return catIds;
	}

	public void setCatIds(List<Integer> catIds) {
		this.catIds = catIds;
	}

	public List<Integer> getItemIds() {
		return itemIds;
	}

	public void setItemIds(List<Integer> itemIds) {
		this.itemIds = itemIds;
	}

	public List<Integer> getBrandIds() {
		return brandIds;
	}

	public void setBrandIds(List<Integer> brandIds) {
		this.brandIds = brandIds;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

}
