// Stand-in for the Unity player's activity: it makes itself the engine's current activity and
// shows an empty view where the engine would render.
package com.prime31;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		setContentView(new View(this));
	}
}
