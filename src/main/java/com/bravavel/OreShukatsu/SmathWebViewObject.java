/*
 * Places one WebView over the game at a rectangle given in 320x480 design coordinates, scaled to
 * the display size measured once in the constructor, and can then reload, hide, or stop and remove
 * it. Each loadWebViewAndAdd call creates a new view and replaces the field. The other methods
 * therefore act only on the latest view and need loadWebViewAndAdd to have run first.
 */
package com.bravavel.OreShukatsu;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class SmathWebViewObject {
	private Activity context;
	private float screenRateWidth = 0;
	private float screenRateHeight = 0;
	private WebView webView;

	public SmathWebViewObject(Context _context) {
		context = (Activity) _context;
		Display display = context.getWindowManager().getDefaultDisplay();
		// On a 320x470 display the width rate is 1.0 and the height rate is 470/480; y = 430 then
		// maps to 421.04, which is truncated to 421.
		screenRateWidth = ((float) display.getWidth()) / 320;
		screenRateHeight = ((float) display.getHeight()) / 480;
	}

	/** 320x480の座標でWebViewをゲームの上に表示する */
	public void loadWebViewAndAdd(String url, int x, int y, int width, int height) {
		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		// Both size and margins are truncated toward zero by the int casts.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (screenRateWidth * width), (int) (screenRateHeight * height));
		params.leftMargin = (int) (screenRateWidth * x);
		params.topMargin = (int) (screenRateHeight * y);
		context.addContentView(webView, params);
	}

	public void refreshWebView() {
		webView.reload();
	}

	public void hiddenWebView(int state) {
		// Any state other than 0 hides the view. INVISIBLE still keeps its layout space.
		webView.setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	public void stopWebView() {
		webView.stopLoading();
		((ViewGroup) webView.getParent()).removeView(webView);
	}
}
