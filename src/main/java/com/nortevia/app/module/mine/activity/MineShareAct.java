/*
 * Shows the signed-in user's invitation screen: it fetches share content from the server, displays
 * the invite text with the code highlighted, and lets the user share it through WeChat, SMS, the
 * system chooser or the clipboard. onCreate wires the views and sends the request. The handler
 * parses the reply and passes the same "result" object to initData, which fills the share fields
 * and the history badge, and to refresh, which hands it to the history list. Three tab buttons
 * switch between the invitation, help and history panels. Every share action reads the fields
 * initData sets, so before a successful reply those fields hold their initial values.
 */
package com.nortevia.app.module.mine.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.common.UserInfo;
import com.nortevia.app.module.mine.view.MineInviteHistoryView;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.mask.MaskHelper;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.Utils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的分享
 */
public class MineShareAct extends BaseActionBarReturnAct implements View.OnClickListener {
    // 相关参数
    private final String modelName = "MineShareAct";
    /**
     * Tags passed to OperationLogMgr.logClientInfo when the matching action is used: the history
     * tab, WeChat session, timeline, SMS and copy each log one.
     */
    private final String modelShareWechar = "modelShareWechar";
    private final String modelShareFriend = "modelShareFriend";
    private final String modelShareSms = "modelShareSms";
    private final String modelShareCopy = "modelShareCopy";
    private final String modelShareHistory = "modelShareHistory";

    /**
     * Edge length in pixels of the square thumbnail attached to WeChat shares.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Bound to R.id.history in the layout and filled through refresh with the server's result
     * object.
     */
    MineInviteHistoryView historyList;

    private ClipboardManager clip;

    private Button historyButton;
    private ImageView menuImage;

    private Button invitationButton;

    private Button helpButton;

    private View historyView;

    private View invitationView;

    private View helpView;

    private ImageView wechatButton;

    private ImageView friendButton;

    private ImageView smsButton;

    private ImageView moreButton;

    private TextView copyTextView;

    private TextView copyButton;

    /**
     * HTML version of the invite text, with the code wrapped in a colored font tag and rendered
     * through Html.fromHtml into copyTextView.
     */
    private String copyShopText;

    private TextView walletCount;

    private View numberView;

    private PopupMenu mPopupMenu;

    private IWXAPI api;

    /**
     * Plain text used by SMS, the chooser and the clipboard; it starts empty and only initData
     * replaces it, after a successful reply.
     */
    private String copyText = "";

