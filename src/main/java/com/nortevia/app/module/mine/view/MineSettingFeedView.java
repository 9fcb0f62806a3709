/*
 * Feedback form that checks the input and posts it to the server, then closes the host Activity on
 * success. When no user is signed in, a contact section is shown and the guest must give a phone
 * number or email. The submit button runs isEmpty first, and doSumbit runs only when it passes.
 * The server reply comes back to a Handler, which hides the progress bar and reports the result.
 */
package com.nortevia.app.module.mine.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.UserInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.EmojiFilter;
import com.lee.android.common.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class MineSettingFeedView extends LinearLayout {

	private EditText content;
	private Button sumbit;
	private EditText contacterName;
	private EditText contacterPhone;
	private EditText contacterEmail;
	private ProgressBar progressBar;
	private View contactView;
	/**
	 * Kept so the success handler can cast it to Activity and finish it.
	 */
	private Context context;
	private UserInfo userInfo;

	private final String modelName = "MineSettingFeedView";
	/**
	 * Passed through OperationLogMgr.getModelPath as the "emm" form field.
	 */
	private final String modelfeedbackSumbit = "modelfeedbackSumbit";

	public MineSettingFeedView(Context context) {
		super(context);
		initView(context);
	}

	public MineSettingFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		LayoutInflater.from(getContext())
				.inflate(R.layout.mine_feedback, this, true);
		content = (EditText) findViewById(R.id.feed_content);
		contactView = findViewById(R.id.contact_view);
		sumbit = (Button) findViewById(R.id.sumbit);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		contacterName = (EditText) findViewById(R.id.contacter_name);
		contacterPhone = (EditText) findViewById(R.id.contacter_phone);
		contacterEmail = (EditText) findViewById(R.id.contacter_email);

		sumbit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!isEmpty()) {
					doSumbit();
				}
			}
		});
		userInfo = MainApp.getUserInfo();
		// The contact fields are shown only to guests, matching the guest-only check in isEmpty.
		if (userInfo == null) {
			contactView.setVisibility(View.VISIBLE);
		} else {
			contactView.setVisibility(View.GONE);
		}
		OperationLogMgr.getInstance().logClientInfo(modelName);
	}

	/**
	 * Returns true and shows a toast when the form is incomplete. A signed-in user needs non-blank
	 * content; a guest also needs a phone number or email, and the name is optional. For example,
	 * a guest who fills in content and email only passes.
	 */
	private Boolean isEmpty() {
		if (userInfo == null) {
			if (!content.getText().toString().trim().equals("")
					&& (!contacterPhone.getText().toString().trim().equals("") || !contacterEmail
							.getText().toString().trim().equals(""))) {
				return false;
			}
		} else {
			if (!content.getText().toString().trim().equals("")) {
				return false;
			}
		}
		Toast.makeText(getContext(), "请完善内容...", Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Created when the view is constructed, so the reply is handled on that thread's looper; it
	 * parses the "response" string from the message bundle.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			String rp = msg.getData().getString("response");
			JSONObject obj = com.alibaba.fastjson.JSONObject.parseObject(rp);
			// On success it shows a toast and finishes the host Activity; on failure it keeps the
			// form so the user can submit again.
			if (obj.getBooleanValue("success")) {
				Toast.makeText(getContext(), "提交成功", Toast.LENGTH_SHORT)
						.show();
				((Activity) context).finish();
			} else {
				Toast.makeText(getContext(), "提交失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void doSumbit() {
		// The progress bar is shown before the emoji check, so the rejected branch must hide it
		// again.
		progressBar.setVisibility(View.VISIBLE);
		String feedbackContent = content.getText().toString().trim();
		// Signed-in users send empty strings for these three fields, since only guests fill them
		// in.
		String userName = "";
		String phone = "";
		String email = "";
		if (userInfo == null) {
			userName = contacterName.getText().toString().trim();
			phone = contacterPhone.getText().toString().trim();
			email = contacterEmail.getText().toString().trim();
		}
		// Only the feedback text is checked for emoji; the contact fields are sent as typed.
		if (EmojiFilter.containsEmoji(feedbackContent)) {
			Toast.makeText(getContext(), "暂不支持表情反馈", Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.GONE);
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("feedbackContent", feedbackContent);
			map.put("emm", OperationLogMgr.getModelPath(modelfeedbackSumbit));
			map.put("userName", userName);
			map.put("phone", phone);
			map.put("email", email);

			// The form is sent as a POST to MainApp.getAppCtx() plus the path, and the reply goes
			// to the handler above.
			HttpReq req = new HttpReq(MainApp.getAppCtx()
					+ "/UserAction/feedbackPost.do", map);
			HttpUtils.post(getContext(), req, handler);
		}
	}
}
