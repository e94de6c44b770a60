/*
 * Runs the Cocos2d-x game activity and gives the game methods for purchases, web views, alerts,
 * links and posting a tweet with an image. Most of these methods post their work to the UI thread
 * through runOnUiThread and return at once. A static context set in onCreate lets the static
 * helpers start activities without an instance. The tweet flow shares its state through static
 * SmathTweetUtil fields. execOpenSpecialTweet stores the inputs, startAuthorize gets a request
 * token and opens the browser, onNewIntent trades the returned verifier for an access token, and
 * postTweet uploads the text with an image from the assets.
 */
package com.bravavel.OreShukatsu;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class OreShukatsu extends Cocos2dxActivity {
	static {
		// Loaded in a static block so native methods such as onSingletonCallBack are bound before
		// any instance exists.
		System.loadLibrary("cocos2dcpp");
	}
	
	/**
	 * Handle passed back unchanged on every eventFromOtherObj; it stays 0 until setCallBackObj is
	 * called.
	 */
	private long				singletonCallBacker;

	/**
	 * Maps the slot numbers used by drawWebView, removeWebView and hiddenWebView to their views;
	 * it is only read or changed inside UI-thread runnables.
	 */
	SparseArray<SmathWebViewObject> webViewObj = new SparseArray<SmathWebViewObject>();
	private SmathWebViewObject wbo = null;
	private static LinearLayout container;
	/**
	 * Assigned in onCreate; the static methods below read it, so they need onCreate to have run
	 * first.
	 */
	static OreShukatsu context;

	/**
	 * Non-null while an exit dialog is open, which keeps dispatchKeyEvent from stacking a second
	 * one; SmathBackDialog clears it through onDialogClosed or onFinishApp.
	 */
	private SmathBackDialog backDialog = null;
	/**
	 * Built once by onOpenTweetDialog and then reused; postTweet and onNewIntent close it.
	 */
	private SmathTweetDialog tweetDialog = null;

	private SmathPurchaseUtil purchaseUtil = null;
	/**
	 * twitter4jのインスタンス
	 */
	private Twitter				mTwitter;

	/**
	 * リクエストトークン
	 */
	private RequestToken		mRequestToken;

	@Override
	protected void onDestroy() {
		purchaseUtil.dispose();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else here so that the runnables and static entry points can use this
		// activity.
		context = this;
		container = new LinearLayout(this);
		// addContentView places this empty wrap-content layout on top of the content the base
		// class has already set.
		context.addContentView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Loads the AsyncTask class on the UI thread during onCreate, so its class setup happens
		// here rather than on whichever thread first uses it; a ClassNotFoundException is ignored.
		try {
		      Class.forName("android.os.AsyncTask");
		    } catch( ClassNotFoundException e ) {
		    }

		purchaseUtil = new SmathPurchaseUtil(context);
	}

	/**
	 * GLSurfaceViewを作成して返す。
	 */
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		 Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		 
		 // RGB565、デプス16ビット、ステンシル8ビットで作成する。
		 glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);		 
		 return glSurfaceView;
	}

	/**
	 * Each purchase call is posted to the UI thread, so it returns before purchaseUtil has done
	 * anything.
	 */
	public void getPurchaseItemInfoList(final String itemIdsStr) {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				purchaseUtil.getPurchaseItemInfoList(itemIdsStr);				
			}
		});//runOnUiThread
	}
	

	public void getPurchaseItemInfoListAsync(final String itemIdsStr){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				purchaseUtil.getPurchaseItemInfoListAsync(itemIdsStr);
			}
		});		
	}

	public void execInAppPurchase( final String itemId ){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				purchaseUtil.execInAppPurchase( itemId );
			}
		});	
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		// Every result goes to purchaseUtil and super is not called here, so throwResultToSuper
		// gives a way to reach the base handler.
		purchaseUtil.handleActivityResult( requestCode, resultCode, data );		
	}
	
	public void throwResultToSuper( int requestCode, int resultCode, Intent data ){
		 super.onActivityResult( requestCode, resultCode, data );
	}	
	
	/**
	 * Must be called before eventFromOtherObj; otherwise the native side receives 0 as the handle.
	 */
	public void setCallBackObj( long callBackObj ){
		singletonCallBacker = callBackObj;
	}
	
	public void eventFromOtherObj( String eventId, String eventParamStr, int value ){
		onSingletonCallBack( singletonCallBacker, eventId, eventParamStr, value );
	}
	
	/**
	 * Native method from cocos2dcpp, bound through JNI; callBackObj is the handle stored by
	 * setCallBackObj.
	 */
	public native void onSingletonCallBack( long callBackObj, String eventId, String eventParamStr, int value );	
	
	/**
	 * Twitter投稿ダイアログを開き、未認証なら認証を始める
	 */
	public void execOpenSpecialTweet(final String inputedText, final String imageName, final String appUrl, final int contextId) {
		// These static fields hold the state of the tweet flow: onOpenTweetDialog draws the text
		// and image, startAuthorize and onNewIntent use the callback URL, and postTweet opens the
		// image by name.
		SmathTweetUtil.TWEET_POST_TEXT = inputedText;
		SmathTweetUtil.TWEET_POST_IMAGE = imageName;
		SmathTweetUtil.TWEET_CALLBACK_URL = getString(R.string.twitter_callback_url);
		SmathTweetUtil.TWEET_CONTEXT_ID = contextId;

		mTwitter = SmathTweetUtil.getTwitterInstance(this);
		SmathTweetUtil.TWEET_APP_URL = appUrl;
		// The dialog opens in both branches; when there is no token, browser authorization runs
		// beside it.
		onOpenTweetDialog();

		// With a stored token only a success dialog appears. Otherwise the instance's token is
		// cleared and authorization starts, and onNewIntent finishes it when the callback arrives.
		if (SmathTweetUtil.hasAccessToken(this)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SmathUtil.showSimpleDialog(context, "認証に成功しました。", "では募集しましょう！", "OK");
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SmathUtil.showSimpleToast(context, "初めての募集ですね。\n先にTwitterのサインインを\nお願いします。", Toast.LENGTH_LONG, Gravity.CENTER);
				}
			});
			// 保持しているアクセストークンをクリア
			mTwitter.setOAuthAccessToken(null);

			// Twitter公認アプリとして認証する
			startAuthorize();
		}
	}

	/**
	 * URLを開く
	 * @param url 外部リンクのURL。
	 */
	public static void execOpenURL(final String url) {
		// Relies on the static context and needs a URL that some ACTION_VIEW activity can handle.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(i);
		return;
	}
	/**
	 * Twitterの投稿画面を開く
	 */
	public static void execOpenTweet(final String url, final String appUrl) {
		// Both strings are joined with a space and encoded as one query value; url "abc" and
		// appUrl "x" give text=abc%20x.
		Uri uri = Uri.parse("http://twitter.com/intent/tweet?text=" + Uri.encode(url + " " + appUrl));
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(i);
		return;
	}
	/**
	 * @return OreShukatsu アクティビティ
	 */
	public static Object getJavaActivity() {
		// Returned as Object, and null until onCreate has run.
		return context;
	}

	/**
	 * 指定番号のWebViewを表示する。既にあれば再読み込みする。
	 */
	public int drawWebView(final String url, final int indexNumber, final int x, final int y, final int width, final int height) {
		// The work runs later on the UI thread, so the 0 returned below says nothing about whether
		// a view was created.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A slot that is already in use is only refreshed, and the new url and geometry
				// are ignored until the slot is removed.
				if (webViewObj.get(indexNumber) != null) {
					webViewObj.get(indexNumber).refreshWebView();
				} else {
					SmathWebViewObject wbo = new SmathWebViewObject(context);
					wbo.loadWebViewAndAdd(url, x, y, width, height);
					webViewObj.put(indexNumber, wbo);
				}
			}
		});
		return 0;
	}

	public void removeWebView(final int slot) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An unknown slot is ignored; after removal the same slot number can be filled
				// again by drawWebView.
				SmathWebViewObject wbo = webViewObj.get(slot);
				if (wbo != null) {
					wbo.stopWebView();
					webViewObj.remove(slot);
				}
			}
		});
	}

	public void hiddenWebView(final int slot, final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SmathWebViewObject wbo = webViewObj.get(slot);
				if (wbo != null) {
					wbo.hiddenWebView(state);
				}
			}
		});
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key events are consumed on both down and up; only the up event opens the dialog,
		// and only when none is open.
		boolean result = true;
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_UP && backDialog == null){
				backDialog = new SmathBackDialog(this);
				backDialog.onAndroidBackButton();
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	public void onDialogClosed(){
		backDialog = null;
	}

	public void onFinishApp(){
		finish();
		// finish() only schedules the close, so the field is still cleared afterwards.
		backDialog = null;
	}

	public void execOpenReviewAlert() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SmathReviewAlert appAlertDialog = new SmathReviewAlert(context);
				appAlertDialog.onDrawReviewAlert();
			}
		});
	}

	public void execOpenAppLinkAlet(final String id, final String title, final String desc, final int alertVer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new alert object is made on each call; SmathAppLinkAlert decides by version
				// whether anything is shown.
				SmathAppLinkAlert appAlertDialog = new SmathAppLinkAlert(context);
				appAlertDialog.onDrawAppLinkAlert(alertVer, id, title, desc);

			}
		});
	}

	public void execOpenNewAppAlert(final String appName, final String urlStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SmathNewAppAlert newAppDialog = new SmathNewAppAlert(context);
				newAppDialog.onDrawNewAppAlert(appName, urlStr);
			}
		});
	}


	@Override
	public void onStart(){
		Log.d("onStart", "alcheDBM_onStart");
		super.onStart();
	}

	public void showInterBanner( final int adType ) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onStop(){
		Log.d("onStop", "alcheDBM_onStop");
		super.onStop();
	}


	public void onOpenTweetDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built once, then redrawn on each call with the current static text and image;
				// this is how successOAuth shows the dialog again after login.
				if (tweetDialog == null) {
					tweetDialog = new SmathTweetDialog(context);
				}
				tweetDialog.initDraw(SmathTweetUtil.TWEET_POST_TEXT, SmathTweetUtil.TWEET_POST_IMAGE);
			}
		});
	}

	public void onCloseTweetDialog() {
	}

	public void onPostTweet(String postText) {
		postTweet(postText);
	}

	/**
	 * Twitter公認アプリとして認証する
	 */
	private void startAuthorize() {
		// Gives the calling thread a looper if it has none before the AsyncTask is created here.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The request token is kept in a field because onNewIntent needs it later to trade
				// the verifier; any TwitterException leaves the URL null.
				String authorizationUrl = null;

				try {
					// リクエストトークンを取得する
					mRequestToken = mTwitter.getOAuthRequestToken(SmathTweetUtil.TWEET_CALLBACK_URL);

					// 認証のためのURLを取得する
					authorizationUrl = mRequestToken.getAuthorizationURL();
				} catch (TwitterException e) {
				}

				return authorizationUrl;
			}
			@Override
			protected void onPostExecute(String url) {
				// A null URL means no request token was obtained, so only a failure toast is
				// shown.
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					SmathUtil.showSimpleToast(context, "認証に失敗しました。", Toast.LENGTH_SHORT, Gravity.CENTER);
				}
			}
		};

		task.execute();
	}

	/**
	 * アクセストークンを取得して、認証する
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Acts only on a callback whose data starts with the non-empty callback URL stored by
		// execOpenSpecialTweet, and only once the tweet dialog exists.
		if (intent != null && intent.getData() != null && SmathTweetUtil.TWEET_CALLBACK_URL.length() != 0 && intent.getData().toString().startsWith(SmathTweetUtil.TWEET_CALLBACK_URL) && tweetDialog != null) {
			String verifier = intent.getData().getQueryParameter("oauth_verifier");
			// No verifier means authorization did not finish in the browser, so the dialog closes
			// and no token exchange is tried.
			if (verifier == null) {
				tweetDialog.onCloseDialog();
				return;
			}

			// Trades the verifier for an access token off the UI thread; a failure gives null,
			// which shows the failure toast.
			AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(String... params) {
					AccessToken receivedAccessToken;
					try {
						// Access Tokenを取得する
						receivedAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
					} catch (TwitterException e) {
						e.printStackTrace();
						receivedAccessToken = null;
					}
					return receivedAccessToken;
				}

				@Override
				protected void onPostExecute(AccessToken accessToken) {
					if (accessToken != null) {
						//成功
						SmathUtil.showSimpleDialog(context, "認証に成功しました。", "では募集しましょう！", "OK");
						successOAuth(accessToken);
					} else {
						//失敗
						SmathUtil.showSimpleToast(context, "認証に失敗しました。", Toast.LENGTH_SHORT, Gravity.CENTER);
					}
				}
			};

			task.execute(verifier);
		}
	}

	/**
	 * アクセストークンを取得できたときの処理
	 * @param accessToken 取得したユーザーのアクセストークン
	 */
	private void successOAuth(AccessToken accessToken) {
		// The token is stored before the dialog is redrawn, so a later postTweet passes its
		// hasAccessToken check.
		SmathTweetUtil.storeAccessToken(this, accessToken);
		onOpenTweetDialog();
	}

	/**
	 * ツイートを投稿する
	 * @param tweetText 投稿するツイートの本文
	 */
	private void postTweet(String tweetText) {
		// Without a stored token nothing is sent; the dialog closes with an error message.
		if (!SmathTweetUtil.hasAccessToken(this)) {
			SmathUtil.showSimpleDialog(context, "投稿に失敗しました。", "先にTwitterのサインインを\nお願いします","とじる");
			tweetDialog.onCloseDialog();//onClose
			return;
		}
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				boolean isPostTweet;

				try {
					// The text comes from params[0] and the image is opened by name from the app's
					// assets. A failed open returns false, which shows the same failure dialog as
					// a TwitterException.
					StatusUpdate status = new StatusUpdate(params[0]);
					InputStream mediaFile;
					try{
						//assetManagerから直接読み込み InputStream
						AssetManager aMgr = getResources().getAssets();
						mediaFile = aMgr.open( SmathTweetUtil.TWEET_POST_IMAGE );
					}catch (Exception e){
						return false;
					}
										
					status.media("test", mediaFile);
					mTwitter.updateStatus(status);
					isPostTweet = true;
				} catch (TwitterException e) {
					isPostTweet = false;
				}

				return isPostTweet;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					SmathUtil.showSimpleDialog(context, "募集しました！", "募集していただき\nありがとうございます！\nお礼に魔法の名刺を\nプレゼント致します！", "OK");
					// The flag is written only after a successful post.
					SmathUtil.setIntToUserDefault("SAVED_KEY_IS_BOOST_DONE", 1);
					tweetDialog.onCloseDialog();//onClose
				} else {
					SmathUtil.showSimpleDialog(context, "投稿に失敗しました。", "通信状況もしくは\nTwitter側の仕様かもしれません。\nあと端末によって文字の\n取り扱いが違うのも原因かもしれません。\n(文字数を減らすと何とかなるかも)", "とじる");
					tweetDialog.onCloseDialog();
				}
			}
		};

		task.execute(tweetText);
	}

}
