/*
 * Keeps a product catalogue in insertion order and answers each billing call with a Bundle
 * carrying RESPONSE_CODE.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service (Play billing is not rebuilt). It sells the products
 * its maker adds to its catalogue, as a store's console would, and it answers unpaid: it owns
 * nothing, so getPurchases lists nothing and consumePurchase answers 8 (item not owned).
 */
public class StandInBillingStore extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	private final Context mContext;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();

	public StandInBillingStore(Context context) {
		mContext = context;
	}

	public void addProduct(String sku, String type, String title, String price, String description) {
		try {
			// Only five fields per product; Play's details also carry fields such as
			// price_amount_micros and price_currency_code.
			mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
					.put("price", price).put("description", description));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = mCatalogue.get(sku);
			if (product != null && type.equals(product.optString("type"))) {
				details.add(product.toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalogue.containsKey(sku)) {
			return response(4);
		}
		Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}

	protected static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
