/*
 * Robolectric tests drive the launcher activity and its helpers end to end. Billing is answered by
 * an in-process service bound for the Play Store intent, Twitter by a local HTTP server, and the
 * game's native side is observed through log lines under the cocos2dcpp tag. AsyncTasks run inline
 * but the main looper is paused, so tests call idle() to deliver posted callbacks, dialogs and
 * onPostExecute results before asserting.
 */
package com.bravavel.OreShukatsu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.twitter.TwitterServerStandIn;

import java.net.*;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.*;

import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class OreShukatsuTest {
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	Application app = RuntimeEnvironment.getApplication();
	PlayStoreBillingStandIn billing = new PlayStoreBillingStandIn(app);
	TwitterServerStandIn twitter;
	ActivityController<? extends OreShukatsu> controller;
	OreShukatsu activity;

	/** The start: the manifest's launcher activity, with the Play Store's and Twitter's stand-ins. */
	@Before
	public void start() throws Exception {
		// Returns billing as the binder for the exact intent, package included, that
		// SmathPurchaseUtil binds, so its connection receives this service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), billing);
		// doInBackground runs at once on the calling thread, while onPostExecute still waits for
		// idle().
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// The server is started once per process and reused, together with the twitter4j system
		// properties it sets.
		twitter = TwitterServerStandIn.start();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is read from the manifest's launcher entry, and setup() takes it
		// through create, start, resume and visible.
		controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(OreShukatsu.class), launch).setup();
		activity = controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the game heard through onSingletonCallBack: the native stand-in's log. */
	static List<String> heard() {
		// Each line reads "<callback object> <event> <param> <code>", such as "42 EVENT param 7".
		// The callback object is 0 until setCallBackObj is called.
		return ShadowLog.getLogsForTag("cocos2dcpp").stream().map(log -> log.msg).toList();
	}

	String browsed() {
		// Each call pops the next started activity, so successive calls match the links opened, in
		// order.
		return shadowOf(activity).getNextStartedActivity().getData().toString();
	}

	static String message() {
		// Appending "" turns the CharSequence into a String, so assertEquals and contains can
		// compare it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + "";
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void started_showsGameViewAndDisposesBillingOnDestroy() {
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertSame(activity, OreShukatsu.getJavaActivity());
		controller.destroy();
		// Exactly one unbound connection on destroy shows that billing was disposed.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void backKey_exitDialog() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		WebView ad = (WebView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		assertEquals(SmathBackDialog.AD_URL_LARGE, shadowOf(ad).getLastLoadedUrl());
		// The ad's client handles a foreign link by opening it in the browser and returning true.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://other.example/"));
		assertEquals("http://other.example/", browsed());
		click(DialogInterface.BUTTON_NEGATIVE);
		activity.dispatchKeyEvent(back);
		// Cancelling instead of pressing a button must still allow the next back press to show a
		// new dialog; three presses give three dialogs.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		activity.dispatchKeyEvent(back);
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void urls_openBrowser() {
		OreShukatsu.execOpenURL("http://example.com/");
		assertEquals("http://example.com/", browsed());
		OreShukatsu.execOpenTweet("text", "http://app");
		assertEquals("http://twitter.com/intent/tweet?text=text%20http%3A%2F%2Fapp", browsed());
	}

	@Test
	public void callBack_reachesNative() {
		activity.setCallBackObj(42);
		activity.eventFromOtherObj("EVENT", "param", 7);
		assertEquals(List.of("42 EVENT param 7"), heard());
	}

	@Test
	public void webViews_drawReloadHideRemoveAndDrawAgain() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		activity.drawWebView("http://a.example/", 1, 0, 0, 320, 50);
		activity.drawWebView("http://b.example/", 2, 0, 430, 320, 50);
		// Redrawing id 1 adds no view; it reloads the existing one once, leaving four children.
		activity.drawWebView("http://a.example/", 1, 0, 0, 320, 50);
		activity.hiddenWebView(2, 1);
		idle();
		WebView b = (WebView) content.getChildAt(3);
		assertEquals(4, content.getChildCount());
		assertEquals("http://b.example/", shadowOf(b).getLastLoadedUrl());
		assertEquals(1, shadowOf((WebView) content.getChildAt(2)).getReloadInvocations());
		// 430 × 470 / 480 = 421.04, truncated to 421 on the default 470-pixel-high display.
		assertEquals(421, ((ViewGroup.MarginLayoutParams) b.getLayoutParams()).topMargin);
		assertEquals(View.INVISIBLE, b.getVisibility());
		activity.hiddenWebView(2, 0);
		activity.removeWebView(1);
		// After id 1's view is removed, b moves down to index 2 and c's new view is appended at
		// index 3.
		activity.drawWebView("http://c.example/", 1, 0, 0, 320, 50);
		idle();
		assertEquals(View.VISIBLE, b.getVisibility());
		assertEquals("http://c.example/", shadowOf((WebView) content.getChildAt(3)).getLastLoadedUrl());
	}

	@Test
	public void alerts_openStorePagesAndAppLinkShowsOncePerVersion() {
		activity.execOpenReviewAlert();
		idle();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://play.google.com/store/apps/details?id=com.bravavel.OreShukatsu", browsed());
		activity.execOpenNewAppAlert("新作", "http://new.example/");
		idle();
		assertTrue(message().contains("新作"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://new.example/", browsed());
		// Only two of these four calls show a dialog, the last one reading v3; the repeated 2 and
		// the lower 1 show none. With the review and new-app alerts that makes four.
		for (int version : new int[] {2, 2, 1, 3}) {
			activity.execOpenAppLinkAlet("Other", "title", "v" + version, version);
		}
		idle();
		assertEquals(4, ShadowDialog.getShownDialogs().size());
		assertEquals("v3", message());
		click(DialogInterface.BUTTON_POSITIVE);
		// The store link is built from "com.bravavel." followed by the given app name.
		assertEquals("https://play.google.com/store/apps/details?id=com.bravavel.Other", browsed());
		assertEquals(5, SmathUtil.getIntFromUserDefaultWithInitValue("NEVER_SET", 5));
	}

	@Test
	public void itemInfo_nowAndInBackground() throws Exception {
		billing.addItem("coin", "コイン", "¥120");
		billing.addItem("gem", "ジェム", "¥240");
		activity.getPurchaseItemInfoList("coin,gem");
		activity.getPurchaseItemInfoListAsync("gem");
		idle();
		// The synchronous events come first; the async one arrives only after idle().
		assertEquals(List.of("0 PURCHASE_ITEM_INFO coin,コイン,¥120 0", "0 PURCHASE_ITEM_INFO gem,ジェム,¥240 0", "0 PURCHASE_ITEM_INFO gem,ジェム,¥240 0"), heard());
	}

	@Test
	public void purchase_unpaidFailsPaidReportsItemOtherResultsGoOn() throws Exception {
		billing.addItem("coin", "コイン", "¥120");
		for (boolean paid : new boolean[] {false, true}) {
			billing.setPaid(paid);
			activity.execInAppPurchase("coin");
			idle();
			// The request code is taken from the launched intent sender, so it equals
			// SmathPurchaseUtil.REQUEST_CODE.
			activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, billing.purchaseResult());
		}
		// A foreign request code is passed on, so nothing is heard from it.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		activity.execInAppPurchase("unknown");
		idle();
		// The unpaid result gives code 1 with the remembered id. The unknown item gets code 4 from
		// getBuyIntent and never reaches a purchase screen.
		assertEquals(List.of("0 PURCHASE_FAILED coin 1", "0 PURCHASE_SUCCESS coin 0", "0 PURCHASE_FAILED unknown 4"), heard());
	}

	@Test
	public void noBilling_gameHearsUnavailable() throws Exception {
		shadowOf(app).declareActionUnbindable(BIND);
		// With binding refused, the rebuilt activity's billing service stays null, so both calls
		// report code 3.
		start();
		activity.getPurchaseItemInfoList("coin");
		activity.execInAppPurchase("coin");
		idle();
		assertEquals(List.of("0 PURCHASE_ITEM_INFO_FAILED coin 3", "0 PURCHASE_FAILED coin 3"), heard());
	}

	Dialog openTweet() {
		activity.execOpenSpecialTweet("内定！", "tweet_image.png", "http://app", 1);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void specialTweet_firstRunSignsInAndPosts() throws Exception {
		Dialog tweet = openTweet();
		// With no stored token, a toast asks the user to sign in and the authorization URL opens
		// in the browser.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("サインイン"));
		HttpURLConnection authorize = (HttpURLConnection) new URL(browsed()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		// The server's redirect target, the callback carrying a verifier, is read without
		// following it and then delivered as a new intent, as a returning browser would.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location"))));
		idle();
		assertTrue(SmathTweetUtil.hasAccessToken(activity));
		assertTrue(tweet.isShowing());
		tweet.findViewById(R.id.tweet_post).performClick();
		idle();
		assertEquals("内定！ http://app", twitter.lastStatus);
		assertEquals("募集しました！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A successful post also stores the boost flag as 1.
		assertEquals(1, SmathUtil.getIntFromUserDefaultWithInitValue("SAVED_KEY_IS_BOOST_DONE", 0));
		assertFalse(tweet.isShowing());
	}

	@Test
	public void specialTweet_callbackWithoutVerifierClosesDialog() {
		Dialog tweet = openTweet();
		// A callback without oauth_verifier closes the tweet dialog.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("oreshukatsu://twitter_callback?denied=1")));
		assertFalse(tweet.isShowing());
	}

	@Test
	public void specialTweet_failedPostsShowFailureDialog() {
		Dialog tweet = openTweet();
		activity.onPostTweet("内定！");
		assertTrue(message().contains("サインイン"));
		assertFalse(tweet.isShowing());
		// The server accepts only tokens it issued, so this token passes hasAccessToken but the
		// post gets a 401 and the network-failure alert.
		SmathTweetUtil.storeAccessToken(activity, new AccessToken("forged", "secret"));
		openTweet();
		activity.onPostTweet("内定！");
		idle();
		assertTrue(message().contains("通信状況"));
		assertFalse(tweet.isShowing());
	}
}
