// Stand-in for the Unity engine's receivers of jp.co.gu3.gacct.VerifySender's native callbacks:
// a Robolectric shadow (extending the AsyncTask shadow, as the sender is an AsyncTask) that records
// each call in UnityEngine.
package com.unity3d.player;

import jp.co.gu3.gacct.VerifyData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(className = "jp.co.gu3.gacct.VerifySender")
public class ShadowVerifySender extends ShadowPausedAsyncTask<Object, Integer, Object> {
	@Implementation
	public void onSucceeded(int currentFreeCoin, int currentPaidCoin, int additionalFreeCoin, int additionalPaidCoin, VerifyData d) {
		UnityEngine.receive("VerifySender.onSucceeded(" + currentFreeCoin + ", " + currentPaidCoin + ", " + additionalFreeCoin + ", "
				+ additionalPaidCoin + ", {orderId=" + d.orderId + ", productId=" + d.productId + "})");
	}

	@Implementation
	public void onFailure(int status, String error) {
		UnityEngine.receive("VerifySender.onFailure(" + status + ", " + error + ")");
	}
}
