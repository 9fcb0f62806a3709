/*
 * Builds the "mine" home page from a MineHomeView and routes each tapped entry to its activity.
 * Most entries go to the login screen instead when MainApp.getUserInfo() is null. The page reloads
 * its data on every window focus gain, so returning from login or another screen shows the current
 * state. A one-time help hint is shown once a user is logged in, and its flag is then stored as
 * shown. A share popup is built on the first tap and reused afterwards. activityResult relays
 * avatar camera, crop and gallery results to the view.
 */
package com.nortevia.app.module.mine.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.common.activity.RegisterAct;
import com.nortevia.app.module.common.view.ShareView;
import com.nortevia.app.module.home.view.NavImageView;
import com.nortevia.app.module.mine.activity.MineAddressAct;
import com.nortevia.app.module.mine.activity.MineBonusAct;
import com.nortevia.app.module.mine.activity.MineBonusActiveAct;
import com.nortevia.app.module.mine.activity.MineCarAct;
import com.nortevia.app.module.mine.activity.MineOrderAct;
import com.nortevia.app.module.mine.activity.MineShareAct;
import com.nortevia.app.module.mine.activity.MineUserSettingAct;
import com.nortevia.app.module.mine.view.MineHomeView;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.widget.popupwin.MyPopupWin;

/**
 * 我的，主页
 * 
 */
public class MineHomeFrag extends BaseFragment implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener {
	/**
	 * ui入口
	 */
	private final String uiEntrance = OperationLogMgr.HOME;
	/**
	 * Serves as both the fragment's root view and the source for every findViewById below. It is
	 * later used for refreshData, the hint and the avatar steps.
	 */
	private MineHomeView view;
	private NavImageView toPay;
	private NavImageView toDelevery;
	private NavImageView toRecever;
	private NavImageView toComment;
	private View myorder;
	private View myaddress;
	private View mycar;
	private View mya;
	private View myb;
	private View myacount;
	private View share;
	private View invitation;
	private View mybonus;
	private View evaluate;
	private View exchange;
	
	private View loginView;
	private View registerView;
	/**
	 * Created on the first share tap and kept, so later taps show the same popup again.
	 */
	public MyPopupWin shareWin;
	/**
	 * 是否显示帮助操作提示
	 */
	private boolean isShowHelpHint;
	
