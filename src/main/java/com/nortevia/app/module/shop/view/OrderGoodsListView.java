/*
 * Lists the goods in an order with image, name, price and sold count, and opens the goods detail
 * screen when a row is tapped. setDatas swaps in a new list and notifies the private adapter,
 * which inflates and binds rows through a view holder. A tap reads the goods at that position and
 * passes its id to GoodsDetailAct as a JSON string.
 */
package com.nortevia.app.module.shop.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.view.ListViewInScroll;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.nortevia.app.module.shop.activity.GoodsDetailAct;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 订单商品列表
 */
public class OrderGoodsListView extends ListViewInScroll implements
		AdapterView.OnItemClickListener {
	private MyAdapter myAdapter;

	public OrderGoodsListView(Context context) {
		super(context);
		initView();
	}

	public OrderGoodsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		myAdapter = new MyAdapter();
		setAdapter(myAdapter);
		setOnItemClickListener(this);
	}

	/**
	 * The list reference itself is kept, so later changes to it show only after another notify;
	 * null yields an empty list.
	 */
	public void setDatas(List<GoodsInfo> goodsList) {
		myAdapter.goodsList = goodsList;
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The detail screen receives {"cuid": goodsId, "hideCar": true} under the bundle key
		// "data"; the view's context must be an Activity for the cast below.
		Boolean hideCar = true;
		GoodsInfo itemInfo = (GoodsInfo) myAdapter.getItem(position);
		JSONObject obj = new JSONObject();
		obj.put("cuid", itemInfo.getGoodsId());
		obj.put("hideCar", hideCar);
		Bundle bundle = new Bundle();
		bundle.putString("data", obj.toJSONString());
		ActivityHelper.toAct((Activity) getContext(), GoodsDetailAct.class,
				bundle);
	}

	private class MyAdapter extends BaseAdapter {

		private List<GoodsInfo> goodsList;

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the list asks for no items.
			return goodsList == null ? 0 : goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Views are inflated only when none is recycled; the holder saved in the tag lets
			// recycled rows skip the findViewById lookups.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.shop_order_goods_list_item, null);

				holder.imageView = (NetworkImageView) convertView
						.findViewById(R.id.shop_order_goods_list_item_img);
				int[] size = DisplayUtils.getSizeDip(getContext());
				// When the first value from DisplayUtils.getSizeDip is under 350, the image is set
				// to 60 dip square. This happens only at inflation, so recycled rows keep that
				// size.
				if (size[0] < 350) {
					holder.imageView.getLayoutParams().width = DisplayUtils
							.dip2px(getContext(), 60);
					holder.imageView.getLayoutParams().height = DisplayUtils
							.dip2px(getContext(), 60);
				}
				holder.nameView = (TextView) convertView
						.findViewById(R.id.shop_order_goods_list_item_name);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.shop_order_goods_list_item_price);
				holder.saleNumView = (TextView) convertView
						.findViewById(R.id.shop_order_goods_list_item_salenum);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			GoodsInfo goodsInfo = (GoodsInfo) getItem(position);

			// 图片
			String imageSrc = goodsInfo.getImage();
			// Relative paths are prefixed with the image server context; http or https URLs and
			// blank values are used unchanged.
			if (StringUtils.isNotBlank(imageSrc)
					&& !imageSrc.startsWith("http://")
					&& !imageSrc.startsWith("https://")) {
				imageSrc = MainApp.getImageServerCtx() + imageSrc;
			}
			holder.imageView.setImageUrl(imageSrc, ImageUtils.getInstance(
					getContext()).getImageLoader());

			// 名称
			holder.nameView.setText(goodsInfo.getName());

			// 价格
			DecimalFormat df = new DecimalFormat("0.00");
			// Always two decimals: a price of 12.5 shows as 12.50 and 3 as 3.00.
			String price = df.format(goodsInfo.getPrice());
			holder.priceView.setText(price);

			// 销量
			holder.saleNumView.setText("购买" + goodsInfo.getSaleNum() + "件");

			return convertView;
		}

	}

	private class ItemHolder {
		private NetworkImageView imageView;
		private TextView nameView;
		private TextView priceView;
		private TextView saleNumView;
	}

}
