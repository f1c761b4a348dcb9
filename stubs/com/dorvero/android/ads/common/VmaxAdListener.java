/*
 * Stand-in for the ad SDK's listener class (an ad service that is not rebuilt here): every event
 * does nothing unless a subclass overrides it.
 */
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;

public class VmaxAdListener {
	public VmaxAdView didFailedToLoadAd(String error) {
		return null;
	}

	public VmaxAdView didFailedToCacheAd(String error) {
		return null;
	}

	public void adViewDidLoadAd(VmaxAdView view) {
	}

	public void adViewDidCacheAd(VmaxAdView view) {
	}

	public void didInteractWithAd(VmaxAdView view) {
	}

	public void willPresentAd(VmaxAdView view) {
	}

	public void willDismissAd(VmaxAdView view) {
	}

	public void willLeaveApp(VmaxAdView view) {
	}

	public void onAdCollapsed() {
	}

	public void onAdExpand() {
	}

	public void onVideoView(boolean isVideoComplete, int watchedMillis, int totalDurationMillis) {
	}
}
