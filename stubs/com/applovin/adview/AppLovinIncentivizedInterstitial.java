/*
 * Stand-in for AppLovin's rewarded interstitial (an ad service that is not rebuilt here). preload
 * receives an ad once the SDK was initialized; show displays it and plays it to the end after
 * PLAY_MILLIS on the main looper; dismiss during playback ends it not completed.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {
	public static final int PLAY_MILLIS = 2000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AppLovinAd ad;
	private AppLovinAd playing;
	private AppLovinAdVideoPlaybackListener playbackListener;
	private AppLovinAdDisplayListener displayListener;

	private final Runnable playbackEnd = new Runnable() {
		public void run() {
			end(100, true);
		}
	};

	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(AppLovinAdLoadListener listener) {
		if (AppLovinSdk.isInitialized()) {
			ad = new AppLovinAd();
			listener.adReceived(ad);
		} else {
			listener.failedToReceiveAd(-1);
		}
	}

	public boolean isAdReadyToDisplay() {
		return ad != null;
	}

	public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
			AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
		if (ad == null) {
			return;
		}
		playing = ad;
		ad = null;
		this.playbackListener = playbackListener;
		this.displayListener = displayListener;
		displayListener.adDisplayed(playing);
		playbackListener.videoPlaybackBegan(playing);
		handler.postDelayed(playbackEnd, PLAY_MILLIS);
	}

	public void dismiss() {
		if (playing != null) {
			handler.removeCallbacks(playbackEnd);
			end(0, false);
		}
	}

	private void end(double percentViewed, boolean completed) {
		AppLovinAd ended = playing;
		playing = null;
		playbackListener.videoPlaybackEnded(ended, percentViewed, completed);
		displayListener.adHidden(ended);
	}
}
