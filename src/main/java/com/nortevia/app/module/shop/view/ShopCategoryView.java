/*
 * A two-level category browser. A left list of top-level categories sits beside a right panel that
 * holds their children. The panel slides over the left list by changing its leftMargin. The
 * constructor requests the category tree from the server. The handler fills the left list and
 * preloads the first category's children. An arrow image is kept level with the selected left row.
 * Taps in the right list report a Category, or a list of them, through a callback, and a rightward
 * swipe on it drags the panel closed.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.adapter.CategoryLv1Adapter;
import com.nortevia.app.module.shop.adapter.CategoryLv2Adapter;
import com.nortevia.app.module.shop.pojo.Category;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新分品类别视图
 */
public class ShopCategoryView extends LinearLayout implements View.OnTouchListener,
		AbsListView.OnScrollListener,AdapterView.OnItemLongClickListener{
	
	private ListView categoryLv1View,categoryLv2View;
	private LinearLayout rightView;
	/**
	 * Set only by showLv2View and cleared only by hideLv2View. Tap toggling and the back-style
	 * close both read it.
	 */
	private boolean isShowLv2 = false;
	
	/**
	 * Measured in dp, not pixels. It is the width of left-list strip that stays visible while the
	 * panel is open.
	 */
	private int leftWidth = 70;
	private CategoryLv1Adapter categoryLv1Adapter;
	private CategoryLv2Adapter categoryLv2Adapter;
	/**
	 * The panel's own LayoutParams object, changed in place and then reapplied. The cast assumes
	 * rightView sits in a LinearLayout.
	 */
	private LayoutParams lv2Layout = null;
	private int screenWidth = 0;
	private ImageView angleView;
	/**
	 * The left row the arrow points at. When it is null, refreshAngleY uses an 80 px row at the
	 * top.
	 */
	private View lastSelView;
	
	private ICallback onCategoryClickListener;
	private String catName;
	
	private static final int WHAT_INIT = 1;
	private final String modelName = "ShopCategoryView";
	
	/**
	 * The Handler is created without a Looper argument, so messages run on the thread that built
	 * the view. Messages carry the raw server reply under "response".
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_INIT:
				if(jo.getBooleanValue("success")){
					JSONArray ja = jo.getJSONArray("result");
					try {
						// The result array is serialized again and parsed into Category objects.
						// Any parse or display failure is caught and shown as a short toast, not
						// thrown.
						List<Category> categoryList = JSONArray.parseArray(ja.toJSONString(),Category.class);
						setDatas(categoryList);
					} catch (Exception e) {
						Toast.makeText(getContext(), "数据处理异常！", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		};
	};

	public ShopCategoryView(Context context) {
		super(context);
		initView();
	}
	
	public ShopCategoryView(Context context,AttributeSet attrs){
		super(context,attrs);
		initView();
	}
	
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.shop_category_view, this,true);
		setOrientation(HORIZONTAL);
		// Index 0 of the returned size is taken as the width in pixels. It is used for every panel
		// offset.
		screenWidth = DisplayUtils.getSizePx(getContext())[0];
		rightView = (LinearLayout) findViewById(R.id.shop_category_right);
		angleView = (ImageView) findViewById(R.id.shop_category_angle);
		categoryLv1View = (ListView) findViewById(R.id.shop_category_lv1);
		categoryLv1Adapter = new CategoryLv1Adapter(getContext());
		categoryLv1View.setOnItemLongClickListener(this);
		categoryLv1View.setAdapter(categoryLv1Adapter);
		categoryLv1View.setOnItemClickListener(onCategoryLv1ClickListener);
		categoryLv1View.setOnScrollListener(this);
		
		categoryLv2View = (ListView) findViewById(R.id.shop_category_lv2);
		categoryLv2Adapter = new CategoryLv2Adapter(getContext());
		categoryLv2View.setAdapter(categoryLv2Adapter);
		categoryLv2View.setOnTouchListener(this);
		categoryLv2View.setOnItemLongClickListener(this);
		lv2Layout = (LinearLayout.LayoutParams)rightView.getLayoutParams();
		categoryLv2View.setOnItemClickListener(onCategoryLv2ClickListener);
		// The request goes out during construction, so the view starts loading as soon as it is
		// inflated.
		refreshData();
	}
	
	public void refreshData() {
		Map<String,String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath(modelName));
		String url = MainApp.getAppCtx() + "/GoodsAction/category.do";
		HttpReq req = new HttpReq(url);
		req.setWhat(WHAT_INIT);
		req.setShowMask(true);
		req.setParams(params);
		HttpUtils.get(getContext(), req, handler);
	}
	
	/**
	 * The first category's children are loaded straight away. Its row can be null if it is scrolled
	 * out of sight or not laid out yet; refreshAngleY then falls back to an 80 px row at the top.
	 */
	private void setDatas(List<Category> categoryList){
		categoryLv1Adapter.setDatas(categoryList);
		if(categoryList != null && categoryList.size() > 0){
			setSubDatas(categoryList.get(0).getChildren());
			// The child index of adapter position 0 is 0 minus the first visible position. With
			// position 0 visible the index is 0. With the list scrolled to position 3 the index is
			// -3, which gives null.
			lastSelView = categoryLv1View.getChildAt(-categoryLv1View.getFirstVisiblePosition());
			refreshAngleY();
		}
	}
	
	private void setSubDatas(List<Category> categoryList){
		categoryLv2Adapter.setDatas(categoryList);
	}
	
	private void refreshAngleY(){
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) angleView.getLayoutParams();
		int h;
		int t = 0;
		if(lastSelView != null){
			h = lastSelView.getHeight();
			t = lastSelView.getTop();
		}else{
			h = 80;
		}
		// This centres the arrow on the row. For a row 120 px high at top 240 with a 40 px arrow:
		// (120-40)/2+240 = 280.
		layout.topMargin = (h - angleView.getHeight())/2 + t;
		angleView.setLayoutParams(layout);
	}
	
	private void setRightX(float x){
		// Example at density 3 on a 1080 px screen: l = 210 and y = -870. Dragging 100 px gives a
		// margin of -770. The margin is updated only while x is positive, so the panel never moves
		// left of the open position.
		int l = DisplayUtils.dip2px(getContext(), leftWidth);
		int y = l - screenWidth;
		int dx = (int) (y + x);
		if(y < dx){
			lv2Layout.leftMargin = dx;
			rightView.setLayoutParams(lv2Layout);
		}
	}
	
	/**
	 * A negative margin pulls the panel left by screenWidth minus the strip width. A margin of 0,
	 * set by hideLv2View, is the closed position.
	 */
	private void showLv2View(){
		int l = DisplayUtils.dip2px(getContext(), leftWidth);
		int offsetLeft = l - screenWidth;
		lv2Layout.leftMargin = offsetLeft;
		rightView.setLayoutParams(lv2Layout);
		isShowLv2 = true;
		refreshAngleY();
	}
	
	public void setOnCategoryClickListener(ICallback onCategoryClickListener) {
		this.onCategoryClickListener = onCategoryClickListener;
	}
	
	/**
	 * Returns whether a close actually happened, so a caller can tell if there was anything to
	 * dismiss.
	 */
	public boolean hideLv2View(){
		if(isShowLv2){
			lv2Layout.leftMargin = 0;
			rightView.setLayoutParams(lv2Layout);
			isShowLv2 = false;
			categoryLv1View.clearFocus();
			return true;
		}else{
			return false;
		}
	}
	
	/***************************** Event *****************************/
	private float fromX = 0,fromY = 0;
	
	private AdapterView.OnItemClickListener onCategoryLv1ClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping the selected row again while the panel is open closes it and clears the
			// selection. Any other tap selects the row, loads its children and opens the panel.
			if(lastSelView == view && isShowLv2){
				hideLv2View();
				lastSelView = null;
			}else{
				lastSelView = view;
				Category data = (Category) parent.getAdapter().getItem(position);
				catName = data.getCatName();
				setSubDatas(data.getChildren());	
				refreshAngleY();
				showLv2View();
			}
		}
	};
	
	private AdapterView.OnItemClickListener onCategoryLv2ClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Category data = (Category) parent.getAdapter().getItem(position);
			if(onCategoryClickListener != null){
				// -999 marks the "all" entry. The loop starts at index 1, so it assumes that entry
				// is first. With 4 rows it reports rows 1 to 3. If "all" is the only row, no
				// callback fires.
				if(data.getCatId() == -999){//点击的是全部
					List<Category> catList = new ArrayList<Category>();
					int count = parent.getAdapter().getCount();
					for (int i = 1; i < count; i++) {
						Category cat = (Category) parent.getAdapter().getItem(i);
						catList.add(cat);
					}
					if(catList.size() > 0){
						onCategoryClickListener.onCallback(catList);
					}
				}else{
					onCategoryClickListener.onCallback(data);
					// catName is updated after the callback, so a listener calling getCatName
					// during the callback sees the earlier name.
					catName = data.getCatName();
				}
			}
		}
	};
	
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		float lastX = ev.getRawX();
		float lastY = ev.getRawY();
		float dx = lastX - fromX;
		float dy = lastY - fromY;
		if(v == categoryLv2View || v == categoryLv1View){
			switch(ev.getAction()){
				case MotionEvent.ACTION_DOWN:
					fromX = lastX;
					fromY = lastY;
					break;
					
				case MotionEvent.ACTION_UP:
					if(dx > 200){
						hideLv2View();
					}else{
						showLv2View();
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					if(dx > 50){
						setRightX(dx - 50);
					}
					break;
					
				default:
					break;
			}
		}
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		refreshAngleY();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		refreshAngleY();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		return true;
	}

	public String getCatName() {
		return catName;
	}
	
}
