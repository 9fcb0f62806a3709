/*
 * Offers invoice types as radio buttons and reports the chosen one. setDatas fills the group from
 * a JSON array or from a single default type. OK then passes the checked type's text to the
 * confirm listener, and Cancel notifies the cancel listener.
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

public class InvoiceTypeSelectView extends LinearLayout implements View.OnClickListener {

	private RadioGroup radioGroup;
	private Button okBtn;
	private Button cancelBtn;

	private ICallback onConfirmListener;
	private ICallback onCancelListener;

	public InvoiceTypeSelectView(Context context) {
		super(context);
		initView();
	}

	public InvoiceTypeSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.shop_order_form_invoice_type, this, true);
		setOrientation(LinearLayout.VERTICAL);
		
		radioGroup = (RadioGroup) findViewById(R.id.shop_order_form_invoice_type_group);
		okBtn = (Button) findViewById(R.id.shop_order_form_invoice_type_ok);
		okBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.shop_order_form_invoice_type_cancel);
		cancelBtn.setOnClickListener(this);
	}
	
	/**
	 * Clears earlier buttons so repeated calls do not stack options; an absent or empty array
	 * falls back to the default type string resource.
	 */
	public void setDatas(JSONArray datas, String defaultVal) {
		radioGroup.removeAllViews();
		
		List<String> typeList = new ArrayList<String>();
		if (datas != null && !datas.isEmpty()) {
			for (int i = 0; i < datas.size(); i++) {
				String type = datas.getString(i);
				typeList.add(type);
			}
		} else {
			typeList.add(getResources().getString(R.string.shop_order_form_invoice_type_default));
		}
		
		int checkId = -1;
		for (String type : typeList) {
			RadioButton button = new RadioButton(getContext());
			button.setText(type);
			radioGroup.addView(button);
			
			if (type.equals(defaultVal)) {
				checkId = button.getId();
			}
		}
		// Without a match for defaultVal nothing is preselected, and OK stays silent until the
		// user checks a type.
		if (checkId != -1) {
			radioGroup.check(checkId);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == okBtn) {
			if (onConfirmListener != null) {
				int checkId = radioGroup.getCheckedRadioButtonId();
				RadioButton checked = (RadioButton) findViewById(checkId);
				// Reads the checked id at click time; -1 or an unknown id gives null, so no
				// callback fires.
				if (checked != null) {
					onConfirmListener.onCallback(checked.getText());
				}
			}
		}else if (v == cancelBtn) {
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
