// Stand-in for Google Play billing's SkuDetails: a product's details, read from the store's JSON
// (here an entry of the stand-in's catalog.json).
package com.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject json;

	public SkuDetails(JSONObject json) throws JSONException {
		this.json = json;
		json.getString("productId");
	}

	public String getSku() { return json.optString("productId"); }
	public String getTitle() { return json.optString("title"); }
	public String getDescription() { return json.optString("description"); }
	public String getPrice() { return json.optString("price"); }
	public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
	public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
	public String toString() { return "SkuDetails:" + json; }
}
