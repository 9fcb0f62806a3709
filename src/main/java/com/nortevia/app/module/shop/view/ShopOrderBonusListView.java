/*
 * A pull-to-refresh list with pulling turned off that shows an order's bonus entries so the user
 * can pick them. In single-select mode a tap hands the row to the callback set by
 * setOnDataConfirmListener. In multi-select mode a tap toggles the row's "checked" flag, and
 * adding a row is refused once the already checked MONEY values reach the order's GOODS_AMOUNT.
 * getSelectData gathers the checked rows. setDatas stores the order that this limit reads, so it
 * has to run before multi-select taps. The empty view picks its icon from typeClass and, for type
 * 1, offers a share button.
 */
package com.nortevia.app.module.shop.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.module.mine.activity.MineShareAct;
import com.nortevia.app.module.shop.adapter.ShopOrderBonusListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.text.DecimalFormat;

public class ShopOrderBonusListView extends MyPullToRefreshListView implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ShopOrderBonusListAdapter myAdapter;
	private ICallback onDataConfirmListener;
	/**
	 * Defaults to true, so taps go to the confirm callback until setSingleSelect(false) is called,
	 * which also tells the adapter.
	 */
	private boolean singleSelect = true;
	private View myEmptyView;
	private ImageView myEmptyIconView;
	private Button shareBtn;
	/**
	 * Order from setDatas; its GOODS_AMOUNT caps the multi-select total.
	 */
	private JSONObject order;

	public ShopOrderBonusListView(Context context) {
		super(context);
		initView();
	}

	public ShopOrderBonusListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		// Pull gestures are off, so the list only shows what setDatas hands in.
		setMode(PullToRefreshBase.Mode.DISABLED);
		myAdapter = new ShopOrderBonusListAdapter(getContext());
		setAdapter(myAdapter);

		setCompleteMsg();

		setOnItemClickListener(this);

		// Inflated with no parent and installed as the list's empty view, so it appears whenever
		// the adapter has no rows.
		myEmptyView = LayoutInflater.from(getContext()).inflate(R.layout.shop_order_bonus_list_empty, null);
		myEmptyIconView = (ImageView) myEmptyView.findViewById(R.id.shop_order_bonus_list_empty_icon);
		shareBtn = (Button) myEmptyView.findViewById(R.id.shop_order_bonus_list_empty_share);
		shareBtn.setOnClickListener(this);
		setEmptyView(myEmptyView);
	}

	public void setDatas(JSONObject order, JSONArray datas, int typeClass) {
		this.order = order;
		// With a null order nothing is updated, so the adapter keeps its earlier rows and the
		// empty icon keeps its earlier image.
		if (this.order != null) {
			myAdapter.setDatas(datas);
			int imgId = 0;
			// typeClass 1 shows the first icon and the share button, while 0 and 2 show other
			// icons without it. Any other value hides the button and leaves imgId at 0.
			if (typeClass == 1) {
				imgId = R.drawable.shop_order_bonus_list_empty_1;
				shareBtn.setVisibility(View.VISIBLE);
			} else if (typeClass == 0) {
				imgId = R.drawable.shop_order_bonus_list_empty_2;
				shareBtn.setVisibility(View.GONE);
			} else if (typeClass == 2) {
				imgId = R.drawable.shop_order_bonus_list_empty_3;
				shareBtn.setVisibility(View.GONE);
			} else {
				shareBtn.setVisibility(View.GONE);
			}
			myEmptyIconView.setImageResource(imgId);
			myEmptyIconView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Walks every adapter row and keeps those whose "checked" is true; a missing flag reads as
	 * false.
	 */
	public JSONArray getSelectData() {
		JSONArray sels = new JSONArray();
		for (int i = 0; i < myAdapter.getCount(); i++) {
			JSONObject data = (JSONObject) myAdapter.getItem(i);
			if (data.getBooleanValue("checked")) {
				sels.add(data);
			}
		}
		return sels;
	}

	public void setSingleSelect(boolean singleSelect) {
		this.singleSelect = singleSelect;
		myAdapter.setSingleSelect(singleSelect);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
		// Rows flagged DISABLED ignore taps in both modes.
		if (data.getBooleanValue("DISABLED")) {
			return;
		}
		if (singleSelect) {
			if (onDataConfirmListener != null) {
				onDataConfirmListener.onCallback(data);
			}
		} else {
			boolean checked = data.getBooleanValue("checked");
			// Only adding is limited; unchecking always goes through.
			if (!checked) {

				float goodsAmount = order.getFloatValue("GOODS_AMOUNT");
				float bonusAmount = 0.0f;
				// The sum covers only rows already checked, not the tapped one. With GOODS_AMOUNT
				// 100 and checked MONEY 60 and 40, the sum 100 >= 100 shows the dialog. With only
				// 60 checked, another row is added even if its MONEY lifts the total above 100.
				JSONArray sels = getSelectData();
				for (int i = 0; i < sels.size(); i++) {
					JSONObject bonusData = sels.getJSONObject(i);
					float money = bonusData.getFloatValue("MONEY");
					bonusAmount += money;
				}

				if (bonusAmount>=goodsAmount) {
					// Two decimals followed by a literal suffix, e.g. 100 is shown as "100.00元".
					DecimalFormat df = new DecimalFormat("0.00元");
					new AlertDialog.Builder(getContext()).setTitle("提示").setMessage("优惠总额：" + df.format(bonusAmount) + "已经高于商品总额：" + df.format(goodsAmount) + "，无需再添加！")
							.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
					return;
				}

				// The flag is written on the row object itself, which is what getSelectData reads;
				// notifyDataSetChanged redraws the checks.
				data.put("checked", true);
				myAdapter.notifyDataSetChanged();
			} else {
				data.put("checked", false);
				myAdapter.notifyDataSetChanged();
			}
		}
	}

	public void setOnDataConfirmListener(ICallback onDataConfirmListener) {
		this.onDataConfirmListener = onDataConfirmListener;
	}

	@Override
	public void onClick(View v) {
		if (v == shareBtn) {
			// The view's context is cast to Activity, so this view must sit directly in an
			// Activity context.
			ActivityHelper.replaceAct((Activity) getContext(),MineShareAct.class,null);
		}
	}
}
