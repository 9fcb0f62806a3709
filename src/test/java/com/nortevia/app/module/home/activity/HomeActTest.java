/*
 * Checks HomeAct and its home tab as launched through IndexAct. The home helper marks the app
 * visited, takes the intent IndexAct starts, adds extras such as the start tab, builds HomeAct and
 * gives its window focus, keeping the controller so a test can destroy or recreate it. Popups are
 * found among the window manager's views, leaving out each activity's own decor view, and views
 * are found by exact text. The tests cover the advert wall, the tiles with and without a car, the
 * round menu, the help hint, the title bar, tabs and Back, recreation, the uninstall notice, the
 * service chat and the advert test page.
 */
package com.nortevia.app.module.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.appkefu.lib.interfaces.KFAPIs;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.common.CarInfo;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.module.common.activity.CarSelectAct;
import com.nortevia.app.module.common.activity.LoginAct;
import com.nortevia.app.module.common.view.AdvertWall;
import com.nortevia.app.module.home.fragment.HomeFrag;
import com.nortevia.app.module.home.view.HomeThreeView;
import com.nortevia.app.module.home.view.HomeTwoView;
import com.nortevia.app.module.mine.activity.MineCarAct;
import com.nortevia.app.module.mine.activity.MineShareAct;
import com.nortevia.app.module.mine.fragment.MineCartFrag;
import com.nortevia.app.module.shop.activity.PackageAct;
import com.nortevia.app.module.shop.activity.PackageDetailAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpAct;
import com.nortevia.app.module.shop.activity.ShopSelfHelpGoodsAct;
import com.nortevia.app.module.station.activity.StationCleanListAct;
import com.nortevia.app.module.station.fragment.StationFrag;
import com.nortevia.app.activity.WebviewAct;
import com.lee.android.common.widget.list.PinySimpleData;
import com.lee.android.common.widget.list.PinyListView;
import com.nortevia.backend.Backend;

/** HomeAct and its home tab: the advert wall, the tiles, the title bar's city and car, the tabs and Back, the uninstall notice. */
public class HomeActTest extends AppTestCase {

	/**
	 * Set by each call of home, so a test can stop, destroy or recreate the activity it last
	 * built.
	 */
	private ActivityController<HomeAct> controller;

	/** From the launcher on a later visit: IndexAct, then HomeAct with the intent that IndexAct puts. */
	private HomeAct home(Intent extras) {
		MainApp.setVisited();
		Intent next = nextStarted(start(IndexAct.class, null));
		// Extras go onto IndexAct's intent before HomeAct is built, so HomeAct reads them when it
		// is created.
		if (extras != null) {
			next.putExtras(extras);
		}
		controller = Robolectric.buildActivity(HomeAct.class, next).setup();
		// the window gets the focus: the home tab fills its title bar (and shows its help the first time)
		controller.windowFocusChanged(true);
		return controller.get();
	}

	/**
	 * The index extra chooses the start tab; 2 gives StationFrag.
	 */
	private static Intent index(int i) {
		return new Intent().putExtra("index", i);
	}

	/**
	 * Class name of the next activity started from the given one.
	 */
	private static String next(Activity from) {
		return nextStarted(from).getComponent().getClassName();
	}