    /**
     * Copied from the server's result in initData; null until then.
     */
    String confluence;
    String inviteCode;
    String webPageURL;
    String title;
    String description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.mine_share_title));
        setContentView(R.layout.mine_invitation);

        // The menu icon is built in code and appended to the action bar's right-hand container, so
        // it has no layout id and onClick matches it by reference.
        LinearLayout layout = (LinearLayout) findViewById(R.id.common_baseactionbar_right);
        menuImage = new ImageView(this);
        menuImage.setPadding(20, 20, 20, 20);
        menuImage.setImageResource(R.drawable.mine_share_menu);
        menuImage.setAdjustViewBounds(true);
        menuImage.setOnClickListener(this);
        layout.addView(menuImage);

        historyList = (MineInviteHistoryView) findViewById(R.id.history);

        historyButton = (Button) findViewById(R.id.historyButton);
        historyButton.setOnClickListener(this);

        numberView = findViewById(R.id.numberView);
        // The badge stays hidden until initData finds at least one history entry.
        numberView.setVisibility(View.GONE);
        walletCount = (TextView) findViewById(R.id.numbershow);

        invitationView = findViewById(R.id.invitationView);
        helpView = findViewById(R.id.helpView);
        historyView = findViewById(R.id.historyView);

        invitationButton = (Button) findViewById(R.id.invitationButton);
        helpButton = (Button) findViewById(R.id.helpButton);
        wechatButton = (ImageView) findViewById(R.id.wechatButton);
        friendButton = (ImageView) findViewById(R.id.friendButton);
        smsButton = (ImageView) findViewById(R.id.smsButton);
        moreButton = (ImageView) findViewById(R.id.moreButton);

        copyTextView = (TextView) findViewById(R.id.copyTextView);
        copyButton = (TextView) findViewById(R.id.copyButton);
        copyButton.setClickable(true);

        invitationButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);

        // The request is sent here, and the WeChat API is created further down in this method;
        // share clicks that use that API can only be handled after onCreate has returned.
        getInvitationJSON();

        clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The same environment key is used both to create and to register the API object that
        // sentMsg uses.
        api = WXAPIFactory.createWXAPI(this, MainApp.getEnvProp("weixin.key", ""), true);
        api.registerApp(MainApp.getEnvProp("weixin.key", ""));
    }

    /**
     * Fills the share fields and the history badge from the result object, reading CONFLUENCE,
     * INVITE_CODE, WEBPAGEURL, TITLE and DESCRIPTION as strings. Counts from 100 up are capped: 42
     * HISTORY entries show "42", while 150 entries show "99+".
     */
    private void initData(JSONObject jo) {
        JSONArray list = jo.getJSONArray("HISTORY");
        if (!list.isEmpty() && list.size() > 0) {
            numberView.setVisibility(View.VISIBLE);
            if (list.size() < 100) {
                walletCount.setText(list.size() + "");
            } else {
                walletCount.setText("99+");
            }
        } else {
            numberView.setVisibility(View.GONE);
        }

        confluence = jo.getString("CONFLUENCE");
        inviteCode = jo.getString("INVITE_CODE");
        webPageURL = jo.getString("WEBPAGEURL");
        title = jo.getString("TITLE");
        description = jo.getString("DESCRIPTION");

        // Highlights the first occurrence of the code. Example: "Use code ABC to join" with code
        // "ABC" gives index 9 and length 3, which produces "Use code <font color='#e65427'
        // >ABC</font> to join". When the code is absent, the text is shown unchanged.
        int index = confluence.indexOf(inviteCode);
        int lenght = inviteCode.length();
        if (index != -1) {
            // 给邀请码设置红色字体
            copyShopText = confluence.substring(0, index) + "<font color='#e65427' >" + inviteCode + "</font>" + confluence.substring(index + lenght, confluence.length()) + "";
        } else {
            copyShopText = confluence;
        }
        // The shared text is the raw CONFLUENCE text, without the color markup, followed by the
        // download label and WEBPAGEURL.
        copyText = confluence + " APP下载地址:" + webPageURL;
        copyTextView.setText(Html.fromHtml(copyShopText));
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // menuImage has no id set, so the switch below matches none of its cases for it. Tapping
        // it opens MineWalletHistoryAct with type 0, the invitation history page.
        if (v == menuImage) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 0);
            ActivityHelper.toAct(this, MineWalletHistoryAct.class, bundle);
        }
        switch (v.getId()) {
            // The three tab cases mirror each other. The chosen panel is shown and the other two
            // are hidden; the chosen button gets the theme_light background and theme_font_light
            // text, while the other two get gray2 and theme_font. Adding a tab means updating
            // every case.
            case R.id.helpButton:
                historyView.setVisibility(View.GONE);
                invitationView.setVisibility(View.GONE);
                helpView.setVisibility(View.VISIBLE);
                historyButton.setBackgroundColor(getResources().getColor(R.color.theme_font_gray2));
                invitationButton.setBackgroundColor(getResources().getColor(R.color.theme_font_gray2));
                helpButton.setBackgroundColor(getResources().getColor(R.color.theme_light));

                historyButton.setTextColor(getResources().getColor(R.color.theme_font));
                invitationButton.setTextColor(getResources().getColor(R.color.theme_font));
                helpButton.setTextColor(getResources().getColor(R.color.theme_font_light));
                break;
            case R.id.invitationButton:
                historyView.setVisibility(View.GONE);
                helpView.setVisibility(View.GONE);
                invitationView.setVisibility(View.VISIBLE);

                historyButton.setBackgroundColor(getResources().getColor(R.color.theme_font_gray2));
                invitationButton.setBackgroundColor(getResources().getColor(R.color.theme_light));
                helpButton.setBackgroundColor(getResources().getColor(R.color.theme_font_gray2));
                historyButton.setTextColor(getResources().getColor(R.color.theme_font));
                invitationButton.setTextColor(getResources().getColor(R.color.theme_font_light));
                helpButton.setTextColor(getResources().getColor(R.color.theme_font));
                break;
            case R.id.historyButton:

                historyView.setVisibility(View.VISIBLE);
                helpView.setVisibility(View.GONE);
                invitationView.setVisibility(View.GONE);

                historyButton.setBackgroundColor(getResources().getColor(R.color.theme_light));
                invitationButton.setBackgroundColor(getResources().getColor(R.color.theme_font_gray2));
                helpButton.setBackgroundColor(getResources().getColor(R.color.theme_font_gray2));

                historyButton.setTextColor(getResources().getColor(R.color.theme_font_light));
                invitationButton.setTextColor(getResources().getColor(R.color.theme_font));
                helpButton.setTextColor(getResources().getColor(R.color.theme_font));
                // Of the three tabs, only the history tab logs a visit.
                OperationLogMgr.getInstance().logClientInfo(modelShareHistory);
                break;

            case R.id.wechatButton:
                // WXSceneSession targets a chat, and WXSceneTimeline below targets the timeline;
                // both send the same message, built in sentMsg.
                sentMsg(SendMessageToWX.Req.WXSceneSession);
                OperationLogMgr.getInstance().logClientInfo(modelShareWechar);
                break;
            case R.id.friendButton:
                sentMsg(SendMessageToWX.Req.WXSceneTimeline);
                OperationLogMgr.getInstance().logClientInfo(modelShareFriend);
                break;
            case R.id.smsButton:
                // "smsto:" with no number opens the SMS app with the recipient left for the user
                // to fill in and the body prefilled from copyText.
                Uri uri = Uri.parse("smsto:");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", copyText);
                startActivity(it);
                OperationLogMgr.getInstance().logClientInfo(modelShareSms);
                // 跳出短信窗口
                break;
            case R.id.moreButton:
                // Plain-text share through the system chooser, with title as the subject and
                // copyText as the body; this action logs nothing.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, copyText);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "分享到："));
                break;
            case R.id.copyButton:
                // 将文本内容放到系统剪贴板里。
                clip.setText(copyText);
                Toast.makeText(getApplication(), "内容已复制到剪切板", Toast.LENGTH_SHORT).show();
                OperationLogMgr.getInstance().logClientInfo(modelShareCopy);
                break;
        }
    }

    /**
     * Passes the whole result object to the history view, which reads its own entries from it.
     */
    private void refresh(JSONObject data) {
        historyList.refreshData(data);
    }

    /**
     * Builds a WeChat web page card from webPageURL and title, using CONFLUENCE as its description
     * rather than the DESCRIPTION field, and sends it to the scene given by flag.
     */
    private void sentMsg(int flag) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webPageURL;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = confluence;
        // The bundled logo is decoded and scaled to 150 by 150 pixels. The full-size bitmap is
        // recycled right after scaling, because only the scaled copy is used.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current time in milliseconds, which
        // tells successive requests apart.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = flag;
        api.sendReq(req);
    }

    /**
     * A null type yields only the millisecond timestamp.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Created on the main thread while the activity is constructed, so replies posted to it run
     * there and can update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The mask is removed first, so it disappears whether the reply reports success or
            // failure.
            MaskHelper.unmask(MineShareAct.this);
            Bundle bundle = msg.getData();
            String rp = bundle.getString("response");
            JSONObject jo = JSONObject.parseObject(rp);
            Log.i("boco", jo.toString());
            // getBooleanValue treats a missing "success" as false, so such replies fall into the
            // error toast showing the server's "msg".
            if (jo.getBooleanValue("success")) {
                JSONObject obj = jo.getJSONObject("result");
                // initData and refresh both read the same result object.
                initData(obj);
                refresh(obj);
            } else {
                Toast.makeText(MineShareAct.this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Sends only when a user is signed in; otherwise it shows no mask, makes no request, and every
     * share field keeps its initial value. The request posts userName and an emm operation path to
     * getUserShareContent.do, and the reply goes to handler.
     */
    public void getInvitationJSON() {
        UserInfo userInfo = MainApp.getUserInfo();
        if (userInfo != null) {
            MaskHelper.mask(this, "正在从服务器获取数据...");
            String url = MainApp.getAppCtx() + "/UserAction/getUserShareContent.do";
            Map<String, String> map = new HashMap<String, String>();
            map.put("userName", userInfo.getUserId());
            map.put("emm", OperationLogMgr.getModelPath(modelName));
            HttpReq req = new HttpReq(url, map);
            HttpUtils.post(this, req, handler);
        }
    }
}
