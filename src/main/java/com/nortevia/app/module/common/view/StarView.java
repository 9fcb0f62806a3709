/*
 * Displays a star rating. initView collects the star views in layout order from the inflated
 * group, and setScore picks each star's icon and color by comparing the score with the star's
 * index. setStarColor and setStarSize apply one value to every star. setScore sets colors again,
 * so a later setScore overrides an earlier setStarColor.
 */
package com.nortevia.app.module.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 星级显示控件
 * 
 * 
 */
public class StarView extends LinearLayout {

	private LinearLayout starGroupView;

	/**
	 * The full and empty icons are the same glyph; only their colors (bbutton_warning versus
	 * thingray) tell them apart.
	 */
	private static final String STAR_ICON_FULL = "fa-star";
	private static final String STAR_ICON_HALF_LT = "fa-star-o";
	private static final String STAR_ICON_HALF_GT = "fa-star-half-o";
	private static final String STAR_ICON_EMPTY = "fa-star";

	private static final int STAR_COLOR_FULL = R.color.bbutton_warning;
	private static final int STAR_COLOR_HALF_LT = R.color.bbutton_warning;
	private static final int STAR_COLOR_HALF_GT = R.color.bbutton_warning;
	private static final int STAR_COLOR_EMPTY = R.color.thingray;

	private List<FontAwesomeText> starViewList;

	public StarView(Context context) {
		super(context);
		initView();
	}

	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.common_star, this, true);
		starGroupView = (LinearLayout) findViewById(R.id.common_star_group);
		starViewList = new ArrayList<FontAwesomeText>();
		// Every child of the group must be a FontAwesomeText, or the cast fails; their order sets
		// which star is index 0.
		for (int i = 0; i < starGroupView.getChildCount(); i++) {
			FontAwesomeText starView = (FontAwesomeText) starGroupView.getChildAt(i);
			starViewList.add(starView);
		}
	}

	/**
	 * 设置默认星级的颜色
	 * 
	 * @param color
	 */
	public void setStarColor(int color) {
		if (starViewList.size() > 0) {
			for (FontAwesomeText starView : starViewList) {
				// color is a resource id, resolved to an actual color for each star.
				starView.setTextColor(getResources().getColor(color));
			}
		}
	}

	/**
	 * 设置星星的大小值
	 * 
	 * @param size
	 */
	public void setStarSize(int size) {
		if (starViewList.size() > 0) {
			for (FontAwesomeText starView : starViewList) {
				// The size is applied in sp units.
				starView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			}
		}
	}

	/**
	 * 设置星级显示的分数值
	 * 
	 * @param score
	 */
	public void setScore(float score) {
		// Rounds the score half-up to two decimals before comparing, for example 3.456 becomes
		// 3.46.
		BigDecimal b = new BigDecimal(score);
		float f = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		for (int i = 0; i < starViewList.size(); i++) {
			FontAwesomeText starView = starViewList.get(i);
			// Example score 3.3 with stars 0 to 4: stars 0 to 2 have offset of at least 1 and are
			// full; star 3 has offset 0.3 and offsetHalf -0.2, so it gets the lower half icon;
			// star 4 has offset -0.7 and is empty. At 3.5, star 3 has offsetHalf 0 and gets the
			// half-star icon. A negative score empties every star, and a score at or above the
			// star count fills them all.
			float offset = f - i;
			float offsetHalf = f - (i + 0.5f);
			if (offset <= 0) {// 剩余全空
				starView.setIcon(STAR_ICON_EMPTY);
				starView.setTextColor(getResources().getColor(STAR_COLOR_EMPTY));
			} else if (offset >= 1) {// 全满
				starView.setIcon(STAR_ICON_FULL);
				starView.setTextColor(getResources().getColor(STAR_COLOR_FULL));
			} else if (offsetHalf < 0) {// 小于一半
				starView.setIcon(STAR_ICON_HALF_LT);
				starView.setTextColor(getResources().getColor(STAR_COLOR_HALF_LT));
			} else if (offsetHalf >= 0) {// 大于一半或等于一半
				starView.setIcon(STAR_ICON_HALF_GT);
				starView.setTextColor(getResources().getColor(STAR_COLOR_HALF_GT));
			}
		}
	}

}
