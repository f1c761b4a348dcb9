/*
 * Stand-in for the Flurry analytics agent (an analytics service that is not rebuilt here): it
 * keeps the app id it was initialized with.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static String apiKey;
	private static boolean logEnabled;
	private static int logLevel = Log.WARN;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void init(Context context, String key) {
		apiKey = key;
		if (logEnabled) {
			Log.println(logLevel, "FlurryAgent", "init " + key);
		}
	}

	public static void onStartSession(Context context, String key) {
		if (logEnabled) {
			Log.println(logLevel, "FlurryAgent", "session started " + key);
		}
	}

	public static String getApiKey() {
		return apiKey;
	}
}
