/*
 * Shows stations fetched over HTTP in a pull-to-refresh list, under a location header bar and a
 * row of sort tabs. All querying goes through the shared searchParam, which holds the point, the
 * sort list and the paging window. doLoad turns searchParam into a URL, and the lazily built query
 * handler passes each accepted response to the adapter. Pull-down resets paging, pull-up advances
 * it, and a tab click rewrites the sort list and reloads; the location button runs updatePt and
 * then reselects the first tab.
 */
package com.nortevia.app.module.station.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nortevia.app.R;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OnLocationChangeListener;
import com.nortevia.app.module.shop.pojo.SearchParam;
import com.nortevia.app.module.station.adapter.StationListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StationView extends FrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Each request is tagged WHAT_INIT so that its response is rendered; WHAT_STOP only ends the
	 * pull animation.
	 */
	private static final int WHAT_INIT = 1;
	private static final int WHAT_STOP = 99;
	private static final String SEARCH_URL = MainApp.getSearchCtx()+"/core1/select";
	private static int DEFAULT_ROWS=10;//默认第一次查询结果数~~
	public static int DEFAULT_MORE_ROWS=5;//默认继续查询结果数~~
	/**
	 * 10 * 1000 = 10000, passed as the third argument of searchParam.setPt by both setPt and
	 * updatePt.
	 */
	private static int DEFAULT_DISTANCE=10*1000;

	private ICallback itemClickCallback;
	
	private MyPullToRefreshListView resultList;
	private StationListAdapter resultListAdapter;
	private FontAwesomeText viewTriggleBtn;
	
	private String qText;
	
	private RelativeLayout locationBar;
	private TextView curLocationView;
	private FontAwesomeText curLocationRefreshBtn;
	
	private LinearLayout topbarView;
	private List<LinearLayout> topbarItems;
	
	private Handler queryHandler;
	
	/**
	 * True while a location lookup started by updatePt is pending; until its callback clears it,
	 * further calls are ignored.
	 */
	private volatile boolean lock=false;
	
	/**
	 * -1 means no tab has been chosen yet, so the next doSortQuery treats any tab as newly
	 * selected.
	 */
	private int lastSortIdx=-1;
	
	/**
	 * The single query state shared by refresh, load-more and sorting; each of them mutates it in
	 * place.
	 */
	private SearchParam searchParam;
	private JSONObject resultJSON;
	
	public PopupWindow filterWin;
	
	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback=itemClickCallback;
	}
	
	@SuppressWarnings("deprecation")
	public StationView(Context context) {
		super(context);
		
		LayoutInflater.from(getContext()).inflate(R.layout.station, this, true);
		
		resultList=(MyPullToRefreshListView)findViewById(R.id.station_list);
		ListView list=resultList.getRefreshableView();
		
		// As a list header this bar takes position 0, and the header-wrapping adapter returns null
		// as its item, which onItemClick skips.
		locationBar=(RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.station_header, null);
		list.addHeaderView(locationBar);
		
		resultListAdapter=new StationListAdapter(getContext());
		resultList.setAdapter(resultListAdapter);
		resultList.setNoDateText("该区域暂无签约服务店");
		resultList.setErrorText("获取服务店失败，请稍后再试");
		resultList.setOnPull2RefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				doRefresh();				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadMore();			
			}
			
		});
		resultList.setOnItemClickListener(this);
		
		viewTriggleBtn=(FontAwesomeText)this.findViewById(R.id.list_viewtriggle);
		viewTriggleBtn.setOnClickListener(this);
		
		initTbar();
		
		curLocationView=(TextView)locationBar.findViewById(R.id.locationbar_text);
		curLocationRefreshBtn=(FontAwesomeText)locationBar.findViewById(R.id.locationbar_refresh);
		curLocationRefreshBtn.setOnClickListener(this);
		
		// Starts with an empty sort list, DEFAULT_ROWS rows and no point until setPt or updatePt
		// sets one.
		searchParam=getDefaultSearchParam();
	}
	
	//设定查询坐标
	public void setPt(LocationInfo    locationInfo){
		// Only the header text and the stored point change; the list is not reloaded until a later
		// query.
		curLocationView.setText(locationInfo.getAddress());
		searchParam.setPt(locationInfo.getLongitude(), locationInfo.getLatitude(), DEFAULT_DISTANCE);
	}
	
	//更新当前位置
	public void updatePt(final ICallback callback){
		// A call made while a lookup is pending is dropped and its callback never runs; otherwise
		// the callback runs after the result whether or not a location was found.
		if (!lock) {
			lock=true;
			resultList.setInitMsg();
			curLocationView.setText("正在定位…");
			MainApp.getCurLocationInfo(new OnLocationChangeListener(){

				@Override
				public void locationChanged(LocationInfo locationInfo) {
					lock=false;
					resultList.setCompleteMsg();
					if (locationInfo==null) {
						curLocationView.setText("无法获取当前位置信息");
					}
					else {
						curLocationView.setText("当前："+locationInfo.getAddress());					
						searchParam.setPt(locationInfo.getLongitude(), locationInfo.getLatitude(), DEFAULT_DISTANCE);
					}
					
					if(callback!=null)callback.onCallback((Object[]) null);
						
				}
				
			});
		}
	}

	public void setLocationText(String    text){
		curLocationView.setText(text);
	}
	
	private SearchParam getDefaultSearchParam() {
		SearchParam searchParam=new SearchParam();
		searchParam.setSortList(getDefaultSortList());
		searchParam.setRows(DEFAULT_ROWS);
		return searchParam;
	}

	public void setqText(String qText) {
		this.qText = qText;
	}
	private List<String> getDefaultSortList() {
		List<String> sortList=new ArrayList<String>();
		return sortList;
	}
	
	@SuppressWarnings("deprecation")
	private void initTbar() {

		// Each direct child of the top bar must be a LinearLayout; its position becomes the sort
		// index, and the "topbar" tag lets onClick route its clicks.
		topbarView=(LinearLayout)this.findViewById(R.id.station_list_topbar);
		
		topbarItems=new ArrayList<LinearLayout>();
		for(int i=0;i<topbarView.getChildCount();i++) {
			LinearLayout btnView=(LinearLayout)topbarView.getChildAt(i);
			topbarItems.add(btnView);
			btnView.setTag("topbar"); 
			btnView.setClickable(true);
			btnView.setOnClickListener(this);
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// A click on the header row yields null here and is ignored.
		JSONObject data=(JSONObject)parent.getAdapter().getItem(position);		
		if(data!=null&&itemClickCallback!=null)itemClickCallback.onCallback(this,data);
		
	}
	
	private Handler getQueryHandler() {
		// The no-argument Handler binds to the Looper of the thread that creates it, so the first
		// call should come from the UI thread.
		if(queryHandler==null) {
			queryHandler=new Handler(){
	
				public void handleMessage(Message msg) {
					switch(msg.what) {
					case WHAT_INIT:
						
						String rp=msg.getData().getString("response");
						JSONObject jo=JSONObject.parseObject(rp);
						// A response with a success key is not shown and the previous rows stay,
						// but the pull animation is still ended.
						if(!jo.containsKey("success")) {
							resultJSON=jo;
							resultListAdapter.setDatas(jo);
						}
						
						resultList.onRefreshComplete();
						
						break;
					case WHAT_STOP:
						resultList.onRefreshComplete();
						break;
					default:
						break;
					}
				}
				
			};
		}
		return queryHandler;
	}

	private void doQuery(SearchParam searchParam) {
		doQuery(searchParam,true);
	}
	
	private void doQuery(SearchParam searchParam,boolean shouldCache) {
		if (searchParam!=null) this.searchParam=searchParam;

		doLoad(shouldCache);
	}
	
	private void doRefresh() {
		if (searchParam!=null) {
			searchParam.setStart(0);
			searchParam.setRows(DEFAULT_ROWS);
		}
		
		doLoad(false);
	}
	
	private void loadMore() {
		if (searchParam!=null) {
			SearchParam param=searchParam;
			// Advances past the rows requested last: after a first load (start 0, rows 10) this
			// asks for start 10, rows 5, then start 15, rows 5; if start passes the adapter's row
			// count, for example 15 with 12 rows loaded, no request is sent.
			param.setStart(param.getStart()+param.getRows());
			param.setRows(DEFAULT_MORE_ROWS);
			if(param.getStart()>resultListAdapter.getCount()) {
				getQueryHandler().sendEmptyMessage(WHAT_STOP);
			} else {
				doLoad(false);
			}
		}
		
	}
	
	private void doLoad(boolean shouldCache) {
		if(searchParam!=null) {
			String q="";
			if(StringUtils.isNotBlank(qText)) {
				q+=qText;
			} else {
				q+="*:*";
			}
			searchParam.setQ(q);
			String url=SEARCH_URL+"?"+searchParam.encodeUrlParams();
			HttpReq req=new HttpReq(url);
			req.setWhat(WHAT_INIT);
			req.setShowMask(false);
			req.setShouldCache(shouldCache);
			
			HttpUtils.get(getContext(),req,getQueryHandler());
		} else {
			Toast.makeText(getContext(), "请先输入检索条件！", 0).show();
			resultList.onRefreshComplete();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v==viewTriggleBtn) {
			if(resultListAdapter.triggleViewType()==2) {
				viewTriggleBtn.setIcon("fa-th-list");
			} else {
				viewTriggleBtn.setIcon("fa-picture-o");
			}
		} else if("topbar".equals(v.getTag())) {
			doSortQuery(topbarItems.indexOf(v));
		} else if(v==curLocationRefreshBtn) {
			updatePt(new ICallback(){

				@Override
				public void onCallback(Object...objects) {
					// Clearing the last sort index makes doSortQuery(0) reload the list for the
					// new point.
					lastSortIdx=-1;
					doSortQuery(0);
				}
				
			});
		}
		
	}

	/**
	 * Highlights tab idx and hides every other tab's icon. Tabs 0 (empty sort list) and 2
	 * ("address desc") reload only when newly selected. Tab 1 reloads on every click, sorting
	 * ascending on cuid first and then flipping, so three clicks give asc, desc, asc. An index
	 * outside the tabs highlights none and loads nothing.
	 */
	public void doSortQuery(int idx) {
		//切换排序，高亮选中项
		for(int i=0;i<topbarItems.size();i++) {
			LinearLayout item=topbarItems.get(i);
			ImageView icon=(ImageView)item.getChildAt(0);
			if(idx==i) {
				boolean needLoad=false;

				item.setBackgroundColor(getResources().
						getColor(R.color.theme_main));
				icon.setVisibility(VISIBLE);

				List<String> sortList=getDefaultSortList();
				
				if(idx==0) {
					if(lastSortIdx!=idx) {
						needLoad=true;
					}
				} else if(idx==1) {//再次点击时切换升降序
					String sortParam="cuid";
					if(lastSortIdx!=idx) {
						icon.setImageResource(R.drawable.ico_arrow_down_small); 
						icon.setTag("asc");
						sortParam+=" asc";
					} else {
						// The icon's tag remembers the direction last sent for tab 1.
						String sort = (String)icon.getTag();
						if("desc".equals(sort)) {
							icon.setImageResource(R.drawable.ico_arrow_down_small); 
							icon.setTag("asc");	
							sortParam+=" asc";	
						} else {
							icon.setImageResource(R.drawable.ico_arrow_up_small);  
							icon.setTag("desc");
							sortParam+=" desc";							
						}
					}
					sortList.add(0,sortParam);
					needLoad=true;
				}else if(idx==2) {
					if(lastSortIdx!=idx) {
						needLoad=true;
						sortList.add(0,"address desc");
					}
				}
				
				if(needLoad) {
					// Replaces the whole sort list and restarts paging at start 0 with
					// DEFAULT_ROWS rows.
					searchParam.setSortList(sortList);
					searchParam.setStart(0);
					searchParam.setRows(DEFAULT_ROWS);
					doQuery(searchParam);
				}
			} else {
				item.setBackgroundColor(getResources().
						getColor(android.R.color.transparent));
				icon.setVisibility(INVISIBLE);
			}
		}
		
		// Recorded even when nothing was loaded, so that clicking tab 0 or 2 again does nothing.
		lastSortIdx=idx;
	}
	
}
