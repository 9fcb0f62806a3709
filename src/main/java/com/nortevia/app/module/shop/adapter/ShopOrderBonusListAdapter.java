/*
 * Renders each discount item of a JSON array as a list row showing icon, type label, name, usage
 * note, validity range and a days-left count. getView takes default icon, label, color and note
 * from TYPE_CLASS, lets an item's own TYPECLASSNAME and NOTE replace label and note, and greys out
 * items flagged DISABLED. setDatas replaces the array and refreshes the list. setSingleSelect
 * decides whether the check column shows, and that flag is read each time a row is bound.
 */
package com.nortevia.app.module.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.lee.android.common.utils.DateUtils;

import java.text.DecimalFormat;

/**
 * 订单确认时，选择优惠券的项列表
 */
public class ShopOrderBonusListAdapter extends BaseAdapter {
	private Context myContext;
	private JSONArray datas;
	/**
	 * When true, no row shows the check column; when false, enabled rows show a checkbox driven by
	 * each item's "checked" key.
	 */
	private boolean singleSelect = true;// 单选标记，默认single

	public ShopOrderBonusListAdapter(Context context) {
		this.myContext = context;
	}

	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	/**
	 * ListView only asks for positions below getCount, which is 0 while datas is null.
	 */
	public Object getItem(int position) {
		return datas.getJSONObject(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows reuse the views found once and kept in the tag, so every field below must
		// be set on every bind or a row keeps values from its previous item.
		ItemHolder holder = null;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = LayoutInflater.from(myContext).inflate(R.layout.shop_order_bonus_list_item, null);
			convertView.setTag(holder);
			holder.checkLayout = convertView.findViewById(R.id.shop_order_bonus_list_item_checklayout);
			holder.checkView = (CheckBox) convertView.findViewById(R.id.shop_order_bonus_list_item_item_checkview);
			holder.iconView = (ImageView) convertView.findViewById(R.id.shop_order_bonus_list_item_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.shop_order_bonus_list_item_title);
			// Fake bold is set once at inflation and lasts through recycling, since no later step
			// changes the paint.
			holder.nameView.getPaint().setFakeBoldText(true);
			holder.typeClassView = (TextView) convertView.findViewById(R.id.shop_order_bonus_list_item_type_class);
			holder.noteView = (TextView) convertView.findViewById(R.id.shop_order_bonus_list_item_note);
			holder.timeRangeView = (TextView) convertView.findViewById(R.id.shop_order_bonus_list_item_timerange);
			holder.countDownView = (TextView) convertView.findViewById(R.id.shop_order_bonus_list_item_countdown);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		JSONObject data = (JSONObject) getItem(position);
		boolean disabled = data.getBooleanValue("DISABLED");// 是否禁用
		// 单选模式
		if (singleSelect) {
			// Single mode hides the column with GONE, so it takes no space.
			holder.checkLayout.setVisibility(View.GONE);
		} else {
			// 多选模式
			if (disabled) {
				// INVISIBLE keeps the column's space, so disabled rows stay aligned with
				// selectable ones.
				holder.checkLayout.setVisibility(View.INVISIBLE);
			} else {
				holder.checkLayout.setVisibility(View.VISIBLE);
				holder.checkView.setChecked(data.getBooleanValue("checked"));
			}
		}
		int typeClass = data.getIntValue("TYPE_CLASS");
		float money = data.getFloatValue("MONEY");
		float minAmount = data.getFloatValue("MIN_GOODS_AMOUNT");
		// These defaults stay for any TYPE_CLASS the switch does not list: icon id 0, empty label
		// and note, and color 0.
		int imgId = 0;
		String typeClassName = "";
		int typeColor = 0;
		String note = "";
		switch (typeClass) {
		case 0: // 优惠券
			imgId = disabled ? R.drawable.bonus_coupon_his : R.drawable.bonus_coupon;
			typeClassName = "优惠券";
			typeColor = 0xffe75428;

			// The literal suffix follows two decimals, so a MIN_GOODS_AMOUNT of 100 gives
			// "100.00元" inside the note; a value of 0 or less leaves the note empty.
			DecimalFormat df = new DecimalFormat("0.00元");
			if (minAmount > 0) {
				note = "(商品金额满" + df.format(minAmount) + "可使用)";
			}
			break;
		case 1: // 红包
			imgId = disabled ? R.drawable.bonus_red_packet_his : R.drawable.bonus_red_packet;
			typeClassName = "红包";
			typeColor = 0xffd30505;
			note = "(无限制，可累计使用)";
			break;
		case 2: // 工时券
			imgId = disabled ? R.drawable.bonus_service_his : R.drawable.bonus_service;
			typeClassName = "工时券";
			typeColor = 0xff1662a0;
			note = "(只用于抵扣工时费，不可累计使用)";
			break;
		// This case sets no icon, so imgId stays 0.
		case 3: // 保养卡
			typeClassName = "保养卡";
			typeColor = 0xffe75428;
			note = "(无限制，可累计使用)";
			break;
		case 4: // 定额券
			imgId = R.drawable.bonus_wash;
			typeClassName = "(定额券)";
			typeColor = 0xffe75428;
			note = "(5元即可洗车)";
			break;
		case 99: // 测试
			imgId = R.drawable.bonus_coupon;
			typeClassName = "支付测试";
			typeColor = 0xffe75428;
			note = "(开发测试用，支付金额降至1分钱)";
			break;
		}
		// 数据中带有类型名称或说明时优先使用
		String typeClassName_ = data.getString("TYPECLASSNAME");
		String note_ = data.getString("NOTE");
		// An item's own TYPECLASSNAME or NOTE wins whenever getString returns non-null, even if
		// the text is empty; only a missing or null key keeps the switch's default.
		typeClassName = typeClassName_ != null ? typeClassName_ : typeClassName;
		note = note_ != null ? note_ : note;
		holder.iconView.setImageResource(imgId);
		holder.typeClassView.setText(typeClassName);
		// Disabled items use the theme grey for both label and name; enabled items use the type
		// color chosen above.
		holder.typeClassView.setTextColor(disabled ? myContext.getResources().getColor(R.color.theme_font_gray)
				: typeColor);
		String name = data.getString("TYPE_NAME");
		// For USE_TYPE 1, MONEY is shown as a balance after the name; for example, 5.5 appends
		// "(余额：￥5.50元)".
		if (data.getIntValue("USE_TYPE") == 1) {
			DecimalFormat df = new DecimalFormat("￥0.00元");
			name += "(余额：" + df.format(money) + ")";
		}

		holder.nameView.setText(name);
		holder.nameView.setTextColor(disabled ? myContext.getResources().getColor(R.color.theme_font_gray) : typeColor);
		holder.noteView.setText(note);
		// 有效期及剩余天数
		String timeRangeText = "";
		long startTime = data.getLongValue("USE_START_TIME");
		long endTime = data.getLongValue("USE_END_TIME");
		// Times arrive in seconds, and DateUtils is given milliseconds, hence the factor of 1000;
		// the range is shown only when both ends are positive.
		if (startTime > 0 && endTime > 0) {
			timeRangeText += DateUtils.getDate(startTime * 1000) + "~" + DateUtils.getDate(endTime * 1000);
		}
		holder.timeRangeView.setText(timeRangeText);
		long nowTime = System.currentTimeMillis();
		// Computed on every bind, against the current date, from USE_END_TIME. It is left empty
		// when there is no end time.
		String countDownText = "";
		if (endTime > 0) {
			// Both ends first go through DateUtils.getDate, so the interval is taken between
			// formatted dates, not raw timestamps.
			long days = DateUtils.getIntervalDays(DateUtils.getDate(nowTime), DateUtils.getDate(endTime * 1000));
			countDownText = days + "";
		}
		holder.countDownView.setText(countDownText);
		return convertView;
	}

	/**
	 * Keeps the given array by reference and redraws the visible rows; null empties the list
	 * through getCount.
	 */
	public void setDatas(JSONArray datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	/**
	 * No refresh is triggered here, so the new mode shows only on rows bound afterwards; set it
	 * before setDatas or call notifyDataSetChanged.
	 */
	public void setSingleSelect(boolean singleSelect) {
		this.singleSelect = singleSelect;
	}

	private class ItemHolder {
		private View checkLayout;
		private CheckBox checkView;
		private ImageView iconView;
		private TextView nameView;
		private TextView noteView;
		private TextView typeClassView;
		private TextView timeRangeView;
		private TextView countDownView;
	}

}
