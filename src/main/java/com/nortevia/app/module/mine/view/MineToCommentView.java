/*
 * Shows one order's reviewable items as a list and collects the user's ratings and comment text
 * for them. refreshData requests the order detail over HTTP, and the reply arrives on a Handler
 * that is created lazily. setInfos turns the reply into rows: one row for the order's service when
 * SERVICE_ID is neither 0 nor -1, then one row per goods entry whose GOODS_ID is nonzero. Each row
 * is seeded with default ranks of 5. The adapter renders these JSONObjects, and the rating bars
 * and comment fields write edits straight back into them, so getDatas returns the rows with the
 * user's input already merged in.
 */
package com.nortevia.app.module.mine.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MineToCommentView extends ListView implements
		RatingBar.OnRatingBarChangeListener {
	private MyAdapter adapter;

	/**
	 * Formats the service amount with exactly two decimals, so 12.5 becomes 12.50.
	 */
	DecimalFormat df = new DecimalFormat("0.00");

	public MineToCommentView(Context context) {
		super(context);
		initView();
	}

	public MineToCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private Map<Integer, String> myComments = new HashMap<>();

	/**
	 * Called by both constructors. The empty view stands in while the adapter reports zero rows,
	 * which holds until setDatas runs.
	 */
	private void initView() {
		adapter = new MyAdapter(this);
		this.setAdapter(adapter);
		LinearLayout emptyView = (LinearLayout) LayoutInflater.from(
				getContext()).inflate(R.layout.widget_list_emptyview, null);
		this.setEmptyView(emptyView);
	}

	private static final int WHAT_GETORDERS = 1;
	private Handler handler;

	/**
	 * Starts an asynchronous GET of the order detail. The reply is tagged WHAT_GETORDERS, so
	 * handleMessage routes it to setInfos.
	 */
	public void refreshData(String orderId) {
		HttpReq req = new HttpReq(MainApp.getAppCtx()
				+ "/OrderAction/auth/detail.do?orderId=" + orderId);
		req.setWhat(WHAT_GETORDERS);
		HttpUtils.get(getContext(), req, getMyHandler());
	}

	/**
	 * Returns the adapter's live list, or a new empty list before any data has loaded. Ratings and
	 * CONTENT typed by the user are already stored in these objects.
	 */
	public List<JSONObject> getDatas() {
		return adapter.getDatas();
	}

	/**
	 * Builds the Handler on first use and reuses it afterwards. The no-argument Handler
	 * constructor binds to the calling thread's Looper.
	 */
	private Handler getMyHandler() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The raw body is read from the "response" key and parsed before the switch,
					// so every message is parsed as JSON whatever its what value.
					String rp = msg.getData().getString("response");
					JSONObject jo = JSONObject.parseObject(rp);
					switch (msg.what) {
					case WHAT_GETORDERS:
						setInfos(jo);
						break;
					}
				}

			};
		}
		return handler;
	}

	/**
	 * When the success flag is false or missing, nothing changes and any earlier rows stay in
	 * place.
	 */
	private void setInfos(JSONObject jo) {
		List<JSONObject> datas = new ArrayList<JSONObject>();
		if (jo.getBooleanValue("success")) {
			JSONObject obj = jo.getJSONObject("result");
			int serviceId = obj.getIntValue("SERVICE_ID");
			// The result object itself becomes the service row. ID_VALUE holds the service id, and
			// all four ranks default to 5.
			if (serviceId != -1 && serviceId != 0) {
				obj.put("ID_VALUE", serviceId);
				obj.put("COMMENT_RANK", 5);
				obj.put("ATTITUDE_RANK", 5);
				obj.put("ENVIRONMENT_RANK", 5);
				obj.put("QUALITY_RANK", 5);
				// COMMENT_TYPE 2 selects the service layout in getView, while goods rows use 0.
				obj.put("COMMENT_TYPE", 2);
				datas.add(obj);
			}
			// Goods are read from the same result whether or not a service row was added. For
			// example, SERVICE_ID 7 with goods ids 3 and 0 yields two rows: the service row, then
			// goods 3.
			JSONArray array = obj.getJSONArray("GOODSLIST");
			for (int i = 0; i < array.size(); i++) {
				JSONObject goods = array.getJSONObject(i);
				if (goods.getIntValue("GOODS_ID") != 0) {
					goods.put("ID_VALUE", goods.get("GOODS_ID"));
					goods.put("COMMENT_RANK", 5);
					goods.put("COMMENT_TYPE", 0);
					datas.add(goods);
				}
			}
			adapter.setDatas(datas);
		}

	}

	/**
	 * The row objects are changed in place by the listeners, so they serve as both the display
	 * model and the edit buffer.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<JSONObject> datas;

		public void setDatas(List<JSONObject> datas) {
			this.datas = datas;
			this.notifyDataSetChanged();
		}

		public List<JSONObject> getDatas() {
			return datas == null ? new ArrayList<JSONObject>() : datas;
		}

		private View rootView;

		public MyAdapter(View v) {
			rootView = v;
		}

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Valid only after setDatas, since datas starts out null.
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Position of the row whose comment field was last tapped, or -1 before any tap. getView
		 * uses it to give focus back to that field when rows are rebound.
		 */
		private Integer index = -1;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			JSONObject obj = (JSONObject) getItem(position);
			final ItemHolder holder;
			// A new row's views are looked up once. The holder is stored as the row's tag and also
			// as the tag of each rating bar, so onRatingChanged can tell which row and which bar
			// fired.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.mine_order_to_comment_item, null);
				holder = new ItemHolder();
				holder.serviceView = convertView
						.findViewById(R.id.service_layout);
				holder.goodsView = convertView.findViewById(R.id.goods_layout);
				holder.serverRating = convertView.findViewById(R.id.serverrating);
				holder.serviceName = (TextView) convertView
						.findViewById(R.id.mine_order_info_service_name);
				holder.servicePrice = (TextView) convertView
						.findViewById(R.id.mine_order_info_service_price);
				holder.serviceNum = (TextView) convertView
						.findViewById(R.id.mine_order_info_service_item_num);
				holder.serviceImg = (NetworkImageView) convertView
						.findViewById(R.id.mine_order_info_service_img);

				holder.environment_rank = (RatingBar) convertView
						.findViewById(R.id.mine_order_info_goods_item_ratingbar1);
				holder.environment_rank.setTag(holder);
				holder.environment_rank
						.setOnRatingBarChangeListener(MineToCommentView.this);

				holder.attitudeRating = (RatingBar) convertView
						.findViewById(R.id.mine_order_info_goods_item_ratingbar2);
				holder.attitudeRating.setTag(holder);
				holder.attitudeRating
						.setOnRatingBarChangeListener(MineToCommentView.this);

				holder.qualityRating = (RatingBar) convertView
						.findViewById(R.id.mine_order_info_goods_item_ratingbar3);
				holder.qualityRating.setTag(holder);
				holder.qualityRating
						.setOnRatingBarChangeListener(MineToCommentView.this);

				holder.name = (TextView) convertView
						.findViewById(R.id.mine_order_info_goods_item_name);
				holder.price = (TextView) convertView
						.findViewById(R.id.mine_order_info_goods_item_price);
				holder.num = (TextView) convertView
						.findViewById(R.id.mine_order_info_goods_item_num);
				holder.img = (NetworkImageView) convertView
						.findViewById(R.id.mine_order_info_goods_item_img);
				holder.rating = (RatingBar) convertView
						.findViewById(R.id.mine_order_info_goods_item_ratingbar);
				holder.rating.setTag(holder);
				holder.rating.setOnRatingBarChangeListener(MineToCommentView.this);

				holder.comment = (EditText) convertView
						.findViewById(R.id.mine_order_info_goods_item_comment);
				// The EditText's tag carries the row position and is refreshed on reuse, so the
				// touch listener can record which row was tapped.
				holder.comment.setTag(position);

				holder.comment.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_UP) {
							index = (Integer) v.getTag();
						}
						// Returning false lets the EditText still handle the touch itself, for
						// example taking focus.
						return false;
					}
				});

				// One watcher per inflated view. It reads the holder's position, which is updated
				// on each bind.
				holder.comment.addTextChangedListener(new MyTextWatcher(holder));

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
				holder.comment.setTag(position);

			}
			// Must be set before the setText and setRating calls below, because those fire the
			// watcher and the rating listener, which look up the row by this position.
			holder.position = position;

			holder.comment.setText(obj.getString("CONTENT"));

			// Focus is cleared on every bind so a recycled view does not keep it for another row;
			// only the last tapped row regains it.
			holder.comment.clearFocus();
			if (index != -1 && index == position) {
				holder.comment.requestFocus();
			}
			// Type 2 shows the service block with three rating bars and hides the single rating
			// bar. Type 0 shows the goods block and its single rating bar.
			int type = obj.getIntValue("COMMENT_TYPE");
			if (2 == type) {
				holder.serviceView.setVisibility(View.VISIBLE);
				holder.serverRating.setVisibility(View.VISIBLE);
				holder.goodsView.setVisibility(View.GONE);
				holder.rating.setVisibility(View.GONE);
				holder.attitudeRating.setRating(obj.getFloatValue("ATTITUDE_RANK"));
				holder.environment_rank.setRating(obj.getFloatValue("ENVIRONMENT_RANK"));
				holder.qualityRating.setRating(obj.getFloatValue("QUALITY_RANK"));

				holder.serviceName.setText(obj.getString("SERVICE_NAME"));
				holder.servicePrice.setText(df.format(obj
						.getFloat("SERVICE_AMOUNT")));
				// The count is the size of SERVICE_LIST.
				holder.serviceNum.setText("服务项目数量： "
						+ obj.getJSONArray("SERVICE_LIST").size());
				String img = obj.getString("SERVICE_IMG");
				ImageReq req = new ImageReq(holder.serviceImg,
						MainApp.getImageServerCtx() + "/" + img);
				req.setErrorImgResId(R.drawable.ico_no_picture);
				req.setNoImgResId(R.drawable.ico_no_picture);
				ImageUtils.get(getContext(), req);

			} else if (type == 0) {
				holder.serviceView.setVisibility(View.GONE);
				holder.serverRating.setVisibility(View.GONE);
				holder.goodsView.setVisibility(View.VISIBLE);
				holder.rating.setVisibility(View.VISIBLE);

				holder.name.setText(obj.getString("GOODS_NAME"));
				holder.price.setText(obj.getString("GOODS_PRICE"));
				holder.num.setText("数量： " + obj.getString("GOODS_NUMBER"));
				String img = obj.getString("IMG");
				ImageReq req = new ImageReq(holder.img,
						MainApp.getImageServerCtx() + "/" + img);
				req.setErrorImgResId(R.drawable.ico_no_picture);
				req.setNoImgResId(R.drawable.ico_no_picture);
				ImageUtils.get(getContext(), req);
			} else {
				holder.serviceView.setVisibility(View.VISIBLE);
				holder.goodsView.setVisibility(View.VISIBLE);
			}
			// Runs for every type, so the single rating bar gets COMMENT_RANK even while it is
			// hidden.
			holder.rating.setRating(obj.getFloatValue("COMMENT_RANK"));
			return convertView;
		}

		/**
		 * Copies each edit of a row's comment field into that row's CONTENT key.
		 */
		class MyTextWatcher implements TextWatcher {

			private ItemHolder itemHoler;

			public MyTextWatcher(ItemHolder holder) {
				itemHoler = holder;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				Log.i("boco", "postion" + itemHoler.position);
				// Looks up the row by the holder's current position, since the same view is
				// rebound to other rows as the list scrolls.
				JSONObject obj = (JSONObject) getItem(itemHoler.position);
				obj.put("CONTENT", s.toString());
			}

		}

	}

	/**
	 * Caches one row's child views plus the position that row currently shows.
	 */
	private class ItemHolder {
		private View serviceView;
		private View goodsView;

		private View serverRating;
		private TextView serviceName;

		private TextView servicePrice;

		private TextView serviceNum;

		private NetworkImageView serviceImg;

		private RatingBar attitudeRating;
		private RatingBar qualityRating;
		private RatingBar environment_rank;

		private TextView name;

		private TextView price;

		private TextView num;

		private NetworkImageView img;

		private RatingBar rating;

		private EditText comment;
		private int position;
	}

	/**
	 * Shared by every rating bar of every row. Comparing the bar with the holder's fields picks
	 * the key to write; for example, row 0's attitude bar set to 3.5 stores ATTITUDE_RANK 3.5 in
	 * the first row object. It also fires when getView sets a rating, writing back the value just
	 * read.
	 */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		ItemHolder itemHoler = (ItemHolder) ratingBar.getTag();
		JSONObject obj = (JSONObject) this.adapter.getItem(itemHoler.position);

		if (ratingBar == itemHoler.rating) {
			obj.put("COMMENT_RANK", rating);
		} else if (ratingBar == itemHoler.attitudeRating) {
			obj.put("ATTITUDE_RANK", rating);
		} else if (ratingBar == itemHoler.environment_rank) {
			obj.put("ENVIRONMENT_RANK", rating);
		} else if (ratingBar == itemHoler.qualityRating) {
			obj.put("QUALITY_RANK", rating);
		}

	}
}
