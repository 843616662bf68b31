/*
 * Coordinates in-app billing around one shared static IabHelper. init sets the helper up;
 * queryInventory loads product details and owned purchases; startPayment runs a purchase inside
 * InAppBillingActivity or directly on the current activity; consumeProduct consumes a stored
 * purchase by order id. Shared static state links these calls: orderedPurchases holds purchases
 * not yet consumed, isProcessing blocks a second purchase flow, and isResumeBlock skips one
 * resumePayment replay right after a purchase succeeds. queryInventory, startPayment and
 * resumePayment do nothing until setup has succeeded, and all results return to native code
 * through Delegate.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import jp.co.gu3.Ggx;

public class PaymentKit
{
	/**
	 * The same code is passed to launchPurchaseFlow and reused when a cancel result is fed back to
	 * the helper.
	 */
	static final int REQUEST_CODE = 10001;
	public static com.android.billing.util.IabHelper IabHelper = null;

	public enum LaunchMode{
		LAUNCH_NEW_ACTIVITY,
		LAUNCH_MAIN_ACTIVITY,
	}
	/**
	 * Set by launchPurchaseFlow and cleared by unlock or by a launch failure.
	 */
	protected static boolean isProcessing = false;
	/**
	 * Set after a successful purchase so the next resumePayment does not deliver that purchase
	 * again; resumePayment, consumeProduct and unlock clear it.
	 */
	protected static boolean isResumeBlock = false;

	static final Pattern titleSuffixRegex = Pattern.compile("\\s\\(.*\\)$");
	/**
	 * Filled by purchase success and inventory queries; entries leave only in onConsumeFinished.
	 */
	static final ConcurrentHashMap<String, Purchase> orderedPurchases = new ConcurrentHashMap<String, Purchase>();
	static LaunchMode launchMode = LaunchMode.LAUNCH_NEW_ACTIVITY;

	public static void setLaunchMode(LaunchMode mode){
		launchMode = mode;
	}
	
	public static Activity getCurrentActivity() {
		return Ggx.getCurrentActivity();
	}

	public static void initWithResourceId(String key) {
		// The key has the form "type/name", e.g. "string/billing_key" looks up a string resource
		// named billing_key; a key without a slash throws on ids[1].
		String[] ids = key.split("/");
		PaymentKit.init(getCurrentActivity().getString(getCurrentActivity().getResources().getIdentifier(ids[1], ids[0], getCurrentActivity().getPackageName())));
	}
	public static void init(String key)
	{
		// Flags are reset so a re-initialisation does not inherit a lock from an earlier flow.
		isProcessing = false;
		isResumeBlock = false;
		final IabHelper helper = new IabHelper(getCurrentActivity(), key);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// The old helper is disposed only when the new setup finishes, whether it
				// succeeded or failed; after a failure IabHelper stays null.
				if (IabHelper != null) {
					IabHelper.dispose();
					IabHelper = null;
				}
				if (result.isSuccess()) {
					IabHelper = helper;
					Delegate.onCallbackMessage(result.getMessage(), DelegateType.SETUP_SUCCEEDED);
				} else {
					Delegate.onCallbackMessage(result.getMessage(), DelegateType.SETUP_FAILED);
				}
			}
		});
	}

	public static void dispose() {
		if (IabHelper != null) {
			IabHelper.dispose();
			IabHelper = null;
		}
	}

	static IabHelper.QueryInventoryFinishedListener onQueryInventoryFinished = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("PaymentKit", "finished queryInventory()");
			if (result.isFailure()) {
				Delegate.onCallbackMessage(result.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
			} else {
				// Product details go out first, then owned purchases are merged into
				// orderedPurchases and replayed by resumePayment.
				List<SkuDetails> details = inventory.getAllSkuDetails();
				Delegate.onUpdateProductDetails(details.toArray(new SkuDetails[details.size()]));

				for (Purchase purchase : inventory.getAllPurchases()) {
					orderedPurchases.put(purchase.getOrderId(), purchase);
				}
				resumePayment();
			}
		}
	};

	public static void queryInventory(final String[] ids) {
		if (IabHelper != null) {
			final List<String> skus = new ArrayList<String>();
			Collections.addAll(skus, ids);
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Any exception thrown while starting the query is reported as
						// QUERY_INVENTORY_FAILED instead of escaping the UI thread.
						IabHelper.queryInventoryAsync(true, skus, onQueryInventoryFinished);
					} catch (Exception e) {
						Delegate.onCallbackMessage(e.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
					}
				}
			});
		}
	}

	public static void resumePayment() {
		// Every unconsumed purchase is replayed to native code unless a flow is running or a
		// purchase was just delivered.
		if (IabHelper != null && !isProcessing && !isResumeBlock) {
			Log.d("PaymentKit", "start resumePayment()");
			if (orderedPurchases.size() > 0) {
				Delegate.onPurchaseSucceeded(orderedPurchases.values().toArray(new Purchase[orderedPurchases.size()]));
			}
		}
		// The block covers exactly one call: it is cleared whether or not the replay ran.
		isResumeBlock = false;
	}

	public static void startPayment(final String productId) {
		startPayment(productId, "paymentPayload");
	}

	public static void startPayment(final String productId, final String payload) {
		if (IabHelper == null) {
			return;
		}

		// A product with an unconsumed purchase is reported as already owned, and no flow starts.
		for (Purchase purchase : orderedPurchases.values()) {
			if (purchase.getSku().equals(productId)) {
				Delegate.onCallbackMessage(productId, DelegateType.PURCHASE_ALREADY_OWNED);
				return;
			}
		}

		final Activity activity = getCurrentActivity();
		switch (launchMode){
		case LAUNCH_NEW_ACTIVITY:
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Start activity because it is needed to pass the result to onActivityResult()
					Intent intent = new Intent(activity, InAppBillingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					intent.putExtra("productId", productId);
					intent.putExtra("payload", payload);
					activity.startActivity(intent);
				}
			});
			break;
		case LAUNCH_MAIN_ACTIVITY:
			// Runs on the calling thread; the result reaches onPurchaseFinished only if the
			// current activity passes its onActivityResult on to handleActivityResult.
			launchPurchaseFlow(activity, productId, payload);
			break;
		}
	}

	static boolean launchPurchaseFlow(final Activity activity, String productId, String payload)
	{
		// Returns true only when the flow was launched; the outcome arrives later through
		// onPurchaseFinished.
		if (isProcessing) {
			return false;
		}
		if (IabHelper == null) {
			return false;
		}

		isProcessing = true;
		try {
			IabHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE, onPurchaseFinished, payload);
		} catch (Exception e) {
			Log.e("PaymentKit", e.getMessage());
			isProcessing = false;
			// On a launch failure the lock is released, a cancel with null data is fed to the
			// helper, and the failure is reported.
			IabHelper.handleActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
			Delegate.onCallbackMessage(e.getMessage(), DelegateType.PURCHASE_FAILED);
			return false;
		}
		return true;
	}

	static IabHelper.OnIabPurchaseFinishedListener onPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// Unlocking first lets a new purchase start even when the purchase itself failed.
			unlock();
			Log.d("InAppBillingActivity", "onIabPurchaseFinished: " + result.getResponse());

			switch (result.getResponse()) {
			// canceled
			case -1005:
			case 1:
				Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_CANCELED);
				break;
			// succeeded
			case 0:
				orderedPurchases.put(purchase.getOrderId(), purchase);
				isResumeBlock = true;
				// Delivered immediately, while isResumeBlock stops the following resumePayment
				// from sending it again.
				Delegate.onPurchaseSucceeded(new Purchase[]{purchase});
				break;
			// failed
			default:
				Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_FAILED);
				break;
			}
			// Sent after every outcome, following the specific message above.
			Delegate.onPurchaseFinished(result.isSuccess());
		}
	};

	public static void consumeProduct(final String orderId) {
		Log.d("PaymentKit", "start finishedPurchase()");
		// An unknown order id consumes nothing and only clears the block. On IllegalStateException
		// the UI-thread loop sleeps one second and retries; an interrupt ends it.
		synchronized (orderedPurchases) {
			if (orderedPurchases.containsKey(orderId)) {
				getCurrentActivity().runOnUiThread(new Runnable() { public void run() {
					// Retry every second while the helper is busy
					while (true) {
						try {
							Purchase purchase = orderedPurchases.get(orderId);
							IabHelper.consumeAsync(purchase, PaymentKit.onConsumeFinished);
							break;
						} catch (IllegalStateException e) {
							Log.e("PaymentKit", "finishedPurchase() " + e.getMessage());
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								Log.e("PaymentKit", "finishedPurchase() " + e1.getMessage());
								break;
							}
						}
					}
				}});
			}

			isResumeBlock = false;
		}
	}

	public static void unlock() {
		isProcessing = false;
		isResumeBlock = false;
	}

	static IabHelper.OnConsumeFinishedListener onConsumeFinished = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// The entry is removed whatever the consume result, so a failed consume is not
			// replayed.
			orderedPurchases.remove(purchase.getOrderId());
			Log.d("PaymentKit", "comsumed " + result + " " + purchase);
		}
	};

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true when the helper handled the request code; IabHelper must be non-null here.
        return IabHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
