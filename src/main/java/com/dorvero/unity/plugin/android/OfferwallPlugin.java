/*
 * Creates an Offerwall for Unity by finding a named wallet element and registering an offerwall
 * against it in the OfferwallCollection singleton. Both constructors post this work to the UI
 * thread of the activity taken from UnityPlayer.currentActivity, so the offerwall field stays null
 * until that runnable has run.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.dorvero.android.ads.reward.Offerwall;
import com.dorvero.android.ads.reward.OfferwallCollection;
import com.dorvero.android.ads.wallet.Wallet;
import com.dorvero.android.ads.wallet.WalletElement;

public class OfferwallPlugin {
    private boolean log_Enabled = true;
    static String callbackHandlerName;
    /**
     * Taken from UnityPlayer.currentActivity when the instance is created, so a plugin built
     * before Unity sets its activity holds null and the constructor's runOnUiThread call fails.
     */
    private Activity activity = UnityPlayer.currentActivity;
    private Offerwall offerwall;

    public OfferwallPlugin(final String walletElementName) {

        if(log_Enabled)Log.i("Log", "RewardVideoPlugin created");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Wallet wallet = Wallet.getInstance(activity);
                WalletElement walletElement = wallet.getWalletElement(walletElementName);
                // An unknown wallet element name only logs, and offerwall stays null.
                if(walletElement != null){
                    OfferwallCollection offerwallCollection = OfferwallCollection.getInstance(activity);
                    // Registers the offerwall under the wallet element's own name.
                    offerwall = offerwallCollection.addOfferwallElement(walletElementName, walletElement);
                }else{
                    if(log_Enabled)Log.i("unity", "Wallet Element is null, so offerwall object not created");
                }
            }
        });
    }

    /**
     * Looks the wallet element up by walletElementName but registers the offerwall under
     * rewardName, so the collection key and the wallet element name can differ.
     */
    public OfferwallPlugin(final String walletElementName, final String rewardName) {

        if(log_Enabled)Log.i("Log", "RewardVideoPlugin created");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Wallet wallet = Wallet.getInstance(activity);
                WalletElement walletElement = wallet.getWalletElement(walletElementName);
                if(walletElement != null){
                    OfferwallCollection offerwallCollection = OfferwallCollection.getInstance(activity);
                    offerwall = offerwallCollection.addOfferwallElement(rewardName, walletElement);
                }else{
                    if(log_Enabled)Log.i("unity", "Wallet Element is null, so offerwall object not created");
                }
            }
        });
    }
}
