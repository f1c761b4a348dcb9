/*
 * Adapts an AppLovin rewarded (incentivized) video to the VmaxCustomAd contract. loadAd reads
 * reward settings from the local extras, preloads an ad and reports load success or failure to the
 * stored VmaxCustomAdListener. showAd plays the preloaded ad and relays display, click, dismissal
 * and playback results to that listener, paying the reward only when playback completes.
 * onInvalidate dismisses the ad and drops the listener, so any callbacks that arrive later are
 * ignored.
 */
package com.dorvero.android.ads.mediation.partners;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.reward.RewardVideo;
import com.dorvero.android.ads.reward.RewardVideoDelegate;

import java.util.Map;

public class AppLovinRewardedVideo extends VmaxCustomAd {

    private AppLovinIncentivizedInterstitial incentivizedInterstitial;
    private VmaxCustomAdListener adListener;
    private Context context;

    /**
     * Stays 0 unless the extras supply "rewardAmount"; this is the value paid to the wallet and
     * the delegate on completion.
     */
    private long rewardAmount = 0;
    private RewardVideo rewardVideo;
    /**
     * Set only when a RewardVideo was found in the extras.
     */
    private RewardVideoDelegate rewardVideoDelegate;


    @Override
    public void loadAd(Context context, VmaxCustomAdListener adListener, Map<String, Object> localExtras, Map<String, Object> serverParameters) {
        try {
            this.context = context;
            this.adListener = adListener;
            Log.i("vmax", "Applovin loadAd");

            // With null extras no reward objects are set, so a completed view still fires
            // onVideoView but pays nothing.
            if (localExtras != null) {
                if (localExtras.containsKey("rewardVideoAd")) {
                    rewardVideo = (RewardVideo) localExtras.get("rewardVideoAd");
                }
                if (rewardVideo != null) {
                    rewardVideoDelegate = rewardVideo.getDelegate();
                }
                if (localExtras.containsKey("rewardAmount")) {
                    // The value must be boxed as a Long; any other type throws, and the catch
                    // below reports the load as failed.
                    rewardAmount = (Long) localExtras.get("rewardAmount");
                }
            }
            // Runs on every load and before create, so the interstitial is built on an initialized
            // SDK.
            AppLovinSdk.initializeSdk(context);
            incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(context);

            // The callbacks read fields through this reference when they fire, not when
            // registered, so clearing adListener in onInvalidate silences them.
            final AppLovinRewardedVideo outer = this;

            incentivizedInterstitial.preload(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    Log.i("vmax", "Applovin adReceived");
                    if(outer.adListener!=null){
                        outer.adListener.onAdLoaded();
                    }
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    Log.i("vmax", "Applovin failedToReceiveAd");
                    if(outer.adListener!=null){
                        // The SDK's errorCode is dropped; every load failure reaches the listener
                        // as code 0.
                        outer.adListener.onAdFailed(0);
                    }
                }
            });

        } catch (Exception ex) {
            // Covers synchronous failures during setup, such as a bad cast of an extra or an SDK
            // exception.
            if (this.adListener != null) {
                adListener.onAdFailed(0);
            }
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    @Override
    public void onInvalidate() {

        try {
            Log.i("vmax", "Applovin onInvalidate");

            if(incentivizedInterstitial!=null){
                incentivizedInterstitial.dismiss();
            }
            // Clearing the listener after dismiss means the adHidden callback raised by dismiss
            // may find it already null.
            adListener = null;
            incentivizedInterstitial = null;

        } catch (Exception ex) {

        }

    }

    @Override
    public void showAd() {

        Log.i("vmax", "Applovin showAd");

        // Requires a completed preload; if none is ready the call returns without invoking any
        // listener.
        if (incentivizedInterstitial.isAdReadyToDisplay()) {

            final AppLovinRewardedVideo outer = this;

            // The context stored by loadAd must be an Activity, since the cast throws otherwise.
            incentivizedInterstitial.show((Activity) context,null,new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd appLovinAd) {
                    Log.i("vmax", "Applovin videoPlaybackBegan");
                }

                @Override
                public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean completed) {
                    Log.i("vmax", "Applovin videoPlaybackEnded: "+completed);

                    // A partial view fires only onVideoView, with completed false, and pays
                    // nothing.
                    if(completed){
                        // Static flag shared by all instances, so it stays set for any code that
                        // reads it afterward.
                        VmaxAdView.isVideoComplete = true;
                        if(outer.rewardVideo!=null){
                            Log.d("vmax", "onVideoGratified award: "+outer.rewardAmount);
                            // Credits the wallet before the delegate is told, so both receive the
                            // same rewardAmount.
                            outer.rewardVideo.getWalletElement().awardVirtualCurrency(outer.rewardAmount);
                        }
                        if(outer.rewardVideoDelegate!=null){
                            Log.d("vmax", "onVideoGratified delegate: ");
                            outer.rewardVideoDelegate.onRewardVideoCompleted(outer.rewardAmount);
                        }
                    }
                    if (outer.adListener != null) {
                        // The percentage viewed is passed as whole units, with the fraction truncated
                        // by the int cast.
                        outer.adListener.onVideoView(completed, (int) percentViewed, 0);
                    }
                }
            }, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    Log.i("vmax", "Applovin adDisplayed");
                    if (outer.adListener != null) {
                        outer.adListener.onAdShown();
                    }
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    Log.i("vmax", "Applovin adHidden");
                    if (outer.adListener != null) {
                        outer.adListener.onAdDismissed();
                    }
                }
            }, new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd appLovinAd) {
                    Log.i("vmax", "Applovin adClicked");
                    if (outer.adListener != null) {
                        outer.adListener.onAdClicked();
                    }
                }
            });
        }
    }

}
