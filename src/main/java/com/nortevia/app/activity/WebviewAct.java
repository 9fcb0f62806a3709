/*
 * Shows a web page under the custom action bar, taking the URL and the title from the launching
 * intent's extras "url" and "title". onCreate sets up a WebView with JavaScript, zoom and a script
 * bridge named "android", loads the URL and adds the view to the content area. A chrome client
 * reacts to page titles, and for a 404 title it offers a reload or a switch to an external viewer.
 * A separate client keeps same-host links inside the WebView and sends other links out. A
 * right-side menu icon and the hardware menu key both open one popup that is built lazily.
 */
package com.nortevia.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.nortevia.app.R;
import com.nortevia.app.common.OperationLogMgr;

@SuppressLint({ "JavascriptInterface", "NewApi" })
public class WebviewAct extends BaseActionBarReturnAct implements
		View.OnClickListener {
	private WebView mWebView;
	private String url;
	private PopupMenu mPopupMenu;
	private ImageView menuImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras, because getExtras returns null when there are
		// none and the next line would then throw.
		Bundle param = this.getIntent().getExtras();
		this.url = param.getString("url");
		String title = param.getString("title");
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDefaultFontSize(18);
		// Page scripts call showToast and finish on the object named "android"; finish closes this
		// activity because the bridge holds this activity as its context.
		mWebView.addJavascriptInterface(new JavaScriptinterface(this),
				"android");
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, but Activity.setProgress takes 0 to
				// 10000, so 50 percent becomes 5000.
				WebviewAct.this.setProgress(progress * 100);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.i("boco", "onReceivedTitle:" + title);
				// Only a title containing "404 Not Found" opens the dialog; any other title is
				// just logged.
				if (title.contains("404 Not Found")) {
					new AlertDialog.Builder(WebviewAct.this)
							.setTitle("网页访问失败")
							.setPositiveButton("刷新",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Reload always uses the URL from the intent, not the
											// page the user has navigated to.
											mWebView.loadUrl(url);
											OperationLogMgr.getInstance()
													.logClientInfo("webrefsh");
										}
									})
							.setNegativeButton("系统浏览器试试",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											OperationLogMgr.getInstance()
													.logClientInfo("webchange");
											Intent intent = new Intent();
											// An ACTION_VIEW intent with the URL hands the page to
											// whichever installed app handles such links.
											intent.setAction("android.intent.action.VIEW");
											Uri content_url = Uri.parse(url);
											intent.setData(content_url);
											startActivity(intent);
										}
									}).show();

					return;
				}

			}

			@Override
			public void onCloseWindow(WebView window) {
				Log.i("boco", "onCloseWindow:");
			}

		});

		// 设置Web视图
		mWebView.setWebViewClient(new SampleWebViewClient());
		// 加载需要显示的网页
		mWebView.loadUrl(this.url);
		this.addContentView(mWebView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Uses the base class's String overload, so the title appears in the custom title view.
		this.setTitle(title);
	}

	@Override
	protected void onCustRightViewCreate(LinearLayout parentLayout) {
		super.onCustRightViewCreate(parentLayout);
		// This runs inside super.onCreate through the base hook, so menuImage exists before
		// onKeyDown can use it as a popup anchor.
		this.menuImage = new ImageView(this);
		this.menuImage.setPadding(20, 20, 20, 20);
		this.menuImage.setImageResource(R.drawable.mine_share_menu);
		this.menuImage.setAdjustViewBounds(true);
		this.menuImage.setOnClickListener(this);
		parentLayout.addView(this.menuImage);
	}

	// Decides per link: if the current page is on host a and the link points to host b, the link
	// opens outside; if the hosts match, or either one is null, the link loads in this WebView.
	private static class SampleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 同站超链接继续在当前WebView中处理，其他站点交给系统浏览器
			String host = Uri.parse(url).getHost();
			// getUrl can be null before any page has loaded, and then the link stays inside the
			// WebView.
			String current = view.getUrl();
			if (host != null && current != null
					&& !host.equalsIgnoreCase(Uri.parse(current).getHost())) {
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			// Loads the URL itself and returns true, so WebView does not also handle the
			// navigation.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.i("boco", "errorCode:" + errorCode + " description:"
					+ description + " failingUrl:" + failingUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history; only when there is no earlier page does
		// the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens the same popup as the menu icon, anchored to that icon.
			this.showPopup(this.menuImage);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		this.showPopup(v);
	}

	private void showPopup(View v) {
		// The popup is built once and stays anchored to the view passed on the first call; later
		// calls only show it again.
		if (this.mPopupMenu == null) {
			this.mPopupMenu = new PopupMenu(this, v);
			MenuInflater inflater = this.mPopupMenu.getMenuInflater();
			inflater.inflate(R.menu.webview_menu, this.mPopupMenu.getMenu());
			this.mPopupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Both items act on the intent's URL: refresh reloads it in place, and
							// other opens it externally.
							switch (item.getItemId()) {
							case R.id.refresh:
								mWebView.loadUrl(url);
								break;
							case R.id.other:
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(url);
								intent.setData(content_url);
								startActivity(intent);
								break;
							}
							return false;
						}
					});
		}
		this.mPopupMenu.show();
	}

}
