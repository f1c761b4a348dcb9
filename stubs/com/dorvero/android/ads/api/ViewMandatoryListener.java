/*
 * Stand-in for the ad SDK's mandatory listener (an ad service that is not rebuilt here).
 */
package com.dorvero.android.ads.api;

public interface ViewMandatoryListener {
	void onConnectionFailure();
}