	/**
	 * 空回调，类中放一个实例，避免每次实例化空对象
	 */
	private ICallback callback = new ICallback() {

		// No-op callback passed to the hint when it is shown from onCreateView, where nothing has
		// to follow it.
		public void onCallback(Object... arg0) {
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new MineHomeView(getActivity());
		
		loginView = view.findViewById(R.id.mine_home_login);
		loginView.setOnClickListener(this);
		
		registerView = view.findViewById(R.id.mine_home_register);
		registerView.setOnClickListener(this);
		
		toPay = (NavImageView) view.findViewById(R.id.mine_home_topay);
		toDelevery = (NavImageView) view.findViewById(R.id.mine_home_todeliver);
		toRecever = (NavImageView) view.findViewById(R.id.mine_home_toreceive);
		toComment = (NavImageView) view.findViewById(R.id.mine_home_tocomment);
		
		toPay.setOnClickListener(this);
		toDelevery.setOnClickListener(this);
		toRecever.setOnClickListener(this);
		toComment.setOnClickListener(this);

		toPay.setOnLongClickListener(this);
		toDelevery.setOnLongClickListener(this);
		toRecever.setOnLongClickListener(this);
		toComment.setOnLongClickListener(this);

		// The touch listener only toggles the pressed look, so these four shortcut icons still
		// receive the click.
		toPay.setOnTouchListener(this);
		toDelevery.setOnTouchListener(this);
		toRecever.setOnTouchListener(this);
		toComment.setOnTouchListener(this);
		
		myorder = view.findViewById(R.id.mine_home_myorder);
		myaddress = view.findViewById(R.id.mine_home_myaddress);
		mycar = view.findViewById(R.id.mine_home_mycar);
		mya = view.findViewById(R.id.mine_home_mya);
		myb = view.findViewById(R.id.mine_home_myb);
		myacount = view.findViewById(R.id.mine_home_myacount);
		share = view.findViewById(R.id.mine_home_share);
		invitation = view.findViewById(R.id.mine_home_invitation);
		mybonus = view.findViewById(R.id.mine_home_mybonus);
		evaluate = view.findViewById(R.id.mine_home_myevaluate);
		exchange = view.findViewById(R.id.mine_home_exchange);

		myorder.setOnClickListener(this);
		mycar.setOnClickListener(this);
		myaddress.setOnClickListener(this);
		mya.setOnClickListener(this);
		myb.setOnClickListener(this);
		myacount.setOnClickListener(this);
		share.setOnClickListener(this);
		invitation.setOnClickListener(this);
		mybonus.setOnClickListener(this);
		evaluate.setOnClickListener(this);
		exchange.setOnClickListener(this);
		
		myorder.setOnLongClickListener(this);
		mycar.setOnLongClickListener(this);
		myaddress.setOnLongClickListener(this);
		mya.setOnLongClickListener(this);
		myb.setOnLongClickListener(this);
		myacount.setOnLongClickListener(this);
		share.setOnLongClickListener(this);
		invitation.setOnLongClickListener(this);
		mybonus.setOnLongClickListener(this);
		evaluate.setOnLongClickListener(this);
		
		view.refreshData();
		
		// The hint needs both the stored flag and a logged-in user. Once shown, the flag is saved
		// as shown so it does not appear again. If no one is logged in, it stays pending for
		// showHint.
		isShowHelpHint = MainApp.getHintMgr().isShowMineHelpHint();
		if(isShowHelpHint && MainApp.getUserInfo() != null){
			view.showHint(callback);
			isShowHelpHint = false;
			
			MainApp.getHintMgr().setMineHelpHintShown(true);
		}
		return view;
	}
	
	/**
	 * 显示提示
	 * @param callback
	 */
	public void showHint(ICallback callback){
		// Same check as in onCreateView, but the caller supplies the callback. Calling it again
		// after the hint was shown does nothing, because the saved flag is then false.
		isShowHelpHint = MainApp.getHintMgr().isShowMineHelpHint();
		if (isShowHelpHint && MainApp.getUserInfo() != null) {
			view.showHint(callback);
			isShowHelpHint = false;

			MainApp.getHintMgr().setMineHelpHintShown(true);
		}
	}

	public void onClick(View v) {
		// Read on each click, so a login that finished while another screen was open takes effect
		// at once.
		UserInfo userInfo = MainApp.getUserInfo();
		
		if (v == loginView) {
			ActivityHelper.toAct(getActivity(), LoginAct.class, null);
		} else if (v == registerView) {
			ActivityHelper.toAct(getActivity(), RegisterAct.class, null);
		} else if (v == toPay) {
			if(userInfo != null){
				Bundle b = new Bundle();
				// The "type" string tells MineOrderAct which order group to open. The other three
				// shortcuts pass their own values the same way.
				b.putString("type", "to_pay");
				ActivityHelper.toAct(getActivity(), MineOrderAct.class, b);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		} else if (v == toDelevery) {
			if(userInfo != null){
				Bundle b = new Bundle();
				b.putString("type", "to_delevery");
				ActivityHelper.toAct(getActivity(), MineOrderAct.class, b);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		} else if (v == toRecever) {
			if(userInfo != null){
				Bundle b = new Bundle();
				b.putString("type", "to_recever");
				ActivityHelper.toAct(getActivity(), MineOrderAct.class, b);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		} else if (v == toComment) {
			if(userInfo != null){
				Bundle b = new Bundle();
				b.putString("type", "to_comment");
				ActivityHelper.toAct(getActivity(), MineOrderAct.class, b);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		} else if (v == myorder) {
			if(userInfo != null){
				ActivityHelper.toAct(getActivity(), MineOrderAct.class, null);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		} else if (v == myaddress) {
			if(userInfo != null){
				ActivityHelper.toAct(getActivity(), MineAddressAct.class, null);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		} else if (v == mycar) {
			if(userInfo != null){
				Bundle b = new Bundle();
				// Unlike the order shortcuts, this sends an int extra under "type".
				b.putInt("type", 1);
				ActivityHelper.toAct(getActivity(), MineCarAct.class, b);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		} else if(v.getId() == R.id.mine_home_myacount){
			ActivityHelper.toAct(getActivity(), MineUserSettingAct.class, null);
		}else if(v == share){
			// The popup and its ShareView are built only once. The cancel callback dismisses the
			// same stored popup.
			if(shareWin == null){
				shareWin = new MyPopupWin(getActivity());
				
				ShareView shareView = new ShareView(getActivity());
				shareView.setOnCancleClickListener(new ICallback() {
					public void onCallback(Object... arg0) {
						shareWin.dismiss();
					}
				});
				
				shareWin.setContentView(shareView);
				shareWin.setFocusable(true);
			}else{
				ShareView shareView = (ShareView) shareWin.getContentView();
			}
            // Shown full screen over the fragment's root view on every share tap.
            shareWin.showFull(getView());
		}else if(v == invitation){
			if(userInfo != null){
				ActivityHelper.toAct(getActivity(), MineShareAct.class, null);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		}else if(v == mybonus){
			if(userInfo != null){
				ActivityHelper.toAct(getActivity(), MineBonusAct.class, null);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		}else if(v == evaluate){
			
		}else if(v == exchange){
			if(userInfo != null){
				ActivityHelper.toAct(getActivity(), MineBonusActiveAct.class, null);
			}else{
				ActivityHelper.toAct(getActivity(), LoginAct.class, null);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus losses are ignored. Each gain resets the log entrance and reloads the page.
		if(hasFocus){
			OperationLogMgr.setUiEntrance(uiEntrance);
			Log.i("boco", "onWindowFocusChanged:"+hasFocus);
			if(view != null){
				view.refreshData();
			}
		}
	}

	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed, so the tap is still handled as a
		// normal click.
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Only the NavImageView shortcuts get the pressed style. It is set on down and cleared on
		// both up and cancel, so a cancelled gesture does not leave an icon highlighted.
		if (v instanceof NavImageView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((NavImageView) v).setActiveStyle(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				((NavImageView) v).setActiveStyle(false);
			}
		}
		// Not consuming the event lets the normal click and long-click handling go on.
		return false;
	}
	
	private AlertDialog dlg;
	
	/**
	 * 头像图片：111 拍照，222 裁剪，333 相册选取
	 */
	public void activityResult(int requestCode, int resultCode, Intent data){
		// A successful camera shot goes straight to cropping. A cancelled one does nothing.
		if(requestCode == 111){
			if(resultCode == Activity.RESULT_OK){
				view.startPicClip();
			}
		}else if(requestCode == 222){
			if(resultCode == Activity.RESULT_OK){
				// The crop result intent is passed on as it is for upload.
				view.startUploadImg(data);
			}
		}else if(requestCode == 333){
			// Gallery results are not checked for RESULT_OK. A missing intent or URI, as when the
			// pick is cancelled, shows an error toast instead of cropping.
			if(data == null){
				Toast.makeText(getActivity(), "选择图片文件出错", Toast.LENGTH_SHORT).show();
			}else{
				Uri photoUri = data.getData();
				if (photoUri == null) {
					Toast.makeText(getActivity(), "选择图片文件出错", Toast.LENGTH_SHORT).show();
				}else{
					view.startPicClip(photoUri);
				}
			}
		}
	}
}
