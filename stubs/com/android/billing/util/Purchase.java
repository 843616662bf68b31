// Stand-in for Google Play billing's Purchase: the store's signed purchase JSON and its signature.
package com.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		this.json = new JSONObject(originalJson);
	}

	public String getOrderId() { return json.optString("orderId"); }
	public String getSku() { return json.optString("productId"); }
	public String getSignature() { return signature; }
	public String getOriginalJson() { return originalJson; }
	public String toString() { return "Purchase:" + originalJson; }
}
