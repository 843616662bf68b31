// Stand-in for the Unity engine's receivers of jp.co.gu3.payment.Delegate's native methods:
// a Robolectric shadow that records each call in UnityEngine.
package com.unity3d.player;

import jp.co.gu3.payment.Delegate;
import jp.co.gu3.payment.DelegateType;
import jp.co.gu3.payment.ProductData;
import jp.co.gu3.payment.PurchaseData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Delegate.class)
public class ShadowDelegate {
	@Implementation
	protected static void callbackMessage(String message, int delegateType) {
		UnityEngine.receive("callbackMessage(" + DelegateType.values()[delegateType].name() + ", " + message + ")");
	}

	@Implementation
	protected static void purchaseSucceeded(PurchaseData[] data) {
		StringBuilder s = new StringBuilder();
		for (PurchaseData d : data) {
			s.append(s.length() == 0 ? "" : ", ").append("{orderId=").append(d.orderId).append(", productId=").append(d.productId)
					.append(", signature=").append(d.signature).append(", data=").append(d.data).append("}");
		}
		UnityEngine.receive("purchaseSucceeded([" + s + "])");
	}

	@Implementation
	protected static void purchaseFinished(boolean isSucceeded) {
		UnityEngine.receive("purchaseFinished(" + isSucceeded + ")");
	}

	@Implementation
	protected static void updateProductDetails(ProductData[] products) {
		StringBuilder s = new StringBuilder();
		for (ProductData p : products) {
			s.append(s.length() == 0 ? "" : ", ").append("{id=").append(p.id).append(", localizedTitle=").append(p.localizedTitle)
					.append(", localizedDescription=").append(p.localizedDescription).append(", localizedPrice=").append(p.localizedPrice)
					.append(", price=").append(p.price).append(", currency=").append(p.currency).append("}");
		}
		UnityEngine.receive("updateProductDetails([" + s + "])");
	}
}
