/*
 * Builds a popup with a title bar above a replaceable content frame. The constructor inflates one
 * root layout and fills the left slot through onCustLeftViewCreate, which adds a return button
 * that dismisses the popup. It fills the right slot through onCustRightViewCreate, which is empty
 * here and can be overridden. The root is then handed to the parent popup. After that,
 * setContentView only swaps the single child of the inner frame, so the title bar stays, and
 * getContentView returns that child rather than the root.
 */
package com.nortevia.app.module.common.widget.win;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.app.R;
import com.nortevia.app.common.OperationLogMgr;
import com.lee.android.common.widget.popupwin.MyPopupWin;

/** 类描述：弹窗标题
 * 
 */

public class MyPopupTitleWin extends MyPopupWin{
	
	protected Context myContext;
	
	protected FrameLayout content;

	protected TextView myTitleView;
	/*自定义左侧内容*/
	protected LinearLayout myCustLeftView;
	/*自定义右侧内容*/
	protected LinearLayout myCustRightView;
	/*将要加入的view*/
	protected View contentView;
	/*返回按钮*/
	private View actionBarLeftView;
	/*根节点*/
	private View root;
	
	private final String modelName = "MyPopupTitleWin";

	public MyPopupTitleWin(Context context) {
		super(context);
		//设置contextView
		myContext = context;
		
		root = LayoutInflater.from(myContext).inflate(R.layout.common_popuptitlewin, null);
		content = (FrameLayout) root.findViewById(R.id.common_popuptitlewin_content);
		myCustLeftView= (LinearLayout)root.findViewById(R.id.common_baseactionbar_left);
		// Called from the constructor, so an overriding subclass runs this before its own field
		// initializers have run.
		onCustLeftViewCreate(myCustLeftView);
		
		myCustRightView= (LinearLayout)root.findViewById(R.id.common_baseactionbar_right);
		onCustRightViewCreate(myCustRightView);
		
		myTitleView = (TextView) root.findViewById(R.id.common_baseactionbar_title);
		myTitleView.getPaint().setFakeBoldText(true);
		
		// Goes through super on purpose, because this class's own setContentView would place the
		// root inside the content frame.
		super.setContentView(root);
		//记录日志
		OperationLogMgr.getInstance().logClientInfo(modelName);
	}
	
	@Override
	public void setContentView(View s)
	{
		this.contentView = s;
		// Clearing the frame first keeps at most one content child in it.
		content.removeAllViews();
		content.addView(s);
	}
	
	@Override
	public View getContentView()
	{
		return contentView;
	}

	/*获取自定义左侧视图*/
	protected void onCustLeftViewCreate(LinearLayout parent){
		// The null check stops a second return button from being added if this runs again.
		if(actionBarLeftView == null){
			actionBarLeftView = LayoutInflater.from(myContext).inflate(R.layout.com_actionbar_return, null);
			actionBarLeftView.setClickable(true);
			actionBarLeftView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onReturnClick(v);
				}
			});
			// The return button fills the bar's height and takes only the width it needs.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			parent.addView(actionBarLeftView,layout);
		}
	}
	
	/**
	 * 点击返回，关闭弹窗
	 * @param v
	 */
	public void onReturnClick(View v){
		dismiss();
	}
	
	/*获取自定义右侧视图*/
	protected void onCustRightViewCreate(LinearLayout parent){
		
	}
	
	/*设置窗口标题*/
	public void setTitle(String titlestr){
		myTitleView.setText(titlestr);
	}
}
