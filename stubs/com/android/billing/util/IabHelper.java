// Stand-in for Google Play's in-app billing helper. It answers unpaid: the purchase flow's answer
// comes back to the launching activity's onActivityResult (posted on the main looper, as when Play's
// dialog closes) with RESULT_CANCELED and RESPONSE_CODE 1 (user canceled). Only code among the tests
// can set `paid` (package-private); then the answer is RESULT_OK with the purchase JSON and its
// signature, and the purchase is owned until consumed. Product details come from catalog.json here.
package com.android.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static boolean paid = false;
	static final List<Purchase> owned = new ArrayList<Purchase>();
	private static final Map<String, String> issued = new HashMap<String, String>();

	private final String key;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<Integer, OnIabPurchaseFinishedListener> pending = new HashMap<Integer, OnIabPurchaseFinishedListener>();
	private boolean setupDone = false;

	public IabHelper(Context ctx, String base64PublicKey) {
		key = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Setup here succeeds on any non-empty key and never contacts the Play billing service,
		// unlike Google's helper, which binds to that service.
		setupDone = key != null && key.length() > 0;
		listener.onIabSetupFinished(setupDone ? new IabResult(0, "Setup successful.")
				: new IabResult(3, "Billing service unavailable: no public key."));
	}

	public void dispose() {
		setupDone = false;
		pending.clear();
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final Inventory inv = new Inventory();
		IabResult result = new IabResult(0, "Inventory refresh successful.");
		// The result is built on the calling thread and only posted to the main looper, whereas
		// Google's helper queries on a background thread.
		try (InputStream in = IabHelper.class.getResourceAsStream("catalog.json")) {
			JSONArray catalog = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (String sku : querySkuDetails && moreSkus != null ? moreSkus : new ArrayList<String>()) {
				for (int i = 0; i < catalog.length(); i++) {
					if (catalog.getJSONObject(i).getString("productId").equals(sku)) {
						inv.skuDetails.add(new SkuDetails(catalog.getJSONObject(i)));
					}
				}
			}
			synchronized (owned) {
				inv.purchases.addAll(owned);
			}
		} catch (Exception e) {
			result = new IabResult(-1002, "Error refreshing inventory: " + e);
		}
		final IabResult answer = result;
		main.post(new Runnable() { public void run() { listener.onQueryInventoryFinished(answer, inv); } });
	}

	public void launchPurchaseFlow(final Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		pending.put(requestCode, listener);
		final Intent data = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		data.putExtra("RESPONSE_CODE", 1);
		if (paid) {
			try {
				String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", act.getPackageName())
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", extraData).put("purchaseToken", UUID.randomUUID().toString()).toString();
				byte[] digest = MessageDigest.getInstance("SHA-256").digest((key + json).getBytes(StandardCharsets.UTF_8));
				String signature = Base64.getEncoder().encodeToString(digest);
				synchronized (owned) {
					owned.add(new Purchase(json, signature));
					issued.put(json, signature);
				}
				resultCode = Activity.RESULT_OK;
				data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		final int answer = resultCode;
		main.post(new Runnable() { public void run() {
			try {
				Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				onActivityResult.setAccessible(true);
				onActivityResult.invoke(act, requestCode, answer, data);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		} });
	}

	/** The store's own record, as a server asks it: whether it issued this signed purchase data. */
	public static boolean issued(String signedData, String signature) {
		synchronized (owned) {
			return signature != null && signature.equals(issued.get(signedData));
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = pending.remove(requestCode);
		if (listener == null) {
			return false;
		}
		IabResult result;
		Purchase purchase = null;
		int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
		if (data == null) {
			result = new IabResult(-1002, "Null data in IAB activity result.");
		} else if (resultCode == Activity.RESULT_OK && response == 0) {
			try {
				// The signature is not checked against the key here, while Google's sample helper
				// verifies it and reports -1003 on a mismatch.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(0, "Success");
			} catch (Exception e) {
				result = new IabResult(-1002, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(response != 0 ? response : -1005, "User canceled.");
		} else {
			result = new IabResult(response != 0 ? response : -1006, "Problem purchasing item.");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		boolean consumed = false;
		synchronized (owned) {
			for (Purchase p : owned) {
				if (p.getOrderId().equals(purchase.getOrderId())) {
					consumed = owned.remove(p);
					break;
				}
			}
		}
		final IabResult result = consumed ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
				: new IabResult(8, "Item not owned: " + purchase.getSku());
		main.post(new Runnable() { public void run() { listener.onConsumeFinished(purchase, result); } });
	}
}
