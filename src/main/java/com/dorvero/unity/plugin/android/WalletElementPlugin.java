/*
 * Wraps one named wallet element for Unity: it creates the element, forwards its currency updates
 * to a Unity GameObject, and awards or spends amounts sent as strings. Every call posts its work
 * to the UI thread of the activity captured at creation, so these calls run in order after the
 * constructor's runnable has assigned walletElement. Updates reach Unity only when the static
 * callbackHandlerName has been set.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.dorvero.android.ads.wallet.Wallet;
import com.dorvero.android.ads.wallet.WalletElement;
import com.dorvero.android.ads.wallet.WalletListener;

public class WalletElementPlugin {
    private boolean log_Enabled = true;
    static String callbackHandlerName;
    /**
     * Taken from UnityPlayer.currentActivity when the instance is created; all posted work and
     * dialogs use it.
     */
    private Activity activity = UnityPlayer.currentActivity;
    private WalletElement walletElement;
    /**
     * While false, listener events are only sent to Unity and no Toast is shown.
     */
    private boolean toast_enabled = false;
    private String walletElementName;

    /**
     * Creates the wallet element through addWalletElement, unlike the other plugins, which only
     * look one up.
     */
    public WalletElementPlugin(final String walletElementName) {
        this.walletElementName = walletElementName;
        if(log_Enabled)Log.i("Log", "walletElement" + walletElementName);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Wallet wallet = Wallet.getInstance(activity);
                walletElement = wallet.addWalletElement(walletElementName);
            }
        });
    }

    /**
     * Each listener event is sent to Unity only while callbackHandlerName is non-null; events that
     * arrive before it is set are dropped.
     */
    public void setWalletListener() {
        if(log_Enabled)Log.i("Log", "setWalletListener called");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                walletElement.setWalletListener(new WalletListener() {
                    @Override
                    public void onUpdateVirtualCurrency(long totalVirtualCurrency) {
                        if(callbackHandlerName != null){
                            // The total is passed as decimal text, for example 300 becomes "300".
                            UnityPlayer.UnitySendMessage(callbackHandlerName, "onUpdateVirtualCurrency", String.valueOf(totalVirtualCurrency));
                            if(toast_enabled)Toast.makeText(activity, "onUpdateVirtualCurrency "+ totalVirtualCurrency, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onUpdateFailedVirtualCurrency(String message) {
                        if(callbackHandlerName != null){
                            UnityPlayer.UnitySendMessage(callbackHandlerName, "onUpdateFailedVirtualCurrency", message);
                            if(toast_enabled)Toast.makeText(activity, "onUpdateFailedVirtualCurrency "+ message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Static, so the last name set by any WalletElementPlugin applies to all of them; it is
     * separate from RewardVideoPlugin's own static field.
     */
    public void setCallbackHandlerName(String callbackHandlerNameParam){
        WalletElementPlugin.callbackHandlerName = callbackHandlerNameParam;
    }

    /**
     * Returns nothing to the caller, and any result of walletElement.getTotalVirtualCurrency is
     * not used here; it is skipped when walletElement is null.
     */
    public void getTotalVirtualCurrency(){
        if(log_Enabled)Log.i("Log", "getTotalVirtualCurrency called for : "+ walletElementName);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(walletElement != null){
                    walletElement.getTotalVirtualCurrency();
                }
            }
        });
    }

    /**
     * amount must be a whole decimal number that fits in a long. "1.5", "abc" or null throws in
     * parseLong and shows the "Invalid Number" dialog instead. An exception from
     * awardVirtualCurrency itself shows the same dialog.
     */
    public void awardVirtualCurrency(final String amount){
        if(log_Enabled)Log.i("Log", "awardVirtualCurrency");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(walletElement != null){
                        walletElement.awardVirtualCurrency(Long.parseLong(amount));
                    }
                }catch (Exception e){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Invalid Number");
                    builder.setMessage("Please enter only number.");
                    builder.setCancelable(true);

                    builder.setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Parses amount the same way as awardVirtualCurrency, and a failed parse or a thrown exception
     * shows the same dialog. With a null walletElement nothing happens and nothing is logged.
     */
    public void spendVirtualCurrency(final String amount){
        if(log_Enabled)Log.i("Log", "spendVirtualCurrency");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(walletElement != null){
                        walletElement.spendVirtualCurrency(Long.parseLong(amount));
                    }
                }catch (Exception e){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Invalid Number");
                    builder.setMessage("Please enter only number.");
                    builder.setCancelable(true);

                    builder.setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Posted to the UI thread like the other calls, so it runs after the constructor's runnable has
     * set walletElement.
     */
    public void setCurrencyIcon(final String drawableIconName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty icon name only logs, and leaves the element's icon unchanged.
                if(drawableIconName != null && !drawableIconName.equals("")) {
                    if(walletElement != null){
                        walletElement.setCurrencyIconName(drawableIconName);
                        Log.i("unity", "setCurrencyIcon executed "+drawableIconName);
                    }else{
                        Log.i("unity", "walletElement is null");
                    }

                }else{
                    Log.i("unity", "Currency icon is null");
                }
            }
        });
    }
}
