/*
 * Static helpers for one-off alerts and toasts, and for integer values kept in the
 * SharedPreferences file that cocos2d-x's UserDefault uses. The value helpers take no context of
 * their own and need OreShukatsu.context to be set before they are called.
 */
package com.bravavel.OreShukatsu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

public class SmathUtil {
	/** cocos2d-xのUserDefaultが使うSharedPreferencesのファイル名 */
	private static final String USER_DEFAULT_NAME = "Cocos2dxPrefsFile";

	public static void showSimpleDialog(Context context, String title, String message, String buttonLabel) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		// A null listener means the button only dismisses the dialog.
		alertDialogBuilder.setPositiveButton(buttonLabel, null);
		alertDialogBuilder.show();
	}

	/** はいでurlを開くアラート */
	public static void showLinkAlert(final Activity context, String title, String message, String yesLabel, String noLabel, final String url) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// startActivity throws ActivityNotFoundException if no installed app can view the
				// URL.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		alertDialogBuilder.setNegativeButton(noLabel, null);
		alertDialogBuilder.show();
	}

	public static void showSimpleToast(Context context, String text, int duration, int gravity) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static int getIntFromUserDefaultWithInitValue(String key, int initValue) {
		// An absent key yields initValue; for example "NEVER_SET" with 5 gives 5. A key stored
		// with another type throws ClassCastException.
		return getUserDefault().getInt(key, initValue);
	}

	public static void setIntToUserDefault(String key, int value) {
		// commit writes synchronously, so a read right afterwards sees the new value.
		getUserDefault().edit().putInt(key, value).commit();
	}

	private static SharedPreferences getUserDefault() {
		return OreShukatsu.context.getSharedPreferences(USER_DEFAULT_NAME, Context.MODE_PRIVATE);
	}
}
