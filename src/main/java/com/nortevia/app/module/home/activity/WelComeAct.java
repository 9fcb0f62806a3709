/*
 * Welcome tour: four full-screen pages in a ViewPager, each a coloured frame with a picture on
 * top, and a row of dots that tracks the current page. The start button is shown only on the last
 * page; tapping it marks the visit in MainApp and replaces this screen with the home screen. A
 * first press of Back is swallowed, so the tour can't be left that way.
 */
package com.nortevia.app.module.home.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.MainApp;

import java.util.ArrayList;

public class WelComeAct extends Activity implements ViewPager.OnPageChangeListener,View.OnClickListener{
	private ViewPager myViewPager;
	private MyPagerAdapter myPagerAdapter;
	private LinearLayout navigations;
	private View btn;
    private ImageView toSelete,toHome;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAct();
	}
	
	private void initAct(){
		setContentView(R.layout.home_welcome);
		myViewPager = (ViewPager) findViewById(R.id.home_welcome_viewpager);  
		
		btn=findViewById(R.id.home_welcome_btn);
		btn.setOnClickListener(this);
		
        LayoutInflater.from(this);
     
        ArrayList<View> views = new ArrayList<View>();  
        
        // ids and beigCols are matched by index and must have the same length: page i gets picture
        // ids[i] over colour beigCols[i].
        int[] ids={R.drawable.welcome_page1,R.drawable.welcome_page2,R.drawable.welcome_page3,R.drawable.welcome_page4};
        String[] beigCols={"#ec5f17","#6d6d6d","#3598dc","#3598dc"};
        
        for(int i=0;i<ids.length;i++){
        	int id=ids[i];
        	String color=beigCols[i];
        	
    		FrameLayout fl=new FrameLayout(this);
    		
    		View v=new View(this);
    		v.setBackgroundResource(id);
    	    
    	    FrameLayout.LayoutParams pm=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);  
    	    
    	    // parseColor throws IllegalArgumentException for a malformed colour string.
    	    fl.setBackgroundColor(Color.parseColor(color));
    	    fl.addView(v,pm);

    	    views.add(fl);  
        }
        
        // navigations must be found before the adapter is built, because the adapter's constructor
        // adds one dot per page into it.
        navigations = (LinearLayout)findViewById(R.id.navigation);
        
        myPagerAdapter = new MyPagerAdapter(views);  
        myViewPager.setAdapter(myPagerAdapter);  
        myViewPager.setOnPageChangeListener(this);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		String module="欢迎页";
		MainApp.logClientInfo(this,module,"destory",false,null);
	}
	
	/**
	 * Adapter over a fixed list of prebuilt views. instantiateItem adds the view at position to
	 * the pager and returns it as the key, which isViewFromObject compares by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter{  
		  
        private ArrayList<View> views = null; 
        
        public MyPagerAdapter(ArrayList<View> views){  
        	this.views = views;
        	addPointView(views.size());
        }
        
        @Override  
        public int getCount() {  
            return views.size();  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object){  
            return view == object;  
        }  
  
        /**
         * Removes the same view instance that was added earlier, so it can be added again when the
         * page comes back.
         */
        @Override  
        public void destroyItem(View container, int position, Object object) {  
            ((ViewPager) container).removeView(views.get(position));  
        }  
  
        @Override  
        public Object instantiateItem(View container, int position){  
            ((ViewPager) container).addView(views.get(position));  
            return views.get(position);  
        }  
    }
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Dot i is highlighted when i equals the selected page. The button is shown only when the
		// last page is selected (index childCount-1, so 3 with four pages).
		for (int i = 0; i < navigations.getChildCount(); i++) {      
        	
		      // 小圆点对应当前页的高亮（改变小圆点资源），其余小圆点变暗  
		      // 整个过程只需修改小圆点本身的资源就行  
        	if(i==position){
        		navigations.getChildAt(i).setBackgroundResource(R.drawable.common_advert_circle_chose);
        	}else{
        		navigations.getChildAt(i).setBackgroundResource(R.drawable.common_advert_circle_normal);
        	}
        	
    		if(position==navigations.getChildCount()-1){
    			btn.setVisibility(View.VISIBLE);
    		}else{
    			btn.setVisibility(View.GONE);
    		}
		}
	}
	
	private void addPointView(int lenght){
		// One dot per page, so dot indexes line up with the page positions that onPageSelected
		// uses.
		for (int i = 0; i < lenght; i++) {  
	        View v = new View(this);
	        
	        // Each dot is 15×15 pixels with 4/5 margins; the first dot starts highlighted.
	        v.setBackgroundResource(i == 0 ? R.drawable.common_advert_circle_chose : R.drawable.common_advert_circle_normal);
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(15, 15);  
	        lp.setMargins(4, 5, 4, 5);  
	        v.setLayoutParams(lp); 
	        
	        navigations.addView(v);
		}
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Only the first key-down of Back is consumed; repeats from a held key go to the default
		// handler.
		if (keyCoder == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return true;
		} else {
			return super.onKeyDown(keyCoder, event);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the start button is registered with this listener. MainApp.setVisited() runs before
		// switching to HomeAct.
		if(v==btn){
			MainApp.setVisited();
			ActivityHelper.replaceAct(this, HomeAct.class,null);
		}
	}
}
