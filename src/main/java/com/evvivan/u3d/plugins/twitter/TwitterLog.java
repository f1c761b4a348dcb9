package com.evvivan.u3d.plugins.twitter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Permission checks against Unity's current activity, and the plugin's error log.
 */
class TwitterLog {
	private static final String TAG = "TwitterAgent";

	/**
	 * True when Unity's current activity holds the permission; otherwise, when log is set, the
	 * missing permission is logged with the message.
	 */
	static boolean checkPermission(String permission, boolean log, String message) {
		Activity activity = UnityPlayer.currentActivity;
		// No current activity counts as not granted.
		boolean granted = activity != null
				&& activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		if (!granted && log) {
			logError("Missing permission " + permission + ": " + message);
		}
		return granted;
	}

	static void logError(String message) {
		// Logs at error level under the tag "TwitterAgent", whatever the log switch says.
		Log.e(TAG, message);
	}
}
