package com.nortevia.app.module.shop.pojo;

import java.util.List;

/**
 * 商品分类
 * 
 * One goods category as /GoodsAction/category.do returns it (parsed with fastjson), with its
 * second-level categories in children. catId -999 marks the "全部" entry of a second-level list.
 */
public class Category {

	private int catId;	//分类id
	private String catName;	//分类名称
	private String catImg;	//分类图片（相对图片服务器的路径）
	private List<Category> children;	//下级分类

	public int getCatId() {
		return catId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getCatImg() {
		return catImg;
	}

	public void setCatImg(String catImg) {
		this.catImg = catImg;
	}

	public List<Category> getChildren() {
		return children;
	}

	public void setChildren(List<Category> children) {
		this.children = children;
	}

}
