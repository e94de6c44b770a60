/*
 * Shows a two-button alert announcing a new app by name, whose accepting button opens the given
 * URL through SmathUtil.showLinkAlert.
 */
package com.bravavel.OreShukatsu;

import android.app.Activity;
import android.content.Context;

public class SmathNewAppAlert {
	private Activity context;

	public SmathNewAppAlert(Context _context) {
		context = (Activity) _context;
	}

	/*
		新作アプリのお知らせアラートを表示
	*/
	public void onDrawNewAppAlert(String appName, String urlStr) {
		SmathUtil.showLinkAlert(context, "新作アプリのお知らせ", "新作「" + appName + "」を\n公開しました！\n遊んでみませんか？", "見てみる", "いらない", urlStr);
	}
}
