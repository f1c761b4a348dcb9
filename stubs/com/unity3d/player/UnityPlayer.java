/*
 * Stand-in for Unity's player class, which the Unity engine supplies at run time; the engine is
 * not rebuilt here. It holds the current activity and logs each message the plugins send to Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Only logs; Unity delivers the message to that object's method.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("UnityPlayer", "UnitySendMessage(" + object + ", " + method + ", " + message + ")");
	}
}
