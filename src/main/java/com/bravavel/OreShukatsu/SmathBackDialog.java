/*
 * Asks whether to quit the app, in a dialog that embeds a fixed web page. OK calls onFinishApp on
 * the OreShukatsu that opened it. NO, or cancelling with back or a tap outside, calls
 * onDialogClosed so that a later back press can open a new dialog. The constructor's context must
 * be an OreShukatsu, because both buttons cast it to one. Links followed inside the embedded page
 * are passed to an outside ACTION_VIEW activity instead of loading in the dialog.
 */
package com.bravavel.OreShukatsu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class SmathBackDialog implements View.OnTouchListener,DialogInterface.OnClickListener,DialogInterface.OnCancelListener {
	public static final String AD_URL_LARGE = "http://ads.example/ads/ad_large.html";
	private Activity context;
	private float screenRateWidth  = 0;
	private float screenRateHeight = 0;

	public SmathBackDialog(Context _context){
		context = (Activity) _context;
		Display display = context.getWindowManager().getDefaultDisplay();
		// Same 320x480 base scaling as the app link alert; these factors size the embedded view
		// and set its zoom.
		screenRateWidth  = ((float)display.getWidth()) / 320;
		screenRateHeight = ((float)display.getHeight()) / 480;
	}

	public void onClick(DialogInterface dialog, int which){
		switch (which) {

		case DialogInterface.BUTTON_NEGATIVE:
						
			// The cast fails unless the dialog was built with an OreShukatsu.
			OreShukatsu parent = (OreShukatsu)context;
			parent.onDialogClosed();
			
			break;
									
		case DialogInterface.BUTTON_POSITIVE:
							
			// Reuses the variable declared in the negative case, since a switch shares one scope.
			parent = (OreShukatsu)context;
			parent.onFinishApp();
									
			break;
									
		default:
			break;
		}
	}

	public void onCancel(DialogInterface dialog){
		// A cancel is handled exactly like the NO button, so backDialog is cleared in both cases.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	public void onAndroidBackButton(){
	
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context );
			alertDialogBuilder.setTitle("アプリをやめますか？");
			alertDialogBuilder.setPositiveButton("OK",this);
			alertDialogBuilder.setNegativeButton("NO",this);	
			alertDialogBuilder.setOnCancelListener(this);
			
			RelativeLayout lv = new RelativeLayout(context);
			WebView webView = new WebView(context);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.loadUrl(AD_URL_LARGE);
			
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Only the fixed page itself loads in the view; any other URL stops loading and opens
			// in an outside activity.
			webView.setWebViewClient( new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					// other intent
					if(url.equals(AD_URL_LARGE)){
						return false;
					}else{
						view.stopLoading();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity( i );
						return true;
					}
				}
			});
			// A 300x250 box in base units; on 720x1280 this gives 675 by 666 pixels after
			// truncation.
			float viewSizeW = screenRateWidth  * 300;
			float viewSizeH = screenRateHeight * 250;
			lv.addView(webView, new RelativeLayout.LayoutParams((int)viewSizeW, (int)viewSizeH));	
			// Initial zoom as a percentage of the width factor, so a factor of 2.25 gives 225.
			webView.setInitialScale((int)(screenRateWidth * 100));												
			alertDialogBuilder.setView( lv );
			alertDialogBuilder.show();		
	}

	/**
	 * Returns true, so every touch event passed here counts as consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		default:
			break;
		}

		return true;
	}

}
