/*
 * Draws the home screen body: a round six-sector menu sized from the screen width, a car picture
 * with its name, a city label and an advert wall. Touches on the menu are turned into an angle
 * around its centre, which picks the sector whose highlight image is shown. The click that follows
 * the touch opens the page for the sector that the touch stored. A fling starts a worker thread
 * that keeps moving the highlight round the circle while slowing down, until a new touch or zero
 * speed stops it. Car and city come from MainApp and are redrawn by refreshData, which init also
 * calls once.
 */
package com.nortevia.app.module.home.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.activity.ActivityHelper;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.LocationInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OnLocationChangeListener;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.app.module.common.view.AdvertWall;
import com.nortevia.app.module.common.view.LocationView;
import com.nortevia.app.module.common.widget.win.MyPopupTitleWin;
import com.nortevia.app.module.home.listener.OnLocationSelectedListener;
import com.nortevia.app.module.mine.activity.MineCarAct;
import com.nortevia.app.module.shop.activity.PackageAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpGoodsAct;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.DisplayUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

/**
 * 首页主体
 */
public class HomeTwoView extends AbstractHomeBodyView implements View.OnTouchListener, View.OnLongClickListener,
View.OnClickListener {

    private View cityView;
    private TextView city;
    private TextView carName1;
    private TextView carName2;
    private View carName;
    private View carNameL;
    private NetworkImageView car;
    private FrameLayout menu;
    private ImageView menuImgCar;
    private ImageView menuImg1;
    private ImageView menuImg2;
    private ImageView menuImg3;
    private ImageView menuImg4;
    private ImageView menuImg5;
    private ImageView menuImg6;
    private ImageView[] menuImgList;
    private int menuWidth;
    private AdvertWall wall;
    /**
     * True when the last menu touch fell inside the circle; onClick only acts on menu clicks while
     * it holds.
     */
    private boolean isClick;
    /**
     * Menu centre in the menu's own coordinates, set in init and zero until then.
     */
    private float centerX = 0.0F;
    private float centerY = 0.0F;
    /**
     * Sector 1 to 6 under the last touch inside the circle, 0 when that touch lay exactly on a
     * sector border, -1 before any such touch. It is read by onClick and by each new
     * InvalidateThread.
     */
    private int curItem = -1;
    private boolean wallLoad;
    private MyPopupTitleWin locationWin;
    private GestureDetector gestureDetector;
    private Context context;
	private AnimationSet animationSet;
    double velocity = 0.0;
    /**
     * Loop condition shared with InvalidateThread: onFling sets it true before starting a thread,
     * and any new touch down clears it, so the running thread ends the next time it checks, which
     * can be after one more sleep and step.
     */
    boolean keepFling = true;

    public HomeTwoView(Context context) {
        super(context);
        init(context);
    }

    public HomeTwoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Sizes the round menu and the car image from the screen width, builds the press animation
     * used by hasCar(), then loads the advert and the city and car data. Example for a screen 1080
     * px wide: menuWidth 918, menuMargin 137, centerX and centerY 459.
     */
    public void init(final Context context) {
        wallLoad = false;
        this.context = context;
        gestureDetector = new GestureDetector(getContext(), new MyGestureDetector());

        // The layout is inflated into this view, so the findViewById calls below search its
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.home_body_two, this, true);
        cityView = findViewById(R.id.home_body_city_layout);
        cityView.setOnClickListener(this);
        city = (TextView) findViewById(R.id.home_body_city);
        menu = (FrameLayout) findViewById(R.id.home_body_menu_layout);
        menuImg1 = (ImageView) findViewById(R.id.home_body_menu_1);
        menuImg2 = (ImageView) findViewById(R.id.home_body_menu_2);
        menuImg3 = (ImageView) findViewById(R.id.home_body_menu_3);
        menuImg4 = (ImageView) findViewById(R.id.home_body_menu_4);
        menuImg5 = (ImageView) findViewById(R.id.home_body_menu_5);
        menuImg6 = (ImageView) findViewById(R.id.home_body_menu_6);
        menuImgCar = (ImageView) findViewById(R.id.home_body_menu_car);
        // Slot i holds the highlight for sector i + 1.
        menuImgList = new ImageView[] { menuImg1, menuImg2, menuImg3, menuImg4, menuImg5, menuImg6 };

        // The menu has both a touch listener and a click listener: onTouch records the sector,
        // then the click acts on it.
        menu.setOnClickListener(this);
        menu.setOnTouchListener(this);

        // The first element returned is used as the screen width in pixels.
        int screenWidth = (DisplayUtils.getSizePx(context))[0];
        menuWidth = (screenWidth * 85) / 100;
        int menuMargin = ((screenWidth - menuWidth) * 85) / 100;

        // The bottom margin and the square size are set on the same params before setLayoutParams
        // applies them.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menu.getLayoutParams();
        lp.setMargins(0, 0, 0, menuMargin);
        lp.width = menuWidth;
        lp.height = menuWidth;
        menu.setLayoutParams(lp);
        // The menu's touches come in its own coordinates, so the centre is the middle of the
        // square. menuWidth / 2 is integer division: on an odd width the half pixel is dropped.
        this.centerX = menuWidth / 2;
        this.centerY = menuWidth / 2;

        car = (NetworkImageView) findViewById(R.id.home_body_car_img);
        car.setOnClickListener(this);
        car.setOnTouchListener(this);
        car.setOnLongClickListener(this);

        // The car picture is a third of the screen wide with a 4:3 shape: 360 by 270 on a 1080 px
        // screen.
        int carWidth = screenWidth / 3;
        int carHeight = (3 * carWidth) / 4;
        car.getLayoutParams().width = carWidth;
        car.getLayoutParams().height = carHeight;

        carName1 = (TextView) findViewById(R.id.home_body_car_name1);
        carName2 = (TextView) findViewById(R.id.home_body_car_name2);
        carName = findViewById(R.id.home_body_car_name_layout);
        carNameL = findViewById(R.id.home_body_car_name_layout_);

        // The bottom padding lifts the car name to half the screen width. Example: 540 on a 1080
        // px screen.
        int mb = screenWidth / 2;
        carName.setPadding(0, 0, 0, mb);

        // The press animation fades the car name to 10 % and grows it 1.5 times about its own
        // centre; its 700 ms duration matches the delay hasCar uses to put the text colour back.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.1f);
        
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animationSet = new AnimationSet(true);
        animationSet.setDuration(700);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);

        // 加载广告墙
        wall = (AdvertWall) findViewById(R.id.wall);
        wall.setVisibility(View.INVISIBLE);
        // The advert request is sent before the city and car are filled in; its reply is handled
        // later through a Handler.
        refreshAdvert();
        refreshData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == car) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                menuImgCar.setVisibility(View.VISIBLE);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                menuImgCar.setVisibility(View.GONE);
            }
        } else {
            // Every menu event, including ones outside the circle, goes to the gesture detector so
            // it sees the down and the fling.
            gestureDetector.onTouchEvent(event);
            float x = event.getX();
            float y = event.getY();

            // Squared distances avoid a square root. Example with menuWidth 918: a touch at (300,
            // 350) is 159 left of and 109 above the centre (459, 459), well inside the radius of
            // 459.
            if ((y - centerY) * (y - centerY) + (x - centerX) * (x - centerX) < (menuWidth / 2)
                    * (menuWidth / 2)) {
                // With screen y growing downwards, atan2 gives angles from -180 to 180 that grow
                // clockwise from the right; negatives are moved into 0 to 360. The touch above
                // gives about -145.6, then 214.4, which is sector 4.
                double degree = Math.atan2(y - centerY, x - centerX) / Math.PI * 180;
                if (degree < 0) {
                    degree = 360 + degree;
                }
                curItem = getItemByDegree(degree);
                setItemVisible(curItem);
                isClick = true;
            } else {
                isClick = false;
            }

            // Lifting or cancelling hides every highlight; -1 is not a sector, so setItemGone
            // takes its hide-all branch.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setItemGone(-1);
            }
        }

        return false;
    }

    /**
     * Shows the highlight of sector index (array slot index - 1) and hides the other five; 0 or
     * any number outside 1 to 6 hides all six.
     */
    private void setItemVisible(final int index) {
        for (int i = 0; i < menuImgList.length; i++) {
            if (index == i + 1) {
                menuImgList[i].setVisibility(View.VISIBLE);
            } else {
                menuImgList[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides only the given sector's highlight for 1 to 6; any other value, such as -1 or 0, hides
     * all six.
     */
    private void setItemGone(final int index) {
        if (index == 1) {
            menuImg1.setVisibility(GONE);
        } else if (index == 2) {
            menuImg2.setVisibility(GONE);
        } else if (index == 3) {
            menuImg3.setVisibility(GONE);
        } else if (index == 4) {
            menuImg4.setVisibility(GONE);
        } else if (index == 5) {
            menuImg5.setVisibility(GONE);
        } else if (index == 6) {
            menuImg6.setVisibility(GONE);
        } else {
            menuImg1.setVisibility(GONE);
            menuImg2.setVisibility(GONE);
            menuImg3.setVisibility(GONE);
            menuImg4.setVisibility(GONE);
            menuImg5.setVisibility(GONE);
            menuImg6.setVisibility(GONE);
        }
    }

    /**
     * Returns whether MainApp holds a car. Without one it plays the press animation on the car
     * name, turns both name lines to theme_light and schedules them back to theme_font_gray after
     * 700 ms; callers only navigate when it returns true.
     */
    private boolean hasCar() {
        boolean hasCar = false;
        if (MainApp.getCarInfo() == null) {
        	carNameL.startAnimation(animationSet);
        	carName1.setTextColor(getResources().getColor(R.color.theme_light));
        	carName2.setTextColor(getResources().getColor(R.color.theme_light));
        	postDelayed(new Runnable() {
				@Override
				public void run() {
		        	carName1.setTextColor(getResources().getColor(R.color.theme_font_gray));
		        	carName2.setTextColor(getResources().getColor(R.color.theme_font_gray));
				}
			}, 700);
        } else {
            hasCar = true;
        }
        return hasCar;
    }

    /**
     * Opens the self-help goods page with the given number under the key "pkg", only when a car is
     * set; sectors 3, 4 and 6 pass 2, 1 and 3.
     */
    private void toPkgAct(final int pkg) {
        if (hasCar()) {
            Bundle bundle = new Bundle();
            bundle.putInt("pkg", pkg);
            ActivityHelper.toAct((Activity) getContext(), ShopSelfHelpGoodsAct.class, bundle);
        }
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Any new touch down stops a running fling thread, so the highlight halts when the
            // user touches again.
            keepFling = false;
            return super.onDown(e);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                final float velocityY) {
            // Both points are moved into centred coordinates with y pointing up before the angle
            // between them is measured.
            float e1X = changeXFromScreen(e1.getX());
            float e1Y = changeYFromScreen(e1.getY());
            float e2X = changeXFromScreen(e2.getX());
            float e2Y = changeYFromScreen(e2.getY());

            double degree = (getCoveredDegree(e1X, e1Y, e2X, e2Y));
            // Event times are in milliseconds, so this is degrees per second, positive when the
            // finger moved anticlockwise. Example: 30 degrees over 150 ms gives 200.
            double velocity = 1000 * degree / (e2.getEventTime() - e1.getEventTime());
            Log.i("boco", "degree:" + degree + " velocity:" + velocity);

            // The flag is set just before the thread starts, because onDown for this same gesture
            // has already cleared it.
            keepFling = true;
            new InvalidateThread(velocity).start();
            return true;
        }
    }

    /**
     * Shifts an x in menu coordinates so that the centre is 0.
     */
    float changeXFromScreen(final float x) {
        return x - centerX;
    }

    /**
     * Also flips the sign, so y grows upwards and atan2 angles grow anticlockwise, unlike the
     * angles in onTouch.
     */
    float changeYFromScreen(final float y) {
        return centerY - y;
    }

    /**
     * Returns the signed angle from the first point to the second around the centre, positive when
     * anticlockwise, for points in centred, y-up coordinates. The direction comes from which
     * half-planes the points lie in. Then one of the two atan2 results is shifted by 360, so that
     * a path over the -180/180 seam gives a small value instead of nearly 360.
     */
    double getCoveredDegree(final float preX, final float preY, final float currX, final float currY) {
        double preDegree = Math.toDegrees(Math.atan2(preY, preX));
        double currDegree = Math.toDegrees(Math.atan2(currY, currX));
        boolean anticlockwise;

        // With both points on or above the x axis, moving left is anticlockwise; with both on or
        // below it, moving right is.
        if (currY >= 0 && preY >= 0) {
            if (currX < preX) {
                anticlockwise = true;
            } else {
                anticlockwise = false;
            }
        } else if (currY <= 0 && preY <= 0) {
            if (currX > preX) {
                anticlockwise = true;
            } else {
                anticlockwise = false;
            }
        } else {
            // Otherwise the path crosses the x axis and the current point decides: left of the y
            // axis, ending below is anticlockwise; right of it, ending above is.
            if (currX < 0) {
                if (currY > 0) {
                    anticlockwise = false;
                } else {
                    anticlockwise = true;
                }
            } else {
                if (currY > 0) {
                    anticlockwise = true;
                } else {
                    anticlockwise = false;
                }
            }
        }
        // 跨越 ±180° 时修正角度
        if (anticlockwise && preDegree > 0 && currDegree < 0) {
            currDegree += 360;
        }
        if (!anticlockwise && currDegree > 0 && preDegree < 0) {
            preDegree += 360;
        }
        double coveredDegree = currDegree - preDegree;
        return coveredDegree;
    }

    /**
     * Animates a fling on a background thread. Every 500 ms it lowers the speed by 50 degrees per
     * second and moves an angle by the speed times 25 ms. It then posts the highlight for the
     * sector at that angle to the UI thread, since Android views may only be changed there. It
     * runs while keepFling is true and stops once the speed reaches or passes zero.
     */
    class InvalidateThread extends Thread {
        double velocity;
        double dValue;
        boolean flag = true;

        int times = 0;
        int flagTime = 40;
        double startAngle = 0;

        int lastItem = 0;

        /**
         * The start angle is the lower border of the sector last touched, in the
         * clockwise-from-the-right measure of onTouch; with curItem 0 or -1 it stays 0.
         */
        InvalidateThread(final double velocity) {
            this.velocity = velocity;

            if (curItem == 1) {
                startAngle = 0;
            } else if (curItem == 2) {
                startAngle = 45;
            } else if (curItem == 3) {
                startAngle = 135;
            } else if (curItem == 4) {
                startAngle = 180;
            } else if (curItem == 5) {
                startAngle = 225;
            } else if (curItem == 6) {
                startAngle = 315;
            }
        }

        @Override
        public void run() {
            while (keepFling) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Zero speed ends the loop and posts a hide of the last highlighted sector.
                if (velocity == 0) {
                    keepFling = false;
                    times++;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setItemGone(lastItem);
                        }

                    });
                } else {
                    // Example: a fling of 120 gives speeds of 70, 20 and then -30, which move the
                    // angle by 1.75, 0.5 and -0.75 degrees; the sign change at -30 sets the speed
                    // to 0, so the next pass stops the loop.
                    double preVelocity = velocity;
                    if (velocity > 0) {
                        velocity -= 50;
                    } else {
                        velocity += 50;
                    }

                    double degree = 25 * velocity / 1000;
                    startAngle += degree;
                    // Wraps the angle back into 0 to 360 after the step so getItemByDegree can
                    // match it.
                    if (startAngle > 360) {
                        startAngle -= 360;
                    }
                    if (startAngle < 0) {
                        startAngle += 360;
                    }

                    // item is final so the posted Runnable uses the value from this pass.
                    final int item = getItemByDegree(startAngle);
                    Log.v("ding", "velocity:" + velocity + " degree:" + degree + " startAngle:"
                            + startAngle + " lastItem:" + lastItem + " item" + ":" + item);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            final int tempItem = item;

                            setItemVisible(tempItem);
                        }
                    });
                    if (item != lastItem) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                final int tempItem = lastItem;
                                setItemGone(tempItem);
                            }

                        });
                    }

                    lastItem = item;

                    // A product below zero means the last step of 50 carried the speed across
                    // zero, so it is set to 0 and the next pass ends the fling.
                    if (velocity * preVelocity < 0) {
                        velocity = 0;
                    }
                }
            }
        }
    };

    /**
     * Maps an angle in degrees to sectors of uneven width: 1 is 0-45, 2 is 45-135, 3 is 135-180, 4
     * is 180-225, 5 is 225-315 and 6 is 315-360. The bounds are strict, so exactly 0, 45, 135,
     * 180, 225, 315 or 360, and anything outside 0 to 360, give 0, which selects no sector.
     */
    private int getItemByDegree(final double degree) {
        int index = 0;
        if ((degree > 0 && degree < 45)) {
            index = 1;
        } else if (degree > 45 && degree < 135) {
            index = 2;
        } else if (degree > 135 && degree < 180) {
            index = 3;
        } else if (degree > 180 && degree < 225) {
            index = 4;
        } else if (degree > 225 && degree < 315) {
            index = 5;
        } else if (degree > 315 && degree < 360) {
            index = 6;
        }
        return index;
    }

    @Override
    public void refreshData() {
        // 刷新城市数据
        refreshCity();
        // 刷新车辆数据
        refreshCar();
    }

    /**
     * Fills the car area from MainApp's car: without one it shows the prompt texts and the no-car
     * picture; with one it shows brand, type and label and loads the car's image.
     */
    private void refreshCar() {
        CarInfo car = MainApp.getCarInfo();
        if (car == null) {
            carName1.setText("选择车型");
            carName2.setText("查看专属保养");
            // A null URL means no network image is requested for the no-car state.
            this.car.setImageUrl(null, ImageUtils.getInstance(getContext()).getImageLoader());
            this.car.setDefaultImageResId(R.drawable.home_menu_nocar);
        } else {
            carName1.setText(car.getBrandName() + " " + car.getTypeName());
            carName2.setText(car.getLabelCn());

            String image = car.getImg();
            if (image != null && !image.startsWith("http://") && !image.startsWith("https://")) {
                image = MainApp.getImageServerCtx() + car.getImg();
            }
            ImageReq req = new ImageReq(this.car, image);
            req.setErrorImgResId(R.drawable.ico_err_picture);
            req.setNoImgResId(R.drawable.ico_no_picture);
            ImageUtils.get(getContext(), req);
        }
    }

    /**
     * Shows the cached city at once when MainApp has a location. Otherwise it asks MainApp for an
     * update and writes the city from the callback, which leaves the label empty when the result
     * is null.
     */
    private void refreshCity() {
        LocationInfo lastLocInfo = MainApp.getLastLocationInfo();
        if (lastLocInfo != null) {
            city.setText(lastLocInfo.getCityName());
        } else {
            MainApp.updateLocationInfo(new OnLocationChangeListener() {
                @Override
                public void locationChanged(final LocationInfo locationInfo) {
                    String cityName = locationInfo == null ? null : locationInfo.getCityName();
                    city.setText(cityName);
                }                
            });
        }
    }

    /**
     * Sends a GET to the advert wall action under MainApp's app context. The Handler is created on
     * the calling thread, so handleMessage runs there with the response text under the "response"
     * key. Only a reply whose "success" is true has its "result" array read. wallLoad is set as
     * soon as the request is issued, not when the reply arrives.
     */
    private void refreshAdvert() {
        String url = MainApp.getAppCtx() + "/SysAction/advertWall.do";
        HttpReq req = new HttpReq(url);
        HttpUtils.get(this.getContext(), req, new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                String rp = msg.getData().getString("response");
                JSONObject obj = JSONObject.parseObject(rp);
                if (obj.getBooleanValue("success")) {
                    obj.getJSONArray("result");
                }
            }
        });

        wallLoad = true;
    }

    public void wallRefresh() {
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    public void onClick(final View v) {
        if (v == cityView) {
            // The city popup and its list are built on the first click and reused afterwards.
            if (locationWin == null) {
                locationWin = new MyPopupTitleWin(this.getContext());
                LocationView view = new LocationView(getContext());
                view.setOnLocationSelectedListener(new OnLocationSelectedListener() {
                    @Override
                    public boolean select(LocationInfo locationInfo) {
                        // A null selection only closes the popup and leaves the stored location as
                        // it was.
                        if (locationInfo != null) {
                            MainApp.setLocationInfo(locationInfo);
                        }
                        locationWin.dismiss();
                        return false;
                    }
                });
                locationWin.setContentView(view);
                locationWin.setTitle("城市选择");
            }
            locationWin.showFullWithSlideInUp(this);
        } else if (v == menu) {
            if (isClick) {
                if (curItem == 1) {
                    if (hasCar()) {
                        ActivityHelper.toAct((Activity)getContext(), ShopSelfHelpAct.class, null);
                    }
                } else if (curItem == 2) {
                    OperationLogMgr.getInstance().logClientInfo("checkpackage");
                    if (hasCar()) {
                        ActivityHelper.toAct((Activity)getContext(), PackageAct.class, null);
                    }
                } else if (curItem == 3) {
                    toPkgAct(2);
                } else if (curItem == 4) {
                    toPkgAct(1);
                } else if (curItem == 5) {
                    // Sector 5 opens car selection when no car is set and the user's car page
                    // otherwise, both for a result with request code 2.
                    if (MainApp.getCarInfo() == null) {
                        ActivityHelper.toActForResult((Activity) getContext(), CarSelectAct.class, null, 2);
                    } else {
                        ActivityHelper.toActForResult((Activity) getContext(), MineCarAct.class, null, 2);
                    }
                } else if (curItem == 6) {
                    toPkgAct(3);
                }
            }
        } else if (v == car) {
        	// The car picture opens a service chat using the context saved in init.
        	MainApp.getImMgr().startServiceChat(context);
        }
    }

    @Override
    public void changeAdvert() {
    }

    @Override
    public void shutDown() {
    }
}
