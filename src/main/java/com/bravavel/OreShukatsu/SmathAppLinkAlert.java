/*
 * Shows a recommendation dialog for another app at most once per alert version, with the last
 * shown version kept in the user defaults under SMATH_APP_LINK_ALERT_KEY. onDrawAppLinkAlert
 * builds the store address from the app id and shows the dialog. The positive button then opens
 * that address through this object's onClick, and the negative button just closes the dialog.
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

public class SmathAppLinkAlert implements View.OnTouchListener, DialogInterface.OnClickListener{
	public static final String SMATH_APP_LINK_ALERT_KEY = "SMATH_APP_LINK_ALERT_KEY";
	private Activity context;
	private float screenRateWidth = 0;
	private float screenRateHeight = 0;
	private String _appUrl;

	public SmathAppLinkAlert(Context _context) {
		context = (Activity) _context;
		Display display = context.getWindowManager().getDefaultDisplay();
		// Scale factors against a 320x480 base; a 720x1280 display gives 2.25 and about 2.67.
		screenRateWidth = ((float) display.getWidth()) / 320;
		screenRateHeight = ((float) display.getHeight()) / 480;
	}


	/**
	 * _appUrl is set by onDrawAppLinkAlert, so this object must have drawn its dialog first; any
	 * button other than the positive one only closes it.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				
		  		    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_appUrl));				
				context.startActivity(i);					

				break;
			default:
				break;
		}
	}

	/*
		お得な感じのアプリ推奨アラートを表示
	*/
	public void onDrawAppLinkAlert(int alertVer, String appId, String appTitle, String appDesc) {
		// Shows only when alertVer is above the stored value, which starts at 0. With stored 2, an
		// alertVer of 2 shows nothing, while 3 shows the dialog and stores 3.
		int currentVer = SmathUtil.getIntFromUserDefaultWithInitValue(SMATH_APP_LINK_ALERT_KEY, 0);
		if(alertVer > currentVer){
			
				// appId is only the part after the fixed com.bravavel. package prefix; an id of
				// "Game" points to package com.bravavel.Game.
				_appUrl = "https://play.google.com/store/apps/details?id=com.bravavel." + appId;
			

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(appTitle);
			alertDialogBuilder.setMessage(appDesc);
			alertDialogBuilder.setPositiveButton("GETする!!",this);
			alertDialogBuilder.setNegativeButton("いらない",this);
			alertDialogBuilder.show();

			/* 1回出せば覚えるスマート */
			SmathUtil.setIntToUserDefault(SMATH_APP_LINK_ALERT_KEY, alertVer);
		}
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
