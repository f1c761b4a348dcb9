/*
 * Stand-in for the ad SDK's listener of mediation adapters (an ad service that is not rebuilt
 * here).
 */
package com.dorvero.android.ads.mediation.partners;

import android.view.View;

public interface VmaxCustomAdListener {
	void onAdLoaded();

	void onAdLoaded(View adView);

	void onAdFailed(int errorCode);

	void onAdShown();

	void onAdDismissed();

	void onAdClicked();

	void onLeaveApplication();

	void onAdCollapsed();

	void onAdExpand();

	void onVideoView(boolean isVideoComplete, int watchedMillis, int totalDurationMillis);
}
