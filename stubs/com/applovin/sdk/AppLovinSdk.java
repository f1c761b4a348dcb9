/*
 * Stand-in for part of the AppLovin SDK (an ad service that is not rebuilt here).
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private static boolean initialized;

	public static void initializeSdk(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
