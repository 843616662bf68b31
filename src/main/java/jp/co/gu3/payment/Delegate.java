/*
 * Forwards billing results from Java to native code. Each on* method turns billing-library objects
 * into plain PurchaseData or ProductData arrays, or a message plus type. It then posts the
 * matching native method through Ggx.runOnMainThread. onPurchaseSucceeded also records every
 * purchase in PaymentKit.orderedPurchases, keyed by order id, so later consume and already-owned
 * checks can find it.
 */
package jp.co.gu3.payment;

import android.util.Base64;

import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import jp.co.gu3.Ggx;

public class Delegate
{
	static native void callbackMessage(String message, int delegateType);
	/**
	 * The native side receives the enum's ordinal, so reordering DelegateType constants changes
	 * the integers native code sees.
	 */
	public static void onCallbackMessage(final String message, final DelegateType type) {
		Ggx.runOnMainThread(new Runnable() { public void run() { callbackMessage(message, type.ordinal()); } });
	}

	static native void purchaseSucceeded(PurchaseData[] data);
	public static void onPurchaseSucceeded(Purchase[] purchases)
	{
		int n = 0;
		// The array is sized to the input and filled in order by n; an empty input sends an empty
		// array.
		final PurchaseData[] sendData = new PurchaseData[purchases.length];
		for (Purchase purchase : purchases) {
			// A repeated order id replaces the stored purchase rather than adding a second entry.
			PaymentKit.orderedPurchases.put(purchase.getOrderId(), purchase);

			PurchaseData data = new PurchaseData();
			data.orderId = purchase.getOrderId();
			data.productId = purchase.getSku();
			data.signature = purchase.getSignature();
			// The original JSON is Base64-encoded with NO_WRAP, so the string has no line breaks;
			// getBytes uses the platform default charset.
			data.data = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
			sendData[n++] = data;
		}

		Ggx.runOnMainThread(new Runnable() { public void run() { purchaseSucceeded(sendData); } });
	}

	static native void purchaseFinished(boolean isSucceeded);
	public static void onPurchaseFinished(final boolean isSucceeded)
	{
		Ggx.runOnMainThread(new Runnable() { public void run() { purchaseFinished(isSucceeded); } });
	}

	static native void updateProductDetails(ProductData[] products);
	public static void onUpdateProductDetails(SkuDetails[] skus)
	{
		int n = 0;
		final ProductData[] sendData = new ProductData[skus.length];
		for (SkuDetails sku : skus) {
			ProductData data = new ProductData();
			// The greedy pattern strips everything from the first whitespace-plus-parenthesis to
			// the end, e.g. "Coins (Game)" becomes "Coins".
			data.localizedTitle = PaymentKit.titleSuffixRegex.matcher(sku.getTitle()).replaceAll("");
			data.localizedDescription = sku.getDescription();
			data.localizedPrice = sku.getPrice();
			// Micros are converted to units, e.g. 1990000 becomes 1.99.
			data.price = sku.getPriceAmountMicros() / 1000000d;
			data.id = sku.getSku();
			data.currency = sku.getPriceCurrencyCode();
			sendData[n++] = data;
		}

		Ggx.runOnMainThread(new Runnable() { public void run() { updateProductDetails(sendData); } });
	}
}
