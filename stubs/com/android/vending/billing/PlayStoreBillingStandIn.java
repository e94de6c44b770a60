/* Stand-in for the Play Store's billing service and purchase screen: it gives the details of the items added to it and
   answers every purchase unpaid, unless a test's own call to setPaid(true) pays it. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final HashMap<String, String> items = new HashMap<String, String>();
	private String sku;
	private boolean paid;

	public PlayStoreBillingStandIn(Context context) {
		this.context = context;
	}

	public void addItem(String id, String title, String price) throws JSONException {
		items.put(id, new JSONObject().put("productId", id).put("title", title).put("price", price).toString());
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (items.containsKey(id)) {
				details.add(items.get(id));
			}
		}
		Bundle answer = new Bundle();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		this.sku = sku;
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", items.containsKey(sku) ? 0 : 4);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** The purchase screen's answer to the last buy intent. */
	public Intent purchaseResult() throws JSONException {
		return new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1).putExtra("INAPP_PURCHASE_DATA", paid ? new JSONObject().put("productId", sku).toString() : null);
	}
}
