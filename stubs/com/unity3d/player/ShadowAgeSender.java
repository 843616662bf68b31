// Stand-in for the Unity engine's receivers of jp.co.gu3.gacct.AgeSender's native callbacks:
// a Robolectric shadow (extending the AsyncTask shadow, as the sender is an AsyncTask) that records
// each call in UnityEngine.
package com.unity3d.player;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(className = "jp.co.gu3.gacct.AgeSender")
public class ShadowAgeSender extends ShadowPausedAsyncTask<Object, Integer, Object> {
	@Implementation
	public void onSucceeded() {
		UnityEngine.receive("AgeSender.onSucceeded()");
	}

	@Implementation
	public void onFailure(int status, String error) {
		UnityEngine.receive("AgeSender.onFailure(" + status + ", " + error + ")");
	}
}
