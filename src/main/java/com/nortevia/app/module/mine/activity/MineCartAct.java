/*
 * Hosts a MineCartView and adds an action-bar delete action for the selected cart items. Deleting
 * asks for confirmation, collects the cuid of each selected CartInfo and sends them as a JSON
 * array in a GET request. The Handler built in the constructor then reloads the view on success or
 * shows a toast on failure. The view also loads on create and reloads whenever the window regains
 * focus. A store picked elsewhere and returned under request code 12 is handed to the view as a
 * StationInfo, and the back key first closes the view's service-item popup before it leaves the
 * screen.
 */
package com.nortevia.app.module.mine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.mine.pojo.CartInfo;
import com.nortevia.app.module.mine.view.MineCartView;
import com.nortevia.app.module.station.pojo.StationInfo;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MineCartAct extends BaseActionBarReturnAct implements View.OnClickListener{

    private MineCartView view;
    private LinearLayout actionBarRightView;
    
    /**
     * What code that ties the delete request to its branch in handler.
     */
    private static final int WHAT_CART_DELETE = 1;
    private boolean isMask = false;
    
    private Handler handler;
    /**
     * Module name used for the "emm" log-path parameter of the delete request.
     */
    private final String delModuleName = "delCart";
    private Map<String,Object> ext = new HashMap<String,Object>();
    public MineCartAct(){
        // The no-argument Handler binds to the looper of the thread that constructs it. That is
        // the main thread for activities the system creates, so the view can be refreshed from
        // handleMessage.
        handler = new Handler(){
            public void handleMessage(Message msg) {
                // The reply arrives as a JSON string under "response" in the message data and is
                // parsed before the what switch.
                String rp = msg.getData().getString("response");
                JSONObject jo = JSONObject.parseObject(rp);
                switch(msg.what){
                case WHAT_CART_DELETE:
                    // Only a successful delete reloads the cart; a failure sets the flag and shows
                    // a toast.
                    if(jo.getBooleanValue("success")){
                        view.refreshData();
                    }else{
                        isMask = true;
                        Toast.makeText(MineCartAct.this, "删除失败！", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        };
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new MineCartView(this);
        // First load. onWindowFocusChanged reloads again each time the window gains focus.
        view.refreshData();
        setContentView(view);
        setTitle(R.string.mine_cart_title);
    }
    
    protected void onCustRightViewCreate(LinearLayout parent) {
        // Inflates only once; later calls add nothing, so the bar's buttons are never duplicated.
        if(this.actionBarRightView == null){
            actionBarRightView = (LinearLayout) myInflater.inflate(R.layout.mine_cart_actionbar_right, null);
            // Every child of the inflated bar uses this activity as its click listener, and
            // onClick acts only on the delete id.
            for(int i=0;i<actionBarRightView.getChildCount();i++){
                View child = actionBarRightView.getChildAt(i);
                child.setOnClickListener(this);
            }
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT );
            parent.addView(actionBarRightView,layout);
        }
    }

    public void onClick(View v) {
        switch(v.getId()){
        case R.id.mine_cart_actionbar_delete:
            deleteCart();
            break;
        }
        
    }
    
    /**
     * Public entry point reached from the action bar; the overload that takes an id list sends the
     * request. An empty selection only shows a toast.
     */
    public void deleteCart(){
        // Declared final so the dialog listener can read the selection as it was when the dialog
        // opened.
        final List<CartInfo> cartList = view.getSelectCartInfo();
        if(cartList.size()>0){
            new AlertDialog.Builder(this)
            .setTitle("删除商品？")
            .setMessage("确认从购物车中删除所有选中商品？")
            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    List<String> idList = new ArrayList<String>();
                    for(CartInfo cart: cartList){
                        idList.add(cart.getCuid());
                    }
                    deleteCart(idList);
                    
                }
            })
            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isMask = true;
                }

            })
            .show();
        }else{
            Toast.makeText(this, "请选择要删除的商品！", Toast.LENGTH_LONG).show();
        }
    }
 
    private void deleteCart(List<String> idList){
    	
    	JSONArray ja = new JSONArray();
        for(String id:idList){
            ja.add(id);
        }
        
        String url = MainApp.getAppCtx()+"/CartAction/delCart.do";
        HttpReq req = new HttpReq(url);
        
        Map<String,String> params = new HashMap<String, String>();
        // All ids travel in one parameter as a JSON array string; for example, ids a and b become
        // ["a","b"].
        params.put("idList", ja.toJSONString());
        params.put("emm", OperationLogMgr.getModelPath(delModuleName));
        req.setParams(params);
        
        req.setShouldCache(false);
        req.setWhat(WHAT_CART_DELETE);
        // The reply is delivered to handler under WHAT_CART_DELETE.
        HttpUtils.get(this, req, handler);
    }

    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only request code 12 is handled. A missing intent or bundle, or a string that does not
    	// parse, leaves the view's station unchanged.
    	switch(requestCode){
    		//门店选择回调
    		case 12:
    			JSONObject station = null;
    			if(data!=null){
    				Bundle bundle = data.getExtras();
    				if(bundle!=null){
    					String stationStr = data.getExtras().getString("station");
    					try {
    						// A parse failure is caught and printed, so station stays null and the
    						// view is not updated.
    						station = JSONObject.parseObject(stationStr);
    					} catch (Exception e) {
    						e.printStackTrace();				
    					}
    					if (station != null) {
    						StationInfo stationInfo = new StationInfo(station);
    						view.setStation(stationInfo);
    					}
    				}
    			}
    	    	break;
    	}
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean allowBack = true;
    	// Only the first event of a held back key tries to close the popup. A true result from
    	// hideServiceItemWin means the press was used for closing it.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
            boolean isClose = view.hideServiceItemWin();
            if(isClose){
                allowBack = false;
            }
        }
        // A back press that closed no popup finishes the activity and is reported handled.
        if(allowBack && keyCode == KeyEvent.KEYCODE_BACK){
            this.finish();
        }
        // A back press that closed the popup returns false, and so does every other key; in
        // neither case is the event passed to super.
        return allowBack && keyCode == KeyEvent.KEYCODE_BACK;
    }
    
    public void onWindowFocusChanged( boolean hasFocus )
    {
        // Reloads on every gain of focus, which includes returning from other activities such as
        // the store picker.
        if(hasFocus){
            view.refreshData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
