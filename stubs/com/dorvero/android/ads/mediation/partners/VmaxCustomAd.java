/*
 * Stand-in for the ad SDK's base class of mediation adapters (an ad service that is not rebuilt
 * here); the SDK loads an adapter, shows it and invalidates it when done.
 */
package com.dorvero.android.ads.mediation.partners;

import android.content.Context;

import java.util.Map;

public abstract class VmaxCustomAd {
	public abstract void loadAd(Context context, VmaxCustomAdListener listener, Map<String, Object> localExtras, Map<String, Object> serverParameters);

	public abstract void showAd();

	public abstract void onInvalidate();
}
