/*
 * Gives static access to the Unity player's current Activity and posts work to its UI thread.
 */
package jp.co.gu3;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class Ggx {
	public static Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}

	public static void runOnMainThread(Runnable runnable) {
		getCurrentActivity().runOnUiThread(runnable);
	}
}
