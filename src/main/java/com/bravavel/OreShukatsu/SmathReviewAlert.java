/*
 * Shows an alert asking for a review, whose accepting button opens this app's own Play Store page,
 * built from the activity's package name.
 */
package com.bravavel.OreShukatsu;

import android.app.Activity;
import android.content.Context;

public class SmathReviewAlert {
	private Activity context;

	public SmathReviewAlert(Context _context) {
		context = (Activity) _context;
	}

	/*
		レビューのお願いアラートを表示
	*/
	public void onDrawReviewAlert() {
		SmathUtil.showLinkAlert(context, "レビューのお願い", "いつも遊んでいただき\nありがとうございます！\nよろしければレビューを\nお願いします。", "レビューする", "あとで", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
	}
}
