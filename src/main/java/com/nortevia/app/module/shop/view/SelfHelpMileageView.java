/*
 * Lets the user set a mileage either by typing it or by dragging a seek bar, and keeps the two in
 * step. Text edits move the bar and bar moves rewrite the text; each side writes only when the
 * value differs, so the two listeners stop after one round instead of looping. Progress 0 is shown
 * as an empty field. The confirm button checks the typed text and passes it as an int to the
 * mileage callback.
 */
package com.nortevia.app.module.shop.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nortevia.app.R;
import com.lee.android.common.develop.ICallback;

import org.apache.commons.lang3.StringUtils;

public class SelfHelpMileageView extends FrameLayout implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextWatcher {
	private Button btnConfirm;
	private EditText mileageNumView;
	private SeekBar seekBar;
	private ICallback onMileageClickListener;

	public SelfHelpMileageView(Context context) {
		super(context);
		initView();
	}

	public SelfHelpMileageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.shop_selfhelp_mileage, this, true);

		mileageNumView = (EditText) this
				.findViewById(R.id.shop_selfhelp_nav_mileage);
		mileageNumView.addTextChangedListener(this);

		seekBar = (SeekBar) this.findViewById(R.id.shop_selfhelp_nav_seedbar);
		seekBar.setOnSeekBarChangeListener(this);
		// The start value comes from a string resource and must parse as an integer; this
		// setProgress also fills the text field through onProgressChanged.
		seekBar.setProgress(Integer.parseInt(getResources().getString(
				R.string.shop_selfhelp_nav_mileage_num)));

		btnConfirm = (Button) this.findViewById(R.id.shop_selfhelp_nav_mileage_btn);
		btnConfirm.setOnClickListener(this);
	}

	public void setOnMileageClickListener(ICallback onMileageClickListener) {
		this.onMileageClickListener = onMileageClickListener;
	}

	@Override
	public void onClick(View v) {
		if (v == btnConfirm) {
			// Without a listener the button does nothing, not even the input check.
			if (onMileageClickListener != null) {
				String text = mileageNumView.getText().toString();
				// 若不是数字 则弹出提示
				if (StringUtils
						.isNumeric(text)) {
					int num = Integer.parseInt(text);
					onMileageClickListener.onCallback(num);
				}else {
					Toast.makeText(getContext(), "里程必须为正整数！",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// ------------------onSeekBarChange,onProgressChanged的情况下，seekBar显示的数字变化
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		String x = "";
		// Zero maps to empty text, mirroring afterTextChanged where empty text maps to progress 0.
		if (progress != 0) {
			x = progress + "";
		}
		String text = mileageNumView.getText().toString();
		if (StringUtils.isNotBlank(text)) {
			// Writing only on a difference breaks the loop with afterTextChanged: typing "120"
			// sets progress 120, whose callback finds "120" already shown and stops; setSelection
			// keeps the cursor at the end.
			if (!text.equals(x)) {
				mileageNumView.setText(x);
				mileageNumView.setSelection(x.length());
			}
		} else {
			mileageNumView.setText(x);
			mileageNumView.setSelection(x.length());
		}
	}

	// ----------------OnSeekBarChangeListener
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the soft keyboard as a drag starts, so the field is not being edited while the
		// bar rewrites it.
		if (inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	// -------TextWatcher
	@Override
	public void afterTextChanged(Editable text) {
		// 监听文字变化，当变化时，改变seekBar的值
		String _text = mileageNumView.getText().toString();

		if (StringUtils.isNotBlank(_text)) {
			int p = seekBar.getProgress();
			int _p = Integer.parseInt(_text);
			// A typed number above the bar's maximum is clamped by SeekBar, and onProgressChanged
			// then rewrites the field to that maximum.
			if (_p != p) {
				seekBar.setProgress(_p);
			}
		} else {
			seekBar.setProgress(0);
		}
	}

}
