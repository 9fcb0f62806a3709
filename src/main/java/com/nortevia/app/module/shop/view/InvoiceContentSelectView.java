/*
 * Lets the user pick invoice content from a radio list and then confirm or cancel. setDatas
 * rebuilds the choices from a JSON array and preselects a default. The OK and Cancel buttons
 * report back through listeners set by the caller.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONArray;
import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;
import java.util.List;

public class InvoiceContentSelectView extends LinearLayout implements View.OnClickListener {

	private RadioGroup radioGroup;
	private Button okBtn;
	private Button cancelBtn;

	private ICallback onConfirmListener;
	private ICallback onCancelListener;

	public InvoiceContentSelectView(Context context) {
		super(context);
		initView();
	}

	public InvoiceContentSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.shop_order_form_invoice_content, this, true);
		setOrientation(LinearLayout.VERTICAL);

		radioGroup = (RadioGroup) findViewById(R.id.shop_order_form_invoice_content_group);
		okBtn = (Button) findViewById(R.id.shop_order_form_invoice_content_ok);
		okBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.shop_order_form_invoice_content_cancel);
		cancelBtn.setOnClickListener(this);
	}

	/**
	 * Rebuilds the choices from scratch on each call; a null or empty array yields one option
	 * taken from the default content string resource.
	 */
	public void setDatas(JSONArray datas, String defaultVal) {
		radioGroup.removeAllViews();

		List<String> contentList = new ArrayList<String>();
		if (datas != null && !datas.isEmpty()) {
			for (int i = 0; i < datas.size(); i++) {
				String content = datas.getString(i);
				contentList.add(content);
			}
		} else {
			contentList.add(getResources().getString(
					R.string.shop_order_form_invoice_content_default));
		}

		int checkId = -1;
		for (String content : contentList) {
			RadioButton button = new RadioButton(getContext());
			button.setText(content);
			radioGroup.addView(button);

			if (content.equals(defaultVal)) {
				// The id is read after addView, once the group has given the button one. If
				// several entries equal defaultVal the last one is checked, and -1 means none
				// matched.
				checkId = button.getId();
			}
		}
		if (checkId != -1) {
			radioGroup.check(checkId);
		}
	}

	@Override
	public void onClick(View v) {
		// Confirm passes the checked button's text, and with nothing checked it returns without
		// calling the listener. Either button does nothing when its listener is unset.
		if (v == okBtn) {
			if (onConfirmListener != null) {
				int checkId = radioGroup.getCheckedRadioButtonId();
				RadioButton checked = (RadioButton) findViewById(checkId);
				if (checked == null) {
					return;
				}
				onConfirmListener.onCallback(checked.getText());
			}
		} else if (v == cancelBtn) {
			if (onCancelListener != null) {
				onCancelListener.onCallback();
			}
		}
	}

	public void setOnConfirmListener(ICallback onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
	}

	public void setOnCancelListener(ICallback onCancelListener) {
		this.onCancelListener = onCancelListener;
	}
}