	/** The root views of the popups that the screen shows. */
	private static List<View> popups() {
		// Runs the pending main-looper tasks first so that popups posted for showing are attached.
		ShadowLooper.idleMainLooper();
		List<View> out = new ArrayList<View>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(MainApp.getMyContext().getSystemService("window"))).getViews()) {
			// Keeps the attached views that are not an activity's own decor view, that is, the
			// windows shown on top of the screens.
			if (v.isAttachedToWindow() && !(v.getContext() instanceof Activity && ((Activity) v.getContext()).getWindow().getDecorView() == v)) {
				out.add(v);
			}
		}
		return out;
	}

	private static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View popupWithText(String text) {
		for (View p : popups()) {
			View v = withText(p, text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/**
	 * First visible fragment of the support manager, skipping null entries; null when none is
	 * visible.
	 */
	private static Fragment shown(HomeAct home) {
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * A car with cuid 1002, the same cuid the test user's login stores.
	 */
	private static CarInfo car() {
		CarInfo car = new CarInfo();
		car.setCuid("1002");
		car.setBrandName("大众");
		car.setTypeName("朗逸");
		car.setLabelCn("2013款 1.6L 自动舒适版");
		return car;
	}

	@Test
	public void theAdvertWallShowsTheBackendsAdvertsScrollsAndOpensWhatEachAsks() {
		HomeAct home = home(null);
		AdvertWall wall = (AdvertWall) home.findViewById(R.id.adverwall);
		final ViewGroup dots = (ViewGroup) wall.getChildAt(1);
		// The adverts come from the backend; three dots mean three adverts have loaded.
		waitFor("the adverts", () -> dots.getChildCount() == 3);
		ViewPager pager = (ViewPager) wall.getChildAt(0);
		int first = pager.getCurrentItem();
		// The first dot starts as the chosen one.
		assertTrue(shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.common_advert_circle_chose);
		// it turns on its own every 4 seconds, and the dot follows
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		// Four seconds later the pager has moved one page.
		assertEquals(first + 1, pager.getCurrentItem());
		assertEquals(R.drawable.common_advert_circle_chose, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.common_advert_circle_normal, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// each advert (told apart by its colour) opens what JSMgr routes it to
		advert(pager, 0xff3598dc).performClick();
		// The blue advert opens the station cleaning list.
		assertEquals(StationCleanListAct.class.getName(), next(home));
		advert(pager, 0xffec5f17).performClick();
		// The orange advert needs a user, so it opens the login screen with toActName naming the
		// share screen.
		Intent login = nextStarted(home);
		assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
		assertEquals(MineShareAct.class.getName(), login.getStringExtra("toActName"));
		advert(pager, 0xff6d6d6d).performClick();
		Intent web = nextStarted(home);
		assertEquals(WebviewAct.class.getName(), web.getComponent().getClassName());
		// The grey advert opens the web page of advert 3 under the app's context URL.
		assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(MainApp.getAppCtx() + "/SysAction/advertPage.do?id=3"));
	}

	/**
	 * Finds the pager's page whose background is a ColorDrawable of the given colour, failing the
	 * test when no page has it.
	 */
	private static View advert(ViewPager pager, int color) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getBackground() instanceof ColorDrawable && ((ColorDrawable) page.getBackground()).getColor() == color) {
				return page;
			}
		}
		throw new AssertionError("no advert of colour " + Integer.toHexString(color));
	}

	@Test
	public void withoutACarATileAsksForOneAndGoesOnOnceItIsSaved() {
		HomeAct home = home(null);
		// Without a car the tile starts nothing and shows a prompt popup instead.
		home.findViewById(R.id.selfview).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNotNull(popupWithText("您还未选择车型，请选择车型后继续操作。"));
		popupWithText("去添加").performClick();
		// The add button starts the car picker for result; the same start also sits in the plain
		// queue, so it is taken off there to keep later checks clean.
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).getNextStartedActivity();
		assertEquals(CarSelectAct.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals("self", pick.intent.getStringExtra("package"));
		assertEquals(HomeThreeView.SELF_PACKAGE, pick.requestCode);
		// The prompt popup has closed after the tap.
		assertNull(popupWithText("去添加"));

		// CarSelectAct saves the car and answers the tile's code: HomeAct goes on to the tile's screen
		MainApp.setCarInfo(car());
		// With a car saved, an answer whose result code equals the tile's code makes HomeAct start
		// the self-help screen.
		shadowOf(home).receiveResult(pick.intent, HomeThreeView.SELF_PACKAGE, null);
		assertEquals(ShopSelfHelpAct.class.getName(), next(home));
		// a cancelled pick goes nowhere
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void withACarEachTileOpensItsScreen() {
		MainApp.setCarInfo(car());
		HomeAct home = home(null);
		home.findViewById(R.id.normalselfview).performClick();
		Intent goods = nextStarted(home);
		assertEquals(ShopSelfHelpGoodsAct.class.getName(), goods.getComponent().getClassName());
		// The normal self-help tile passes pkg 1.
		assertEquals(1, goods.getIntExtra("pkg", 0));
		home.findViewById(R.id.selfview).performClick();
		assertEquals(ShopSelfHelpAct.class.getName(), next(home));
		home.findViewById(R.id.packageview).performClick();
		assertEquals(PackageAct.class.getName(), next(home));
		home.findViewById(R.id.rewardview).performClick();
		assertEquals(StationCleanListAct.class.getName(), next(home));
		home.findViewById(R.id.commonpackageview).performClick();
		Intent pack = nextStarted(home);
		assertEquals(PackageDetailAct.class.getName(), pack.getComponent().getClassName());
		// The common package tile opens a fixed goods id and category id.
		assertEquals("46038", pack.getStringExtra("goodsId"));
		assertEquals("5f947e38-8a85-11e4-a45d-bbd7048cb3de", pack.getStringExtra("categoryId"));
	}

	@Test
	public void aTapOnTheRoundMenuOpensTheSectorUnderTheFinger() {
		MainApp.setCarInfo(car());
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		HomeTwoView body = new HomeTwoView(act);
		act.setContentView(body);
		View menu = body.findViewById(R.id.home_body_menu_layout);
		// below and right of the menu's middle, at about 40 degrees: the first sector
		float c = menu.getLayoutParams().width / 2f;
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c * 1.35f, c * 1.3f, 0));
		// The click after the touch opens the sector the touch landed in.
		menu.performClick();
		assertEquals(ShopSelfHelpAct.class.getName(), next(act));
	}

	@Test
	public void theHelpHintShowsOnlyOnTheFirstVisitOfHome() {
		home(null);
		View btn = null;
		// Searches every popup for the help button.
		for (View p : popups()) {
			if (p.findViewById(R.id.home_help_btn) != null) {
				btn = p.findViewById(R.id.home_help_btn);
			}
		}
		assertNotNull("the help hint", btn);
		btn.performClick();
		// The tap turns the home help hint off.
		assertFalse(MainApp.getHintMgr().isShowHomeHelpHint());
		// The first HomeAct is destroyed before the second visit.
		controller.pause().stop().destroy();

		home(null);
		// No popup of the second home holds the help button.
		for (View p : popups()) {
			assertNull(p.findViewById(R.id.home_help_btn));
		}
	}

	@Test
	public void theTitleBarPicksACityAndOpensTheCar() {
		HomeAct home = home(null);
		final TextView city = (TextView) home.findViewById(R.id.home_actionbar_left_city);
		waitFor("the located city", () -> "杭州".equals(city.getText().toString()));

		((View) city.getParent()).performClick();
		// The last popup is the city picker.
		final PinyListView list = (PinyListView) popups().get(popups().size() - 1).findViewById(R.id.home_location_list);
		waitFor("the cities", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		ListAdapter cities = list.getAdapter();
		// The first row is the hot cities group, whose children include Hangzhou and Beijing; the
		// second row starts the B letter group.
		assertEquals("热门", ((PinySimpleData) cities.getItem(0)).getSortLetters());
		List<String> hot = new ArrayList<String>();
		for (com.lee.android.common.widget.list.SimpleData c : ((PinySimpleData) cities.getItem(0)).getChildren()) {
			hot.add(c.getText());
		}
		assertTrue(hot.toString(), hot.contains("杭州市") && hot.contains("北京市"));
		assertEquals("B", ((PinySimpleData) cities.getItem(1)).getSortLetters());
		assertNotNull(((View) list.getParent()).getRootView().findViewById(R.id.home_location_list_sidebar));
		int shanghai = -1;
		for (int i = 0; i < cities.getCount(); i++) {
			if ("上海市".equals(((PinySimpleData) cities.getItem(i)).getText())) {
				shanghai = i;
			}
		}
		// The click goes by position alone, with no view.
		list.performItemClick(null, shanghai, 0);
		// Picking a city updates the bar and the last location and closes the picker.
		assertEquals("上海市", city.getText().toString());
		assertEquals("上海市", MainApp.getLastLocationInfo().getCityName());
		assertNull(popupWithText("城市选择"));

		// the car: the picker without one, the user's cars with one
		View carEntry = (View) home.findViewById(R.id.action_bar_img).getParent();
		// Without a car the entry opens the car picker; with one it opens the user's cars for
		// result with CODE_ADDCAR.
		carEntry.performClick();
		assertEquals(CarSelectAct.class.getName(), next(home));
		MainApp.setCarInfo(car());
		carEntry.performClick();
		ShadowActivity.IntentForResult mine = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MineCarAct.class.getName(), mine.intent.getComponent().getClassName());
		assertEquals(HomeAct.CODE_ADDCAR, mine.requestCode);
		// the answer goes to the home tab, which shows that a car is chosen
		ImageView icon = (ImageView) home.findViewById(R.id.action_bar_img);
		assertEquals(R.drawable.home_selector_car, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// A RESULT_OK answer turns the icon into the car-chosen one.
		shadowOf(home).receiveResult(mine.intent, Activity.RESULT_OK, null);
		assertEquals(R.drawable.home_selectored_car, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theStartTabComesFromIndexAndBackGoesHomeThenLeavesOnASecondPress() {
		HomeAct home = home(index(2));
		assertEquals(StationFrag.class, shown(home).getClass());

		((ViewGroup) home.findViewById(R.id.home_bottombar_nav)).getChildAt(3).performClick();
		// Runs the looper so the tab's fragment transaction takes effect.
		ShadowLooper.idleMainLooper();
		assertEquals(MineCartFrag.class, shown(home).getClass());
		// From another tab the first Back goes home, the second shows the exit toast, and the
		// third finishes.
		back(home);
		assertEquals(HomeFrag.class, shown(home).getClass());
		assertFalse(home.isFinishing());
		back(home);
		assertEquals("再按一次退出键退出系统", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void aRecreatedHomeShowsOnlyItsStartTab() {
		HomeAct home = home(index(2));
		((ViewGroup) home.findViewById(R.id.home_bottombar_nav)).getChildAt(3).performClick();
		ShadowLooper.idleMainLooper();
		// Recreated after a tab switch, only the start tab from the intent is visible.
		home = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		int visible = 0;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			visible += f != null && f.isVisible() ? 1 : 0;
		}
		assertEquals(1, visible);
		assertEquals(StationFrag.class, shown(home).getClass());
	}

	/**
	 * Sends Back as a key down and runs the looper so its effects settle.
	 */
	private static void back(HomeAct home) {
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theUninstallNoticeIsSentOnceTheAppsFilesAreGone() throws Exception {
		HomeAct home = home(null);
		File files = home.getFilesDir();
		assertTrue(Backend.store().uninstalls.isEmpty());
		// Removing the app's files directory makes HomeAct send the notice, which carries the
		// device IMEI.
		delete(files);
		waitFor("the uninstall notice", () -> {
			synchronized (Backend.store()) {
				return !Backend.store().uninstalls.isEmpty();
			}
		});
		assertEquals(IMEI, Backend.store().uninstalls.getJSONObject(0).getString("imei"));
	}

	/**
	 * Deletes depth-first, because File.delete removes a directory only once it is empty.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	@Test
	public void theChatTileOpensTheCustomerServiceChatForTheGuestThenForTheUser() {
		// The chat API's static counters are reset, since they keep their values across tests.
		KFAPIs.chatCount = 0;
		KFAPIs.loginCount = 0;
		HomeAct home = home(null);
		home.findViewById(R.id.questionview).performClick();
		// The chat opens only after the token call answers.
		waitFor("the chat", () -> KFAPIs.chatCount == 1);
		assertEquals("nortevia_kefu", KFAPIs.chatCustomerService);
		assertEquals("车来网客服", KFAPIs.chatTitle);
		assertEquals(20, KFAPIs.chatMsgNum);
		assertEquals("游客", KFAPIs.tagNickname);
		// A guest logs in as "guest_" followed by the client id.
		assertEquals("guest_" + MainApp.getClientId(), KFAPIs.loginUserId);
		// the same guest again: the open session, no new token
		home.findViewById(R.id.questionview).performClick();
		// A second open for the same guest logs in no more.
		assertEquals(2, KFAPIs.chatCount);
		assertEquals(1, KFAPIs.loginCount);
		// once logged in, a session of the user's
		loginAsTestUser();
		home.findViewById(R.id.questionview).performClick();
		// After the login the chat reopens under the user's login and nickname.
		waitFor("the user's chat", () -> KFAPIs.chatCount == 3);
		assertEquals(USER, KFAPIs.loginUserId);
		assertEquals("测试车主", KFAPIs.tagNickname);
	}

	@Test
	public void aFailedTokenCallShowsTheBackendsMessageAndOpensNoChat() {
		KFAPIs.chatCount = 0;
		synchronized (Backend.store()) {
			// Removing the customerService entry makes the token call fail.
			Backend.store().im.remove("customerService");
		}
		HomeAct home = home(null);
		home.findViewById(R.id.questionview).performClick();
		waitFor("the message", () -> "客服暂未上线，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, KFAPIs.chatCount);
		// The loading dialog has closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theAdvertTestPageListsTheStations() {
		final AdvertActivity page = start(AdvertActivity.class, null);
		assertEquals("新服务列表 测试", page.getMineTitle());
		final List<String> names = new ArrayList<String>();
		// Station names are collected from the store under its lock.
		synchronized (Backend.store()) {
			for (Object s : Backend.store().stations) {
				names.add(((com.alibaba.fastjson.JSONObject) s).getString("SERVICE_NAME"));
			}
		}
		// Waits until at least one station name shows among the page's texts.
		waitFor("the stations", () -> {
			List<String> shown = texts(page.getWindow().getDecorView());
			shown.retainAll(names);
			return !shown.isEmpty();
		});
	}
}
