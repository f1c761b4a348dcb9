/*
 * Lets Unity create a reward video tied to a named wallet element, attach a delegate, and choose
 * which SDK popups to allow. Constructors and setDelegate all post to the UI thread of the
 * activity captured at creation, so they run in call order and setDelegate sees the rewardVideo
 * the constructor set. The delegate forwards playback errors, interruptions and completions to a
 * Unity GameObject via UnitySendMessage, using the static callbackHandlerName. Its popup hooks
 * read the boolean fields at each call, so the setters take effect even after setDelegate.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.dorvero.android.ads.reward.RewardVideo;
import com.dorvero.android.ads.reward.RewardVideoCollection;
import com.dorvero.android.ads.reward.RewardVideoDelegate;
import com.dorvero.android.ads.wallet.Wallet;
import com.dorvero.android.ads.wallet.WalletElement;

public class RewardVideoPlugin {
    private boolean log_Enabled = true;
    /**
     * Static, so every RewardVideoPlugin shares one Unity callback target; while it is null,
     * delegate events are dropped.
     */
    static String callbackHandlerName;
    private Activity activity = UnityPlayer.currentActivity;
    private RewardVideo rewardVideo;
    /**
     * Read live by the delegate's handle*Popup methods through the enclosing instance, not copied
     * when the delegate is made.
     */
    private boolean prePopupEnabled = true;
    private boolean postPopupEnabled = true;
    private boolean noFillPopupEnabled = true;
    private boolean impressionCapPopupEnabled = true;
    private boolean adInterruptedPopupEnabled = true;
    private String postPopupMessage;
    private String postPopupTitle;

    public RewardVideoPlugin(final String walletElementName) {
        // IMPORTANT : WalletElement object should be passed to couple the user with RewardVideo Object
        if(log_Enabled)Log.i("Log", "RewardVideoPlugin created");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Wallet wallet = Wallet.getInstance(activity);
                WalletElement walletElement = wallet.getWalletElement(walletElementName);
                // An unknown wallet element name only logs; rewardVideo stays null and a later
                // setDelegate only logs too.
                if(walletElement != null){
                    RewardVideoCollection rewardVideoCollection = RewardVideoCollection.getInstance(activity);
                    rewardVideo = rewardVideoCollection.addRewardVideoElement(walletElementName, walletElement);
                }else{
                    if(log_Enabled)Log.i("unity", "Wallet Element is null, so Reward Video object not created");
                }
            }
        });
    }

    /**
     * Looks the wallet element up by walletElementName but registers the video under rewardName,
     * so the collection key and the wallet element name can differ.
     */
    public RewardVideoPlugin(final String walletElementName, final String rewardName) {
        // IMPORTANT : WalletElement object should be passed to couple the user with RewardVideo Object
        if(log_Enabled)Log.i("Log", "RewardVideoPlugin created");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Wallet wallet = Wallet.getInstance(activity);
                WalletElement walletElement = wallet.getWalletElement(walletElementName);
                if(walletElement != null){
                    RewardVideoCollection rewardVideoCollection = RewardVideoCollection.getInstance(activity);
                    rewardVideo = rewardVideoCollection.addRewardVideoElement(rewardName, walletElement);
                }else{
                    if(log_Enabled)Log.i("unity", "Wallet Element is null, so Reward Video object not created");
                }
            }
        });
    }

    /**
     * Must follow a constructor; because both post to the same UI thread queue, calling it right
     * after construction still finds rewardVideo set, unless the wallet element lookup failed.
     */
    public void setDelegate() {
        if(log_Enabled)Log.i("unity", "setDelgate called");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rewardVideo == null) {
                    if(log_Enabled)Log.i("unity", "Reward Video object is null, so delegate not set");
                    return;
                }
                // Each event callback sends a message whose method name matches the callback name
                // to the GameObject named by callbackHandlerName, with a string argument.
                rewardVideo.setDelegate(new RewardVideoDelegate(activity) {

                    @Override
                    public void onRewardVideoPlaybackError(String error) {
                        try {
                            if (callbackHandlerName != null) {
                                if(log_Enabled)Log.i("unity", "onRewardVideoPlaybackError");
                                UnityPlayer.UnitySendMessage(callbackHandlerName, "onRewardVideoPlaybackError", error);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRewardVideoInterrupted(String error){
                        try {
                            if (callbackHandlerName != null) {
                                if(log_Enabled)Log.i("unity", "onRewardVideoInterrupted");
                                UnityPlayer.UnitySendMessage(callbackHandlerName, "onRewardVideoInterrupted",error);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRewardVideoCompleted(long reward) {
                        try {
                            if (callbackHandlerName != null) {
                                    if(log_Enabled)Log.i("unity", "onRewardVideoCompleted");
                                    // The reward is sent as its decimal text, for example 50
                                    // becomes "50".
                                    UnityPlayer.UnitySendMessage(callbackHandlerName, "onRewardVideoCompleted", String.valueOf(reward));
                            }else{
                                if(log_Enabled)Log.i("unity", "callbackHandlerName is null");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Each popup hook returns the matching flag's value at the moment the SDK
                    // asks, ignoring the title and message it is given.
                    @Override
                    public boolean handleImpressionCapPopup() {
                        return impressionCapPopupEnabled;
                    }

                    @Override
                    public boolean handleAdInterruptedPopup(String title, String message) {
                        return adInterruptedPopupEnabled;
                    }

                    @Override
                    public boolean handleNoFillPopup(String title, String message) {
                        return noFillPopupEnabled;
                    }

                    @Override
                    public boolean handleShowPostPopup(String title, String message) {
                        return postPopupEnabled;
                    }

                    @Override
                    public boolean handleShowPrePopup(String title, String message) {
                        return prePopupEnabled;
                    }
                });
            }
        });
    }

    public void setPrePopupEnabled(boolean prePopup) {
        if(log_Enabled) Log.i("unity", "prepopup value : "+ prePopup);
        this.prePopupEnabled = prePopup;
    }

    /**
     * Arguments are message first, then title; this only stores them on the instance.
     */
    public void handleShowPostPopupMessage(String message, String title) {
        this.postPopupMessage = message;
        this.postPopupTitle = title;
    }

    /**
     * Takes effect on the next handleShowPostPopup call, with no need to call setDelegate again.
     */
    public void setPostPopupEnabled(boolean postPopup) {
        this.postPopupEnabled = postPopup;
    }

    public void setNoFillPopupEnabled(boolean noFillPopup) {
        this.noFillPopupEnabled = noFillPopup;
    }

    public void setImpressionCapPopupEnabled(boolean impressionCapPopup) {
        this.impressionCapPopupEnabled = impressionCapPopup;
    }

    public void setAdInterruptedPopup(boolean adInterruptedPopup) {
        this.adInterruptedPopupEnabled = adInterruptedPopup;
    }

    /**
     * An instance method writing the static field, so the last call from any instance sets the
     * target for all of them.
     */
    public void setCallbackHandlerName(String callbackHandlerNameParam){
        RewardVideoPlugin.callbackHandlerName = callbackHandlerNameParam;
    }
}
