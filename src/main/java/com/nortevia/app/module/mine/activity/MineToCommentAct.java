/*
 * Lets the user review the items of one order. onCreate loads the order's items into the list view
 * by orderId, and the button serializes the entered comments and posts them to the server. A
 * successful reply broadcasts "action.refreshOrder" and closes the screen.
 */
package com.nortevia.app.module.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.mine.view.MineToCommentView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.EmojiFilter;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 待发表评论
 * 
 */

public class MineToCommentAct extends BaseActionBarReturnAct implements
		View.OnClickListener {
	/**
	 * Concatenated once, when the class is initialized, so it keeps the app context value from
	 * that moment.
	 */
	private static final String COMMENTSUBMITURL = MainApp.getAppCtx()
			+ "/OrderAction/auth/commitByOrder.do";
	MineToCommentView list;
	private View btn;
	private String orderId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTitle("订单-待评价");
		setContentView(R.layout.mine_order_to_comment);
		list = (MineToCommentView) this.findViewById(R.id.mine_list);
		btn = this.findViewById(R.id.btn_comment);
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			orderId = bundle.getString("orderId");
			// Without a non-blank orderId, the list is never loaded and the button gets no
			// listener, so tapping it does nothing.
			if (StringUtils.isNotBlank(orderId)) {
				list.refreshData(orderId);
				btn.setOnClickListener(this);
			}
		}

	}

	@Override
	public void onClick(View v) {
		List<JSONObject> datas = list.getDatas();
		comment(datas);
	}

	private void comment(List<JSONObject> datas) {

		// DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
		// as "$ref" references.
		String str = JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect);
		// The check runs over the whole serialized text, so one emoji anywhere blocks the
		// submission with a toast and sends nothing.
		if (EmojiFilter.containsEmoji(str)) {
			Toast.makeText(this, "暂不支持表情回复", Toast.LENGTH_SHORT).show();
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("orderId", orderId);
			params.put("comments", str);
			HttpReq req = new HttpReq(COMMENTSUBMITURL, params);
			req.setShowMask(true);
			HttpUtils.post(this, req, handler);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			MaskHelper.unmask(MineToCommentAct.this);
			Bundle bundle = msg.getData();
			String rp = bundle.getString("response");
			JSONObject jo = JSONObject.parseObject(rp);

			if (jo.getBooleanValue("success")) {
				Toast.makeText(MineToCommentAct.this, "评价成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setAction("action.refreshOrder");
				// Any receiver registered for this action is notified before this screen finishes.
				sendBroadcast(intent);
				finish();
			} else {
				String reason = jo.getString("msg");
				Toast.makeText(MineToCommentAct.this, reason, Toast.LENGTH_LONG).show();
			}
		}
	};
}
