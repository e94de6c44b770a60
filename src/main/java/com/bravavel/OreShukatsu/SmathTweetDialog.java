/*
 * Shows a dialog with editable tweet text and a preview image read from the app's assets; initDraw
 * fills it and shows it. The post button hands the text plus SmathTweetUtil.TWEET_APP_URL to
 * OreShukatsu.onPostTweet without dismissing the dialog. The close button dismisses it and then
 * notifies the activity.
 */
package com.bravavel.OreShukatsu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Twitter投稿ダイアログ。本文は編集でき、画像を添えて投稿する
 */
public class SmathTweetDialog extends Dialog implements View.OnClickListener {
	private OreShukatsu context;
	private EditText textView;
	private ImageView imageView;

	public SmathTweetDialog(Context _context) {
		super(_context);
		context = (OreShukatsu) _context;
		setTitle("Twitterで募集");
		setContentView(R.layout.tweet_dialog);
		textView = (EditText) findViewById(R.id.tweet_text);
		imageView = (ImageView) findViewById(R.id.tweet_image);
		findViewById(R.id.tweet_post).setOnClickListener(this);
		findViewById(R.id.tweet_close).setOnClickListener(this);
	}

	public void initDraw(String text, String imageName) {
		textView.setText(text);
		try {
			imageView.setImageBitmap(BitmapFactory.decodeStream(context.getAssets().open(imageName)));
		} catch (IOException e) {
			// A missing asset leaves the dialog without an image instead of failing.
			imageView.setImageDrawable(null);
		}
		show();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.tweet_post) {
			context.onPostTweet(textView.getText() + " " + SmathTweetUtil.TWEET_APP_URL);
		} else {
			onCloseDialog();
			context.onCloseTweetDialog();
		}
	}

	public void onCloseDialog() {
		dismiss();
	}
}
