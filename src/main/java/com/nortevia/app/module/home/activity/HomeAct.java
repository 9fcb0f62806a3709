/*
 * Main screen with a bottom bar of NavImageView tabs, where tab 0 to 4 map to HomeFrag, ShopFrag,
 * StationFrag, MineCartFrag and MineHomeFrag. setNavStyle restyles the old and new tab and then
 * calls setFragement. setFragement hides every cached fragment, creates the target under tag
 * "home_tab_<index>" or shows the cached one, and commits. curIndex and fragmentMap are the shared
 * state read by back handling, activity results and focus forwarding. onCreate also starts an
 * uninstall listener with the device IMEI, and onDestroy cancels pending requests except log
 * uploads.
 */
package com.nortevia.app.module.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.DeviceInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.fragement.BaseFragment;
import com.nortevia.app.module.home.fragment.HomeFrag;
import com.nortevia.app.module.home.view.NavImageView;
import com.nortevia.app.module.mine.fragment.MineCartFrag;
import com.nortevia.app.module.mine.fragment.MineHomeFrag;
import com.nortevia.app.module.shop.activity.PackageAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpGoodsAct;
import com.nortevia.app.module.shop.fragment.ShopFrag;
import com.nortevia.app.module.station.fragment.StationFrag;
import com.nortevia.app.util.ListenUninstallProcess;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeAct extends FragmentActivity implements View.OnClickListener {
	
	private DeviceInfo info;
	
	/**
	 * Request code for a search screen; its result is ignored.
	 */
	public final static int CODE_SEARCH 		= 1;
	
	/**
	 * Request code whose result refreshes HomeFrag, but only when the home tab is current.
	 */
	public final static int CODE_ADDCAR 		= 2;
	
	/**
	 * Request code whose result carries a "station" JSON string for the cart tab.
	 */
	public final static int CODE_CART_CHANGE_STATION	= 12;
	
	/**
	 * Request code whose RESULT_OK sends a focus-gained call to the cart fragment.
	 */
	public final static int CODE_CART_LOGIN	= 22;
	/**
	 * Tab to open first, taken from the "index" extra. It stays 0 when there are no extras.
	 */
	private int startIndex = 0;

	FragmentManager fragmentManager;
	 
	/**
	 * Created fragments keyed by tab index. Filled lazily by setFragement, or by restoreFragments
	 * after recreation.
	 */
	private Map<Integer,Fragment> fragmentMap = new HashMap<Integer,Fragment>();
	
	private View myContentView;
	
	private LinearLayout navView;
	private List<NavImageView> navList;
	/**
	 * Active tab index. It starts at 0, so the first setNavStyle call treats tab 0 as the old tab.
	 */
	private int curIndex;
	/**
	 * Time of the last back press that showed the exit toast on tab 0.
	 */
	private Date lastPressBackTime;
	
	private MineHomeFrag mineHomeFrag;
	private MineCartFrag mineCartFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			// getInt yields 0 when the key is absent.
			startIndex = bundle.getInt("index");
		}
		
		setTitle(this.getResources().getString(R.string.app_name));
		
		//构建内容
		myContentView = LayoutInflater.from(this).inflate(R.layout.home, null);
		setContentView(myContentView);
		
		//获取FragmentManager
		fragmentManager = getSupportFragmentManager();
		
		//注册底部的NAV
		navView = (LinearLayout)myContentView.findViewById(R.id.home_bottombar_nav);		
		// Must run before restoreFragments and setNavStyle, because both read navList.
		onNavViewCreate(navView);
		if(savedInstanceState != null){
			// After recreation the fragment manager already holds the tagged fragments. Putting
			// them back into the map keeps setFragement from adding them a second time.
			restoreFragments();
		}
		// For example, startIndex 2 clears tab 0's style, marks tab 2 active and shows
		// StationFrag.
		setNavStyle(curIndex,startIndex);
		
		info = MainApp.getDeviceInfo();
		String imei = info.getImei();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("imei", imei);
		// With this single entry the result is "imei=" followed by the IMEI.
		String params = resolveMap(map);
		
		//监听卸载进程
		ListenUninstallProcess listen = new ListenUninstallProcess(this);
		listen.startProcessHttpRequest(MainApp.getAppCtx()+"/SysAction/uninstallNotify.do", params, 2);
	}
	
	/**
	 * 注册Nav栏，用于侦听点击事件
	 * @param parent
	 */
	private void onNavViewCreate(LinearLayout parent){
		// Reads the navView field; onCreate passes that same view as parent. Every child must be a
		// NavImageView for the cast.
		int navCount = navView.getChildCount();
		if(navList == null){
			navList = new ArrayList<NavImageView>();
		}else{
			navList.clear();
		}
		
		for(int i = 0 ; i < navCount ; i++){
			NavImageView v = (NavImageView)navView.getChildAt(i);
			v.setClickable(true);
			v.setOnClickListener(this);
			navList.add(v);
		}
	}
	
	/**
	 * Nav栏点击的click事件绑定
	 */
	@Override
	public void onClick(View v) {
		if(v instanceof NavImageView){
			// indexOf gives the tab's position in child order. Clicking the active tab runs
			// setFragement again and re-shows the same fragment.
			setNavStyle(curIndex,navList.indexOf(v));
		}
	}

	/**
	 * 设置Nav样式，并且把Fragement设置好
	 * @param idx
	 */
	private void setNavStyle(int oldIdx,int idx) {
		// When both indices are equal, the tab is only marked active again, never cleared.
		if(oldIdx != idx){
			NavImageView oldV = navList.get(oldIdx);
			if(oldV != null){
				oldV.setActiveStyle(false);
			}
		}
		
		NavImageView v = navList.get(idx);
		if(v != null){
			v.setActiveStyle(true);
		}
		setFragement(idx);
	}
	

	/**
	 * setFragement by index
	 * @param i Nav的index
	 */
	private void setFragement(int i,Object... objects) {
		
		if(i != curIndex){
			if(curIndex == 0){
			}else if(curIndex == 1){
			}else if(curIndex == 2){
			}else if(curIndex == 3){
			}else if(curIndex == 4){
			}
		}
		
		FragmentTransaction tt = fragmentManager.beginTransaction();
		// Every cached fragment is hidden and told it lost focus, so only the one shown or added
		// below stays visible.
		hideFragments(tt);//FragementTransation隐藏全部的fragement，并且调用其生命周期
		
		// Updated before the lookup so that back handling, results and focus forwarding all see
		// the new tab.
		curIndex = i;
		OperationLogMgr.setUiEntrance(curIndex);
		
		if(curIndex == 0){
		}else if(curIndex == 1){
		}else if(curIndex == 2){
		}else if(curIndex == 3){
		}else if(curIndex == 4){
		}
		
		Fragment frag = fragmentMap.get(i);
		if(frag == null){
			switch (i) {
				case 0://首页
					frag = new HomeFrag();
					break;
				case 1://在线商城
					frag = new ShopFrag();
					break;
				case 2://服务站
					frag = new StationFrag();
					break;
				case 3://购物车
					mineCartFrag = new MineCartFrag();
					frag = mineCartFrag;
					break;
				case 4://我的
					mineHomeFrag = new MineHomeFrag();
					frag = mineHomeFrag;
					break;
			}
			
			fragmentMap.put(i, frag);
			// This tag is the key restoreFragments looks up after recreation.
			tt.add(R.id.common_fragment_context, frag, "home_tab_" + i);
		}else{
			tt.show(frag);
		}

		// The target fragment is told it has focus after hideFragments told it that it lost focus.
		// A new fragment gets this call before the commit.
		if(frag instanceof BaseFragment){
			((BaseFragment)frag).onWindowFocusChanged(true);
		}
		tt.commit();

	}
	
	/*Fragment Operation*/
	private void restoreFragments() {
		// Looks up tags home_tab_0 up to one less than the tab count.
		for (int i = 0; i < navList.size(); i++) {
			Fragment frag = fragmentManager.findFragmentByTag("home_tab_" + i);
			if (frag != null) {
				fragmentMap.put(i, frag);
				// The cart and mine fields are restored too, because back handling, results and
				// onResume use them.
				if (frag instanceof MineCartFrag) {
					mineCartFrag = (MineCartFrag) frag;
				} else if (frag instanceof MineHomeFrag) {
					mineHomeFrag = (MineHomeFrag) frag;
				}
			}
		}
	}
	
	private void hideFragments(FragmentTransaction transaction) {
		//hide all fragement
		for (Fragment frag : fragmentMap.values()) {
			 transaction.hide(frag);
			 if(frag instanceof BaseFragment){
				((BaseFragment)frag).onWindowFocusChanged(false);
			 }
		}
	}
	
	/**
	 * 再按一次退出系统
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Also the return value: true reports the key as handled and, for back, finishes the
		// activity.
		boolean allowBack = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			Fragment curFragment = fragmentMap.get(curIndex);
			
			if(curFragment != null && curFragment instanceof MineCartFrag){
				// If the cart tab closes its service item window, this back press is used up
				// there.
				boolean isClose = ((MineCartFrag)curFragment).hideServiceItemWin();
				if(isClose){
					allowBack = false;
				}
			}
			
			if(allowBack){
				final int timeout = 2000;
				final String msg = "再按一次退出键退出系统";
				// On any other tab, back returns to tab 0 instead of exiting.
				if(curIndex != 0){
					setNavStyle(curIndex, 0);
					allowBack = false;
				}else{
					//首页的情况
					Date now = new Date();
					if(lastPressBackTime == null){
						lastPressBackTime = now;
						Toast.makeText(this, msg, timeout).show();
						allowBack = false;
					}else{
						// For example, presses at 0 ms and 1500 ms exit on the second, because the
						// gap is within 2000. A second press at 2500 ms shows the toast again and
						// restarts the timer.
						if(now.getTime() - lastPressBackTime.getTime() > timeout){
							lastPressBackTime = now;
							Toast.makeText(this, msg, timeout).show();
							allowBack = false;
						} 
					}
				}				
			}
		}
        
		// Keys other than back leave allowBack true, so they are reported as handled without
		// finishing.
		if(allowBack && keyCode == KeyEvent.KEYCODE_BACK )
		{
			finish();
		}
		
		return allowBack; 
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case CODE_SEARCH:
				break;
			case CODE_ADDCAR:
				Fragment curFragment = fragmentMap.get(curIndex);
				if(curFragment != null && curFragment instanceof HomeFrag){
					HomeFrag frag = (HomeFrag)curFragment;
					frag.refreshData();
				}
			break;
			case CODE_CART_CHANGE_STATION:
				JSONObject station = null;
				if(data != null)
				{
					Bundle bundle = data.getExtras();
					if(bundle != null)
					{
						// A parse failure leaves station null; it is only printed.
						String stationStr = data.getExtras().getString("station");
						
						try{
							station = JSONObject.parseObject(stationStr);
						}catch(Exception e){
							e.printStackTrace();
						}
						
						if(station != null){
							curFragment = fragmentMap.get(curIndex);
							// The station is applied only if the cart tab is still the current
							// one.
							if(curFragment != null && curFragment instanceof MineCartFrag){
								MineCartFrag frag = (MineCartFrag)curFragment;
								
								frag.setStation(station);
							}
						}
					}
				}
			break;
			case CODE_CART_LOGIN:
				if(resultCode == Activity.RESULT_OK){
					// Uses the mineCartFrag field, so this works even when the cart is not the
					// current tab.
					if(mineCartFrag != null && mineCartFrag instanceof BaseFragment){
						((BaseFragment)mineCartFrag).onWindowFocusChanged(true);
					}
				}
			break;
			case 1111:
				// For this and the two cases below, the screen opens only when the result code
				// equals the request code.
				if(resultCode == 1111){
					ActivityHelper.toAct(this, ShopSelfHelpAct.class, null);
				}
			break;
			case 2222:
				if(resultCode == 2222){
					Bundle bundle = new Bundle();
					bundle.putInt("pkg", 1);
					ActivityHelper.toAct(this, ShopSelfHelpGoodsAct.class, bundle);
				}
			break;
			case 3333:
				if(resultCode == 3333){
					ActivityHelper.toAct(this, PackageAct.class, null);
				}
			break;
			// These results are forwarded only once MineHomeFrag has been created or restored.
			case 111: case 222: case 333:
				if(mineHomeFrag != null){
					mineHomeFrag.activityResult(requestCode, resultCode, data);
				}
			break;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Window focus is forwarded only to the current tab's fragment.
		Fragment curFragment = fragmentMap.get(curIndex);
		
		if(curFragment != null && curFragment instanceof BaseFragment){
			((BaseFragment)curFragment).onWindowFocusChanged(hasFocus);
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();	
		
		if(curIndex == 0){
		}else if(curIndex == 1){
		}else if(curIndex == 2){
		}else if(curIndex == 3){
		}else if(curIndex == 4){
			// Runs when tab 4 is current, and asks MineHomeFrag to show its hint with a callback
			// that does nothing.
			mineHomeFrag.showHint(new ICallback() {
				
				@Override
				public void onCallback(Object... arg0) {
					
				}
			});
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(curIndex == 0){
		}else if(curIndex == 1){
		}else if(curIndex == 2){
		}else if(curIndex == 3){
		}else if(curIndex == 4){
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(curIndex == 0){
		}else if(curIndex == 1){
		}else if(curIndex == 2){
		}else if(curIndex == 3){
		}else if(curIndex == 4){
		}
		
		//cancel Request
		HttpUtils.getInstance(this);
		// The filter returns true for the requests to cancel. Those are requests whose URL is null
		// or does not contain "SysAction/log.do", so log uploads keep running.
		HttpUtils.cancelReq(this, new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
            	//日志上报请求不取消
                if (request.getUrl() == null
                        || request.getUrl().indexOf("SysAction/log.do") <= -1) {
                    return true;
                }
                return false;
            }
        });
	}
	
	/**
     * 把参数拼成 key=value&key=value 的形式，map为空时返回null
     */
    private String resolveMap(Map<String, String> map) {
        // A null or empty map gives null params.
        if (map == null || map.isEmpty()) {
            return null;
        }
        StringBuffer bf = new StringBuffer();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            bf.append(key);
            bf.append("=");
            bf.append(value);
            bf.append("&");
        }
        String params = new String(bf);
        // Removes the trailing "&". For example, {imei=123} builds "imei=123&" and returns
        // "imei=123". With several keys, the order follows the map's iteration order.
        return params.substring(0, params.length() - 1);

    }
}
