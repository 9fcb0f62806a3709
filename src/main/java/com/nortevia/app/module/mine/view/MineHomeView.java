/*
 * A custom view for the "mine" page that shows login state, the user's name, avatar, points and
 * order-count badges, and lets the user edit the nickname and replace the avatar. refreshData
 * chooses between the login and user layouts and, when a user is signed in, starts a GET whose
 * reply reaches updateUserInfo through the lazily built handler. Nickname saves and avatar uploads
 * both post to changeHandler, which stores the returned profile through MainApp and then redraws
 * from it. The avatar flow runs from the popup opened by changeHeadPic to camera or gallery, then
 * startPicClip, then startUploadImg.
 */
package com.nortevia.app.module.mine.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.home.view.NavImageView;
import com.nortevia.app.module.mine.activity.MineHeadPicClipAct;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.BitmapEntity;
import com.lee.android.common.http.BitmapReq;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.BitmapUploadUtils;
import com.lee.android.common.utils.EmojiFilter;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 我的页面展示View
 */
public class MineHomeView extends FrameLayout implements
		View.OnClickListener {

	/**
	 * Request codes passed to startActivityForResult by the hosting Activity, so they are public
	 * for that Activity to compare against.
	 */
	public static final int WHAT_CAMERA = 111; // 拍照
	public static final int WHAT_CLIP = 222; // 裁剪
	public static final int SELECT_PIC_BY_PICK_PHOTO = 333;
	/**
	 * Shares the value 1 with WHAT_CHANGENICKNAME without clashing, because the two codes are
	 * handled by different handlers.
	 */
	private static final int WHAT_GETUSERINFO = 1;
	private android.os.Handler handler;
	private static final int WHAT_CHANGENICKNAME = 1; // 修改昵称
	private static final int WHAT_CHANGENICKPIC = 2; // 修改头像

	private TextView userName, points, bonus;
	private View loginView;
	private View userView;
	private ScrollView scrollview;
	private ImageView bg;
	private NavImageView toPay;
	private NavImageView toDelevery;
	private NavImageView toRecever;
	private NavImageView toComment;
	private ImageView userNameEditBtn;
	private EditText userNameEdit;
	private Button userNameSave;
	private View userNameShopLay;
	private View userNameEditLay;
	private FontAwesomeText loading;

	/**
	 * Set by startCamera to the file the camera app is told to write; imageFilePath holds the same
	 * file as a Uri for startPicClip().
	 */
	private String picFilePath = "";
	private Uri imageFilePath;

	private NetworkImageView userPic;
	private PopupWindow popp;

	/**
	 * Module keys passed to OperationLogMgr, either as the "emm" request parameter or as a client
	 * log entry, to tag which action sent the request.
	 */
	private final String modelName = "MineHomeView";
	private final String modelNickname = "modelNickname";
	private final String modelHeadpic = "modelHeadpic";
	private final String modelHeadpicCamera = "modelHeadpicCamera";
	private final String modelHeadpicSelect = "modelHeadpicSelect";
	private final String modelHeadpicUpdate = "modelHeadpicUpdate";

	public MineHomeView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.mine_home, this, true);

		scrollview = (ScrollView) findViewById(R.id.mine_home_scrollview);
		bg = (ImageView) findViewById(R.id.mine_home_img);
		loading = (FontAwesomeText) findViewById(R.id.mine_home_loading);

		userName = (TextView) findViewById(R.id.mine_home_user_name);
		points = (TextView) findViewById(R.id.mine_home_user_points);
		bonus = (TextView) findViewById(R.id.mine_home_user_bonus);
		userNameEditBtn = (ImageView) findViewById(R.id.mine_username_edit);
		userNameEdit = (EditText) findViewById(R.id.mine_user_name_edit);
		userNameSave = (Button) findViewById(R.id.mine_home_user_name_save);

		userNameShopLay = findViewById(R.id.mine_home_user_name_shop);
		userNameEditLay = findViewById(R.id.mine_home_user_name_edit);

		toPay = (NavImageView) findViewById(R.id.mine_home_topay);
		toDelevery = (NavImageView) findViewById(R.id.mine_home_todeliver);
		toRecever = (NavImageView) findViewById(R.id.mine_home_toreceive);
		toComment = (NavImageView) findViewById(R.id.mine_home_tocomment);

		userPic = (NetworkImageView) findViewById(R.id.mine_home_user_icon);

		userNameEditBtn.setOnClickListener(this);
		userNameSave.setOnClickListener(this);
		userPic.setOnClickListener(this);

		userNameEdit.addTextChangedListener(mTextWatcher);

	}

	/**
	 * Looks the two layouts up again on each call and reads the current user from MainApp, so a
	 * login or logout between calls is reflected.
	 */
	public void refreshData() {

		loginView = findViewById(R.id.mine_home_login_layout);
		userView = findViewById(R.id.mine_home_user_info);

		UserInfo user = MainApp.getUserInfo();

		if (user == null) { // 未登陆

			// 主动切换控件版本
			loginView.setVisibility(View.VISIBLE);
			userView.setVisibility(View.GONE);

			// Passing null clears the order-count badges so counts from a previous session are not
			// left showing.
			toPay.setMessage(null);
			toDelevery.setMessage(null);
			toRecever.setMessage(null);
			toComment.setMessage(null);

			return;
		} else { // 登陆

			// Falls back to the account user name when the nickname is null or empty.
			if (user.getNickname() != null && !user.getNickname().isEmpty()) {
				userName.setText(user.getNickname());
			} else {
				userName.setText(user.getUserName());
			}

			// 主动切换控件版本
			loginView.setVisibility(View.GONE);
			userView.setVisibility(View.VISIBLE);

			// 加载用户头像
			ImageReq req = new ImageReq(userPic,
					MainApp.getImageServerCtx() + "/" + user.getHeadPic());
			req.setErrorImgResId(R.drawable.ico_my_01);
			req.setNoImgResId(R.drawable.ico_my_01);
			ImageUtils.get(getContext(), req);

			// 异步请求用户订单数据
			loadUserData(user);
		}

	}

	/**
	 * Shows the spinner before sending the GET; the handler hides it when the reply arrives,
	 * before the result is parsed.
	 */
	private void loadUserData(UserInfo user) {

		// 加载中的样式
		setLoadingStyle();

		// 异步请求用户订单数据
		Map<String, String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		HttpReq req = new HttpReq(MainApp.getAppCtx()
				+ "/UserAction/auth/getUserOrderInfo.do", params);
		// No mask and no caching, so the counts load quietly in the background and each refresh
		// fetches fresh numbers.
		req.setShowMask(false);
		req.setShouldCache(false);
		req.setWhat(WHAT_GETUSERINFO);

		// 执行GET请求,获取用户订单数据
		HttpUtils.get(getContext(), req, getMyHandler());
	}

	// 初始化Handler
	private Handler getMyHandler() {
		// Created once and reused, so each refresh delivers to the same handler; the no-argument
		// Handler uses the looper of the thread that first calls this.
		if (handler == null) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					// 获取服务端返回的响应数据
					String rp = msg.getData().getString("response");
					JSONObject jo = JSONObject.parseObject(rp);

					switch (msg.what) {

					// 加载用户数据
					case WHAT_GETUSERINFO:

						setLoadedStyle();

						updateUserInfo(jo);

						break;
					}
				}
			};
		}

		return handler;
	}

	// 加载用户信息
	private void updateUserInfo(JSONObject response) {

		// 调用成功
		if (response.getBooleanValue("success")) {
			// getIntValue yields 0 for a missing key, so absent counts show as "0" rather than
			// failing.
			JSONObject jo = response.getJSONObject("result");

			int PAY_POINTS = jo.getIntValue("PAY_POINTS");
			int BONUS_NUM = jo.getIntValue("BONUS_NUM");

			int TO_PAY_NUM = jo.getIntValue("TO_PAY_NUM");
			int TO_DELEVERY_NUM = jo.getIntValue("TO_DELEVERY_NUM");
			int TO_RECEIVE_NUM = jo.getIntValue("TO_RECEIVE_NUM");
			int TO_COMMENT_NUM = jo.getIntValue("TO_COMMENT_NUM");

			points.setText(PAY_POINTS + "");
			bonus.setText(BONUS_NUM + "");

			// Each badge gets its count as text, including "0"; only the logged-out branch of
			// refreshData clears badges with null.
			toPay.setMessage(TO_PAY_NUM + "");
			toDelevery.setMessage(TO_DELEVERY_NUM + "");
			toRecever.setMessage(TO_RECEIVE_NUM + "");
			toComment.setMessage(TO_COMMENT_NUM + "");
		}
		// 调用失败
		else {
			// On failure the server's "msg" text is shown and the previous values stay on screen.
			Toast.makeText(getContext(), response.getString("msg"),
					Toast.LENGTH_SHORT).show();
		}
	}

	// 进入加载中的样式
	private synchronized void setLoadingStyle() {
		loading.setVisibility(View.VISIBLE);
		loading.startRotate(getContext(), true,
				FontAwesomeText.AnimationSpeed.SLOW);
	}

	private synchronized void setLoadedStyle() {
		loading.setVisibility(View.GONE);
		loading.stopAnimation();
	}

	@Override
	public void onClick(View v) {
		// The edit icon swaps the name display row for the edit row; the save button and the
		// empty-name case swap them back.
		if (v == userNameEditBtn) {
			userNameShopLay.setVisibility(View.GONE);
			userNameEditLay.setVisibility(View.VISIBLE);

		} else if (v == userNameSave) {
			saveUserName();

		} else if (v == userPic) {
			changeHeadPic();
		}
	}

	private void saveUserName() {
		// The text is trimmed first, so a name of only spaces is treated as empty.
		String name = userNameEdit.getText().toString().trim();
		// The emoji check runs before the empty check, so emoji input is rejected without leaving
		// edit mode.
		if (EmojiFilter.containsEmoji(name)) {
			Toast.makeText(getContext(), "暂不支持表情", Toast.LENGTH_SHORT).show();

		} else if (name != null) {
			if (name.isEmpty()) {
				Toast.makeText(getContext(), "您未输入名字", Toast.LENGTH_SHORT)
						.show();
				userNameShopLay.setVisibility(View.VISIBLE);
				userNameEditLay.setVisibility(View.GONE);

			} else {
				Map<String, String> map = new HashMap<String, String>();

				map.put("nickname", name);
				map.put("emm", OperationLogMgr.getModelPath(modelNickname));

				HttpReq req = new HttpReq(MainApp.getAppCtx()
						+ "/UserAction/auth/changeNickname.do", map);
				// Unlike the background refresh, the save shows a mask while the POST runs.
				req.setShowMask(true);
				req.setWhat(WHAT_CHANGENICKNAME);

				HttpUtils.post(getContext(), req, changeHandler);
			}
		}
	}

	/**
	 * Handles both nickname and avatar results; success stores the returned "result" object
	 * through setUserIofo first, then reads the user back from MainApp, so the screen shows what
	 * was stored.
	 */
	Handler changeHandler = new Handler() {
		public void handleMessage(Message msg) {

			// 获取服务端返回的响应数据
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);

			switch (msg.what) {

			case WHAT_CHANGENICKNAME:
				if (jo.getBooleanValue("success")) {
					setUserIofo(jo.getJSONObject("result"));
					/*
					 * 第二步，更新页面数据(使用当前用户信息)
					 */
					UserInfo user = MainApp.getUserInfo();
					// Edit mode is only left on success; on failure the edit row stays open so the
					// user can retry.
					userName.setText(user.getNickname());
					userNameShopLay.setVisibility(View.VISIBLE);
					userNameEditLay.setVisibility(View.GONE);

					Toast.makeText(getContext(), "修改成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getContext(), jo.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
				break;

			// 头像修改
			case WHAT_CHANGENICKPIC:

				// The new avatar is loaded with the same URL rule and fallback icons as in
				// refreshData.
				if (jo.getBooleanValue("success")) {
					setUserIofo(jo.getJSONObject("result"));

					/*
					 * 第二步，更新页面数据(使用当前用户信息)
					 */
					UserInfo user = MainApp.getUserInfo();
					// 加载用户头像
					ImageReq req = new ImageReq(userPic,
							MainApp.getImageServerCtx() + "/"
									+ user.getHeadPic());
					req.setErrorImgResId(R.drawable.ico_my_01);
					req.setNoImgResId(R.drawable.ico_my_01);
					ImageUtils.get(getContext(), req);
					Toast.makeText(getContext(), "修改成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getContext(), jo.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Builds the folder under external storage where camera shots are kept; the returned path ends
	 * with a slash so a file name can be appended.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir.toString() + "/chelaiw/Camera/";
	}

	// 启动相机
	private void startCamera() {
		// If the camera Intent cannot be started, a toast is shown; the client log entry below is
		// written in either case.
		try {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File dir = new File(getSDPath());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Always the same file name, so each new photo overwrites the previous one.
			picFilePath = getSDPath() + "userPic.jpg";
			File mCurrentPhotoFile = new File(picFilePath);
			imageFilePath = Uri.fromFile(mCurrentPhotoFile);
			// EXTRA_OUTPUT makes the camera app write the full image to this Uri; the view keeps
			// the Uri for the later crop step.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
			((Activity) getContext()).startActivityForResult(intent,
					WHAT_CAMERA);

		} catch (Exception e) {
			Toast.makeText(getContext(), "您的相机暂时无法使用！", Toast.LENGTH_SHORT)
					.show();
		}

		OperationLogMgr.getInstance().logClientInfo(modelHeadpicCamera);
	}

	// 剪切照片
	public void startPicClip(Uri imageFilePath) {

		try {
			// The crop Activity receives both the plain file path and the Uri in the Bundle, under
			// "imgPath" and "imgPathUri".
			String picFilePath = imageFilePath.getPath();
			Bundle bundle = new Bundle();
			bundle.putString("imgPath", picFilePath);
			bundle.putParcelable("imgPathUri", imageFilePath);
			ActivityHelper.toActForResult((Activity) getContext(),
					MineHeadPicClipAct.class, bundle, WHAT_CLIP);
		} catch (Exception e) {
			Toast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
		}
	}

	// 剪切照片
	public void startPicClip() {
		// Uses the Uri saved by startCamera, so this overload belongs after a camera capture;
		// gallery picks need the overload that takes a Uri.
		startPicClip(imageFilePath);
	}

	// 上传头像
	public void startUploadImg(Intent data) {

		try {
			// The Intent is expected to carry "filePath" and "fileName" extras; any exception here
			// is only printed, with no toast.
			String fileName = data.getStringExtra("fileName");
			String filePath = data.getStringExtra("filePath");

			ImageUpload(filePath, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void ImageUpload(String path, String fileName) {

		try {
			String url = MainApp.getAppCtx()
					+ "/UserAction/auth/changeHeadPic.do";

			Map<String, String> params = new HashMap<String, String>();
			ArrayList<BitmapEntity> bitmapList = new ArrayList<BitmapEntity>();

			params.put("fileName", fileName);
			params.put("emm", OperationLogMgr.getModelPath(modelHeadpicUpdate));

			// The same name serves as both name arguments of the entity, and the "fileName"
			// parameter carries it to the server as well.
			bitmapList.add(new BitmapEntity(path, fileName, fileName, 600, 800));

			BitmapReq req = new BitmapReq(url, params, bitmapList);
			// Tagged WHAT_CHANGENICKPIC so changeHandler takes the avatar branch when the upload
			// returns.
			req.setWhat(WHAT_CHANGENICKPIC);
			req.setShowMask(true);
			req.setShouldCache(false);

			BitmapUploadUtils.upload(getContext(), req, changeHandler);

		} catch (Exception e) {
			Toast.makeText(getContext(), "头像上传失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * 从图库获取图片
	 */
	public void startSelectPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		((Activity) getContext()).startActivityForResult(intent,
				SELECT_PIC_BY_PICK_PHOTO);

		OperationLogMgr.getInstance().logClientInfo(modelHeadpicSelect);
	}

	// 头像
	public void changeHeadPic() {
		// The popup and its listeners are built on first use only; later calls reuse them and just
		// show the popup again.
		if (popp == null) {
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.mine_user_headpic_select, null);
			popp = new PopupWindow(view, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

			popp.setFocusable(true);
			// 设置允许在外点击消失
			popp.setOutsideTouchable(true);
			// 设置背景
			popp.setBackgroundDrawable(new BitmapDrawable());
			popp.update();

			TextView photos = (TextView) view.findViewById(R.id.mine_user_take_photos);
			TextView select = (TextView) view.findViewById(R.id.mine_user_photos_select);
			TextView cancel = (TextView) view.findViewById(R.id.mine_user_photos_cancel);
			
			// Tapping the dimmed background dismisses the popup, as the cancel button does.
			View back = view.findViewById(R.id.background); 
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popp.dismiss();
				}
				
			});

			photos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The camera or gallery Intent is launched before the popup is dismissed.
					startCamera();
					popp.dismiss();
				}
			});
			
			select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startSelectPhoto();
					popp.dismiss();
				}
			});
			
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popp.dismiss();
				}
				
			});

		}
		// The popup is anchored to the popupwindow_shop view and sized to fill the parent.
		popp.showAsDropDown(
				findViewById(R.id.popupwindow_shop),
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		OperationLogMgr.getInstance().logClientInfo(modelHeadpic);
	}

	private void setUserIofo(JSONObject result) {
		MainApp.setUserIofo(result);
	}

	// 昵称过滤器
	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The count restarts at 0 on every change and walks the whole text from the start.
			int num = 0;
			// 中文字符按2个计数，超过24个时截断
			if (s.length() > 0) {
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					if (isChinese(c)) {
						num += 2;
					} else {
						num++;
					}

					// Once the total passes 24, everything from the current character on is
					// deleted; the loop then stops because the length now equals i. Example:
					// twelve Chinese characters reach 24, and a thirteenth makes 26, so the text
					// is cut back to the first twelve.
					if (num > 24) {
						s.delete(i, s.length());
					}
				}
			}
		}

		// Checks the character's Unicode block, so full-width forms and general punctuation also
		// count double.
		private boolean isChinese(char c) {
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
			if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
					|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
					|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
					|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
					|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
				return true;
			}
			return false;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	PopupWindow hintPw;

	/**
	 * The popup and button listener are created on the first call only, so the callback from that
	 * first call is the one invoked on later calls too.
	 */
	public void showHint(ICallback callback) {
		if (hintPw == null) {
			View view = LayoutInflater.from(MineHomeView.this.getContext())
					.inflate(R.layout.mine_help_view, null);
			hintPw = new PopupWindow(view, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

			hintPw.setFocusable(true);
			// 设置允许在外点击消失
			hintPw.setOutsideTouchable(true);
			// 设置背景
			hintPw.setBackgroundDrawable(new BitmapDrawable());
			hintPw.update();

			View btn = view.findViewById(R.id.home_help_btn);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The callback runs before the hint popup is dismissed.
					callback.onCallback(arg0);

					hintPw.dismiss();
				}
			});
		}

		// Uses the same anchor and full-parent size as the avatar popup.
		hintPw.showAsDropDown(
				findViewById(R.id.popupwindow_shop),
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

}
