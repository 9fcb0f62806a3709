/*
 * Asks whether an invoice is made out to a person or a company and, for a company, collects its
 * name. The two fixed options are built as radio buttons with person preselected. The check
 * listener shows the name field only while company is selected. OK reports either the person label
 * or the typed company name, and Cancel just notifies its listener.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InvoicePayeeSelectView extends LinearLayout implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private static final String VAL_PERSON = "个人";
	private static final String VAL_COMPANY = "公司";

	private RadioGroup radioGroup;
	private EditText editText;
	private Button okBtn;
	private Button cancelBtn;

	private ICallback onConfirmListener;
	private ICallback onCancelListener;

	public InvoicePayeeSelectView(Context context) {
		super(context);
		initView();
	}

	public InvoicePayeeSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.shop_order_form_invoice_payee, this, true);
		setOrientation(LinearLayout.VERTICAL);

		radioGroup = (RadioGroup) findViewById(R.id.shop_order_form_invoice_payee_group);
		// Set before setDatas, so the initial check of the person option already hides the name
		// field.
		radioGroup.setOnCheckedChangeListener(this);
		editText = (EditText) findViewById(R.id.shop_order_form_invoice_payee_edit);
		okBtn = (Button) findViewById(R.id.shop_order_form_invoice_payee_ok);
		okBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.shop_order_form_invoice_payee_cancel);
		cancelBtn.setOnClickListener(this);

		setDatas(VAL_PERSON);
	}

	/**
	 * Only the two fixed labels are ever offered; defaultVal just picks which one starts checked,
	 * and an unmatched value leaves neither checked.
	 */
	public void setDatas(String defaultVal) {
		radioGroup.removeAllViews();

		List<String> dataList = new ArrayList<String>();
		dataList.add(VAL_PERSON);
		dataList.add(VAL_COMPANY);

		int checkId = -1;
		for (String data : dataList) {
			RadioButton button = new RadioButton(getContext());
			button.setText(data);
			radioGroup.addView(button);

			if (data.equals(defaultVal)) {
				checkId = button.getId();
			}
		}
		if (checkId != -1) {
			radioGroup.check(checkId);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == okBtn) {
			if (onConfirmListener != null) {
				String content = null;

				int checkId = radioGroup.getCheckedRadioButtonId();
				RadioButton checked = (RadioButton) findViewById(checkId);
				if (checked == null) {
					return;
				}
				content = checked.getText().toString();

				// For company the callback gets the typed name instead of the label. A blank name
				// shows a toast and returns without calling the listener.
				if (VAL_COMPANY.equals(content)) {
					content = null;
					if (editText.getText() != null) {
						content = editText.getText().toString();
					}

					if (StringUtils.isBlank(content)) {
						Toast.makeText(getContext(), "请输入公司名称", Toast.LENGTH_LONG)
								.show();
						return;
					}
				}
				onConfirmListener.onCallback(content);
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

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Looks up the newly checked button by id and compares its text, so visibility follows the
		// selection both for user taps and for radioGroup.check calls.
		if (VAL_COMPANY.equals(((RadioButton) findViewById(checkedId)).getText())) {
			editText.setVisibility(View.VISIBLE);
		} else {
			editText.setVisibility(View.GONE);
		}
	}
}
