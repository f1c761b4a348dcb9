/*
 * Stand-in for the ad SDK's entry point (an ad service that is not rebuilt here).
 */
package com.dorvero.android.ads.api;

import android.app.Activity;

public class VmaxSdk {
	public static final String SDK_VERSION = "3.5.0-standin";
	/** The stand-in needs no set-up: its ad views work without it. */
	public static void init(Activity activity) {
	}

	public static String getSDKVersion() {
		return SDK_VERSION;
	}
}
