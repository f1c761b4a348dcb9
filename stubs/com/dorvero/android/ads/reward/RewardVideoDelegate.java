/*
 * Stand-in for the ad SDK's reward video delegate (an ad service that is not rebuilt here). Each
 * handle*Popup answer says whether the SDK shows that popup.
 */
package com.dorvero.android.ads.reward;

import android.app.Activity;

public abstract class RewardVideoDelegate {
	protected final Activity activity;

	public RewardVideoDelegate(Activity activity) {
		this.activity = activity;
	}

	public abstract void onRewardVideoPlaybackError(String error);

	public abstract void onRewardVideoInterrupted(String error);

	public abstract void onRewardVideoCompleted(long reward);

	public abstract boolean handleImpressionCapPopup();

	public abstract boolean handleAdInterruptedPopup(String title, String message);

	public abstract boolean handleNoFillPopup(String title, String message);

	public abstract boolean handleShowPostPopup(String title, String message);

	public abstract boolean handleShowPrePopup(String title, String message);
}
