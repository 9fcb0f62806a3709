/*
 * Shows goods in a list that sits inside a scrolling parent, with one row per GoodsInfo showing
 * its image, name, two-decimal price and purchase count, and opens the package detail screen when
 * a row is tapped. Callers hand in data through setDatas, which swaps the adapter's list and asks
 * for a redraw. The two-argument form also stores a category id, which travels with the tapped
 * goods id to the detail screen. Rows are built by the inner adapter, which keeps a holder in each
 * row's tag so recycled rows skip the view lookups.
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

import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.view.ListViewInScroll;
import com.nortevia.app.module.home.pojo.GoodsInfo;
import com.nortevia.app.module.shop.activity.PackageDetailAct;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PackageOrderGoodsListView extends ListViewInScroll implements AdapterView.OnItemClickListener
{
	private MyAdapter myAdapter;
	/**
	 * Starts empty and changes only through the two-argument setDatas, so the one-argument form
	 * keeps whatever category was set before.
	 */
	private String categoryId = "";

	public PackageOrderGoodsListView(Context context) {
		super(context);
		initView();
	}

	public PackageOrderGoodsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		myAdapter = new MyAdapter();
		setAdapter(myAdapter);
		
		setOnItemClickListener(this);
	}
	
	/**
	 * Leaves categoryId as it was; only the goods list is replaced.
	 */
	public void setDatas(List<GoodsInfo> goodsList) {
		myAdapter.goodsList = goodsList;
		myAdapter.notifyDataSetChanged();
	}
	
	public void setDatas(List<GoodsInfo> goodsList,String categoryId) {
		myAdapter.goodsList = goodsList;
		this.categoryId = categoryId;
		myAdapter.notifyDataSetChanged();
	}
	
	private class MyAdapter extends BaseAdapter 
	{
		private List<GoodsInfo> goodsList;
		
		public int getCount() {
			// A null list counts as zero rows, so the list draws empty until setDatas supplies
			// data.
			return goodsList==null ? 0 : goodsList.size();
		}

		public Object getItem(int pos) {
			return goodsList.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup arg2) {
			ItemHolder holder; 
			if( convertView == null ) { 
				holder = new ItemHolder(); 
				convertView = LayoutInflater.from( getContext()).inflate( R.layout.shop_order_goods_list_item, null);
				holder.imageView = (NetworkImageView)convertView.findViewById(R.id.shop_order_goods_list_item_img);
				// On screens narrower than 350 dp, the image shrinks to 60x60 dp. This only runs
				// when a row is first inflated, and recycled rows keep the size.
				if(DisplayUtils.getSizeDip(getContext())[0] < 350){
					holder.imageView.getLayoutParams().width = DisplayUtils.dip2px(getContext(), 60);
					holder.imageView.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 60);
				}
				holder.nameView = (TextView)convertView.findViewById(R.id.shop_order_goods_list_item_name);
				holder.priceView= (TextView)convertView.findViewById(R.id.shop_order_goods_list_item_price);
				holder.saleNumView= (TextView)convertView.findViewById(R.id.shop_order_goods_list_item_salenum);
				convertView.setTag( holder ); 
			} else {
				holder = (ItemHolder) convertView.getTag(); 
			} 

			GoodsInfo goodsInfo = (GoodsInfo) getItem(pos);
			
			String imageSrc = goodsInfo.getImage();
			// Relative paths get the image server prefix, so "a/b.jpg" becomes that prefix plus
			// "a/b.jpg". Blank paths and full http or https URLs pass through unchanged.
			if(StringUtils.isNotBlank(imageSrc) && !imageSrc.startsWith("http://") && !imageSrc.startsWith("https://")) {
				imageSrc = MainApp.getImageServerCtx() + imageSrc;
			}
			holder.imageView.setImageUrl(imageSrc, ImageUtils.getInstance(getContext()).getImageLoader());
			holder.nameView.setText(goodsInfo.getName());
			
			// Always two decimals: 12.5 shows as "12.50" and 3 as "3.00".
			DecimalFormat df = new DecimalFormat("0.00");
			String price = df.format(goodsInfo.getPrice());
			holder.priceView.setText(price);
			holder.saleNumView.setText("购买"+goodsInfo.getSaleNum()+"件");
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view , int pos,long id) {
		Boolean cutOnly = true;
		GoodsInfo itemInfo = (GoodsInfo)myAdapter.getItem(pos);
		Bundle bundle = new Bundle();
		bundle.putString("goodsId", itemInfo.getGoodsId());
		bundle.putString("categoryId", categoryId);
		// The view's context must be an Activity, or this cast throws.
		ActivityHelper.toAct((Activity)getContext(), PackageDetailAct.class, bundle);
	}

	private class ItemHolder 
	{
		private NetworkImageView imageView;
		private TextView nameView;
		private TextView priceView;
		private TextView saleNumView;
	} 
}
