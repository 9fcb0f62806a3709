/*
 * Shows and hides a full-screen loading dialog per Context, keeping at most one MaskDialog for
 * each Context in a static map. mask creates and records a dialog the first time it is called for
 * a Context, then shows it. unmask dismisses the dialog and removes its entry. The Back key does
 * the same from inside the dialog, after notifying the optional cancel listener.
 */
package com.lee.android.common.mask;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.lee.android.common.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MaskHelper {

	/**
	 * Keyed by Context, each entry lives until unmask or the Back key removes it, and the map
	 * holds a strong reference to that Context meanwhile.
	 */
	private static Map<Context, MaskDialog> dialogMap = new HashMap<Context, MaskDialog>();

	public static void mask(Context context, OnMaskCancelListener onCancelLisetner) {
		mask(context, "请稍候…", onCancelLisetner);
	}

	public static void mask(Context context) {
		mask(context, "请稍候…", null);
	}

	public static void mask(Context context, String waitingMessage) {
		mask(context, waitingMessage, null);
	}

	/**
	 * If a dialog already exists for this Context, this call's waitingMessage and listener are
	 * ignored. For example, mask(ctx, "A") then mask(ctx, "B") shows "A" again with the first
	 * listener.
	 */
	public static void mask(Context context, String waitingMessage, OnMaskCancelListener onCancelLisetner) {
		MaskDialog maskDialog = dialogMap.get(context);
		if (maskDialog == null) {
			maskDialog = new MaskDialog(context, waitingMessage);
			maskDialog.setOnMaskCancelListener(onCancelLisetner);
			dialogMap.put(context, maskDialog);
		}
		maskDialog.show();
	}

	public static void unmask(Context context) {
		// Does nothing for a Context that was never masked or was already unmasked. If dismiss
		// throws, the stack trace is printed and the entry stays in the map, so the next mask call
		// reuses that dialog.
		if (dialogMap.containsKey(context)) {
			try {
				dialogMap.get(context).dismiss();
				dialogMap.remove(context);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loading dialog built from the common_widget_Mask style and the com_mask layout, with an
	 * optional message and a listener notified on Back.
	 */
	private static class MaskDialog extends Dialog {

		private FontAwesomeText loadingImg;
		private TextView loadingText;

		private String text;

		private OnMaskCancelListener onMaskCancelListener;

		public MaskDialog(Context context) {
			super(context, R.style.common_widget_Mask);
		}

		public MaskDialog(Context context, String text) {
			this(context);
			this.text = text;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Window features must be requested before any content is added, so this runs ahead of
			// super.onCreate and addContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);

			LinearLayout contentView = (LinearLayout) getLayoutInflater().inflate(R.layout.com_mask, null);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

			addContentView(contentView, lp);

			loadingText = (TextView) contentView.findViewById(R.id.com_loading_text);
			loadingImg = (FontAwesomeText) contentView.findViewById(R.id.com_loading_img);

			// 设置文字
			if (StringUtils.isNotBlank(text)) {
				loadingText.setText(text);
				loadingText.setVisibility(View.VISIBLE);
			} else {
				// A null, empty or whitespace-only message hides the text view entirely, leaving
				// only the spinning icon.
				loadingText.setVisibility(View.GONE);
			}

			loadingImg.startRotate(getContext(), true, FontAwesomeText.AnimationSpeed.SLOW);

			// 设置触摸对话框意外的地方不让dialog消失
			this.setCanceledOnTouchOutside(false);
		}

		/* 点击返回键的事件 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// 点击返回键之后
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// 还是让dialog消失
				if (onMaskCancelListener != null)
					onMaskCancelListener.cancel(getContext());
				// Back dismisses the dialog and drops it from dialogMap.
				// The listener runs before the dismiss.
				dismiss();
				// Removing by value drops the entry mapped to this dialog without needing its
				// Context key.
				dialogMap.values().remove(this);
				// Returning true consumes Back, so the base Dialog's own Back handling does not
				// also run.
				return true;
			}
			// 返回键之外的按键不处理
			return false;
		}

		public void setOnMaskCancelListener(OnMaskCancelListener onMaskCancelListener) {
			this.onMaskCancelListener = onMaskCancelListener;
		}

	}

}
