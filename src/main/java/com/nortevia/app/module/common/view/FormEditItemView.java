/*
 * A form field that switches between a read-only display and an editable text box, and checks its
 * text against an optional regex. Its label, value, hint, input type, regex, error text, name and
 * editable flag come from XML attributes. Tapping the view enters input mode when the field is
 * editable. Losing focus returns it to display mode. Each text change copies the text to the
 * display label and runs check, which shows or hides the error text.
 */
package com.nortevia.app.module.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.lee.android.common.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 某个条目信息编辑区域视图
 * 
 * 
 */
public class FormEditItemView extends FrameLayout implements View.OnClickListener, View.OnFocusChangeListener{
	private String name;
	private String regex;
	private String error;
	private EditText valueText;
	private TextView labelText, valueLabelText, errorText;
	/**
	 * Extra object stored for callers; this class never reads it.
	 */
	private Object data;
	private boolean editable = true;
	/**
	 * 构造函数
	 * @param context
	 * @param attrs
	 */
	public FormEditItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(getContext()).inflate(R.layout.com_form_item, this, true);
		
		labelText = (TextView) findViewById(R.id.label);
		valueText = (EditText) findViewById(R.id.value);
		valueLabelText = (TextView) findViewById(R.id.value_label);
		errorText = (TextView) findViewById(R.id.error);

		// The attributes are read by index, so each number must match the attribute's position in
		// R.styleable.com_form_item.
		TypedArray tas = context.obtainStyledAttributes(attrs, R.styleable.com_form_item);
		String label = tas.getString(3);
		String value = tas.getString(4);
		editable = tas.getBoolean(7, true);
		// If inputType is not set, the default 1 is InputType.TYPE_CLASS_TEXT.
		int inputType = tas.getInt(1, 1);
		String hint = tas.getString(0);
		regex = tas.getString(5);
		error = tas.getString(6);
		name =  tas.getString(2);
		
		valueText.setHint(hint);
		valueLabelText.setHint(hint);
		
		setLabel(label);
		// This runs before the text watcher is added, so setting the initial value does not run
		// check or show an error.
		setValue(value);
		
		valueText.setInputType(inputType);
		setOnClickListener(this);
		valueText.setOnFocusChangeListener(this);
		
		valueText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				valueLabelText.setText(s.toString());
				// Runs validation on every edit, so the error text updates as the user types.
				check();
			}
		});
		tas.recycle();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(!hasFocus){
			// Losing focus returns to display mode, with the label and the copied value shown
			// again.
			setInputModel(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		// A field that is not editable ignores taps and stays in display mode.
		if(editable){
			setInputModel(true);
			valueText.requestFocus();
		}
	}
	public void setLabel(String label){
		labelText.setText(label);
	}
	public void setValue(String value){
		// Sets both views, because in display mode only valueLabelText is visible.
		valueText.setText(value);
		valueLabelText.setText(value);
	}
	public String getLabel(){
		return labelText.getText().toString();
	}
	
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getValue(){
		return valueText.getText().toString();
	}
	
	public void setInputModel(boolean isInput){
		if(isInput){
			labelText.setVisibility(View.INVISIBLE);
			valueLabelText.setVisibility(View.INVISIBLE);
			valueText.setVisibility(View.VISIBLE);
			// Opens the soft keyboard for the text box once it is visible.
			Utils.showSoftInput(getContext(), valueText);
		}else{
			labelText.setVisibility(View.VISIBLE);
			valueLabelText.setVisibility(View.VISIBLE);
			valueText.setVisibility(View.INVISIBLE);
		}
	}
	
	//验证
	public boolean check(){
		boolean match = true;
		// A blank or missing regex skips validation, so the field always passes.
		if(StringUtils.isNotBlank(regex)){
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(valueText.getText().toString());
			// find needs only some substring to match: with regex "\d", "ab1" passes; the regex
			// needs ^ and $ to require a full match.
			match = matcher.find();
		}
		if(match){
			errorText.setVisibility(View.GONE);
		}else{
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(error);
		}
		return match;
	}
	
	public String getName() {
		return name;
	}
}
