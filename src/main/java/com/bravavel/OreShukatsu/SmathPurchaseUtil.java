/*
 * Binds to the Play Store in-app billing service (API version 3) when constructed and reports item
 * details and purchase outcomes to the game through OreShukatsu.eventFromOtherObj. The synchronous
 * and AsyncTask item queries share getSkuDetails and reportItemInfo. A purchase launches the buy
 * intent for a result under REQUEST_CODE. The activity has to pass its activity results to
 * handleActivityResult, which reports the item remembered in purchasingItemId. While service is
 * null (before the connection arrives or after dispose), every call reports BILLING_UNAVAILABLE.
 */
package com.bravavel.OreShukatsu;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Google Play 課金(v3)。結果はイベントIDとレスポンスコードで eventFromOtherObj からゲームへ伝える
 */
public class SmathPurchaseUtil {
	public static final String EVENT_ITEM_INFO = "PURCHASE_ITEM_INFO";
	public static final String EVENT_ITEM_INFO_FAILED = "PURCHASE_ITEM_INFO_FAILED";
	public static final String EVENT_PURCHASED = "PURCHASE_SUCCESS";
	public static final String EVENT_PURCHASE_FAILED = "PURCHASE_FAILED";
	/**
	 * Codes 3 and 6 match the billing API's own response codes, so failures produced here look to
	 * the game like codes the service returns.
	 */
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int ERROR = 6;
	/**
	 * handleActivityResult passes any other request code on to the activity's superclass.
	 */
	public static final int REQUEST_CODE = 10001;

	private OreShukatsu context;
	private IInAppBillingService service;
	/**
	 * Set on every purchase attempt because a failed result carries no product id; a second
	 * purchase started before the first returns overwrites it.
	 */
	private String purchasingItemId;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The connection is delivered asynchronously after bindService, so calls made right
			// after construction still see null.
			service = IInAppBillingService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public SmathPurchaseUtil(Context _context) {
		context = (OreShukatsu) _context;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		context.unbindService(connection);
		service = null;
	}

	public void getPurchaseItemInfoList(String itemIdsStr) {
		reportItemInfo(itemIdsStr, getSkuDetails(itemIdsStr));
	}

	public void getPurchaseItemInfoListAsync(final String itemIdsStr) {
		new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... params) {
				return getSkuDetails(itemIdsStr);
			}

			@Override
			protected void onPostExecute(Bundle details) {
				reportItemInfo(itemIdsStr, details);
			}
		}.execute();
	}

	private Bundle getSkuDetails(String itemIdsStr) {
		Bundle query = new Bundle();
		// A list of "coin,gem" becomes the ids ["coin", "gem"] under the key the billing API
		// reads.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(itemIdsStr.split(","))));
		try {
			// A RemoteException or any other exception becomes null, which reportItemInfo turns
			// into code 3.
			return service == null ? null : service.getSkuDetails(3, context.getPackageName(), "inapp", query);
		} catch (Exception e) {
			return null;
		}
	}

	private void reportItemInfo(String itemIdsStr, Bundle details) {
		// A missing RESPONSE_CODE reads as 0 through Bundle.getInt, so it counts as success.
		int response = details == null ? BILLING_UNAVAILABLE : details.getInt("RESPONSE_CODE");
		try {
			if (response == 0) {
				// Each detail becomes one event with code 0, such as "coin,コイン,¥120". If parsing
				// fails part-way, the events already sent stay sent and a failure with code 6
				// follows.
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					JSONObject item = new JSONObject(json);
					context.eventFromOtherObj(EVENT_ITEM_INFO, item.getString("productId") + "," + item.getString("title") + "," + item.getString("price"), 0);
				}
				return;
			}
		} catch (Exception e) {
			response = ERROR;
		}
		// The failure event carries the whole requested id string unchanged.
		context.eventFromOtherObj(EVENT_ITEM_INFO_FAILED, itemIdsStr, response);
	}

	public void execInAppPurchase(String itemId) {
		purchasingItemId = itemId;
		int response = BILLING_UNAVAILABLE;
		try {
			if (service != null) {
				Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), itemId, "inapp", "");
				response = buyIntentBundle.getInt("RESPONSE_CODE");
				if (response == 0) {
					// On success no event is sent here; the outcome arrives later through
					// handleActivityResult.
					context.startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
					return;
				}
			}
		} catch (Exception e) {
			response = ERROR;
		}
		// For example, an unknown item answered with code 4 is reported as PURCHASE_FAILED with
		// that 4.
		context.eventFromOtherObj(EVENT_PURCHASE_FAILED, itemId, response);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			context.throwResultToSuper(requestCode, resultCode, data);
			return;
		}
		// Null data gives 6. A missing RESPONSE_CODE extra defaults to 0.
		int response = data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", 0);
		try {
			// Success needs both RESULT_OK and code 0. The product comes from the purchase-data
			// JSON, not from purchasingItemId.
			if (resultCode == Activity.RESULT_OK && response == 0) {
				context.eventFromOtherObj(EVENT_PURCHASED, new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"), 0);
				return;
			}
		} catch (Exception e) {
			response = ERROR;
		}
		context.eventFromOtherObj(EVENT_PURCHASE_FAILED, purchasingItemId, response);
	}
}
