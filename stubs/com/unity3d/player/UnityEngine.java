// Stand-in for the Unity engine's side of the game's native methods: the shadows in this package
// (ShadowDelegate, ShadowAgeSender, ShadowChargeLimitSender, ShadowVerifySender) record here, in
// order, each call the engine received, with its arguments spelled out.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityEngine {
	private static final List<String> received = new ArrayList<String>();

	public static synchronized void receive(String call) {
		received.add(call);
	}

	public static synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	public static synchronized void clear() {
		received.clear();
	}

	static String array(double[] values) {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			s.append(i == 0 ? "" : ", ").append(values[i]);
		}
		return s.append("]").toString();
	}
}
