/*
 * Binds a list of Category objects to rows that show an image, the category name and a short line
 * built from the names of its first children. setDatas keeps the caller's list and asks the list
 * view to redraw. getCount treats a missing list as empty, but getItem expects one to have been
 * set. getView reuses convertView when it gets one, and stores the looked-up child views in an
 * ItemHolder kept as the row's tag.
 */
package com.nortevia.app.module.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.shop.pojo.Category;
import com.lee.android.common.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CategoryLv1Adapter extends BaseAdapter {
	private Context myContext;
	private List<Category> datas;

	public CategoryLv1Adapter(Context context) {
		this.myContext = context;
	}

	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			// The default and error images are set only here, when a row is first built, because a
			// recycled row keeps both.
			convertView = LayoutInflater.from(myContext).inflate(R.layout.shop_category_lv1_item, null);

			holder.imgView = (NetworkImageView) convertView.findViewById(R.id.shop_category_lv1_item_img);
			holder.imgView.setErrorImageResId(R.drawable.ico_err_picture);
			holder.imgView.setDefaultImageResId(R.drawable.ico_no_picture);
			holder.nameView = (TextView) convertView.findViewById(R.id.shop_category_lv1_item_name);
			holder.subNameView = (TextView) convertView.findViewById(R.id.shop_category_lv1_item_subname);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		Category data = (Category) getItem(position);

		String imgSrc = data.getCatImg();
		// A relative path gets the image server context and a slash in front. Blank values and
		// absolute http or https URLs pass through unchanged, so "a/b.png" becomes the server
		// context followed by "/a/b.png".
		if (StringUtils.isNotBlank(imgSrc) && !imgSrc.startsWith("http://") && !imgSrc.startsWith("https://")) {
			imgSrc = new StringBuilder().append(MainApp.getImageServerCtx()).append("/").append(imgSrc).toString();
		}

		holder.imgView.setImageUrl(imgSrc, ImageUtils.getInstance(myContext).getImageLoader());

		holder.nameView.setText(data.getCatName());

		List<String> subNameList = new ArrayList<String>();
		if (data.getChildren() != null) {
			// At most three children are used, joined with "/". Children "A" to "E" give "A/B/C",
			// and a null or empty child list gives an empty line.
			for (int i = 0; i < 3 && i < data.getChildren().size(); i++) {
				Category child = data.getChildren().get(i);
				subNameList.add(child.getCatName());
			}
		}
		holder.subNameView.setText(StringUtils.join(subNameList, "/"));

		return convertView;
	}

	public void setDatas(List<Category> datas) {
		// Keeps the caller's list instance rather than a copy, then notifies observers so visible
		// rows are rebuilt.
		this.datas = datas;
		notifyDataSetChanged();
	}

	private class ItemHolder {
		private NetworkImageView imgView;
		private TextView nameView;
		private TextView subNameView;
	}
}
