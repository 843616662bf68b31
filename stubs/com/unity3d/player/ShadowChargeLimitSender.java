// Stand-in for the Unity engine's receivers of jp.co.gu3.gacct.ChargeLimitSender's native callbacks:
// a Robolectric shadow (extending the AsyncTask shadow, as the sender is an AsyncTask) that records
// each call in UnityEngine.
package com.unity3d.player;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(className = "jp.co.gu3.gacct.ChargeLimitSender")
public class ShadowChargeLimitSender extends ShadowPausedAsyncTask<Object, Integer, Object> {
	@Implementation
	public void onSucceeded(int age, double[] accepts, double[] rejects) {
		UnityEngine.receive("ChargeLimitSender.onSucceeded(" + age + ", " + UnityEngine.array(accepts) + ", " + UnityEngine.array(rejects) + ")");
	}

	@Implementation
	public void onFailure(int status, String error) {
		UnityEngine.receive("ChargeLimitSender.onFailure(" + status + ", " + error + ")");
	}
}
