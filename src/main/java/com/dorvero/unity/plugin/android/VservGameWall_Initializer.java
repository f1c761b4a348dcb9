/*
 * Builds the Bee7 GameWall for an activity and keeps the user's virtual currency total from its
 * rewards in an app-local SharedPreferences file, stored encrypted. The GameWall's reward callback
 * opens the preferences, makes sure an AES key entry exists via generateSecretKey, decrypts the
 * stored total, adds the reward and writes it back through encryptData. The key and the encrypted
 * total live in the same preferences file, under the entry names held in secret_key and
 * sharedParamCurrency. decryptData and encryptData need currencyPreferences to be set first, which
 * only the reward callback does.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.bee7.gamewall.GameWall;
import com.bee7.gamewall.GameWallLogic;
import com.bee7.gamewall.OnAvailableChangeListener;
import com.bee7.sdk.common.Reward;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class VservGameWall_Initializer {
    private String bee7_api_key;
    private String bee7_vendor_id;
    private static final String TAG = "vmax";
    private Context mContext = null;
    /**
     * Holds the last total computed by the reward callback; it is reassigned from the stored value
     * on each reward that finds an existing entry.
     */
    private long existingCurrency = 0;
    private String sharedPrefKey = "vserv_incent";
    private String sharedParamCurrency = "vserv_currency";
    GameWall gameWall;
    public boolean LOGS_ENABLED = false;
    private SharedPreferences currencyPreferences;
    /**
     * Name of the preferences entry holding the Base64 key; secret_value is overwritten with that
     * stored key text on each read.
     */
    private String secret_key = "key";
    private String secret_value = "value";

    /**
     * Reads the Bee7 API key and vendor id from the default SharedPreferences, builds a GameWall
     * with an availability listener and a reward callback, stores it in gameWall and returns it.
     */
    public GameWall getVservGameWallObject(Activity activity) {
        if (LOGS_ENABLED) Log.i(TAG, "getGameWallObject called");
        if (activity == null) {
            if (LOGS_ENABLED) Log.i(TAG, "activity is null");
        }
        mContext = activity.getApplicationContext();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // Missing entries become "", so these values must be saved in default preferences before
        // this call.
        bee7_api_key = prefs.getString("bee7_api_key", "");
        bee7_vendor_id = prefs.getString("bee7_vendor_id", "");

        gameWall = new GameWall(activity, new OnAvailableChangeListener() {
            @Override
            public void onAvailableChange(boolean isAvailable) {

                if (LOGS_ENABLED) Log.i(TAG, "onAvailableChange called ");
                // Reports a button impression only when the game wall, and so its button, became
                // available.
                if (isAvailable) gameWall.onGameWallButtonImpression();
            }
        }, new GameWallLogic.RewardInterface() {
            @Override
            public void giveReward(Reward reward) {
                try {
                    if (LOGS_ENABLED) {
                        Log.d(TAG, "bee7 giveReward");
                        Log.d(TAG, "Received reward: " + reward.toString());
                        Log.d(TAG, "Process received reward: " + reward.getVirtualCurrencyAmount());
                    }
                    // MODE_MULTI_PROCESS exists from Honeycomb on; older devices use the private
                    // mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        currencyPreferences = mContext.getSharedPreferences(sharedPrefKey, Context.MODE_MULTI_PROCESS);
                    } else {
                        currencyPreferences = mContext.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
                    }

                    // Runs before any decrypt or encrypt, because both of them do nothing when the
                    // key entry is absent.
                    generateSecretKey();

                    if (currencyPreferences.contains(sharedParamCurrency)) {
                        String storedCurrency = currencyPreferences.getString(sharedParamCurrency, "0");
                        // decryptData returns 0 on any failure, so an unreadable stored value
                        // restarts the total from the reward alone.
                        existingCurrency = decryptData(storedCurrency);

                        if (reward != null) {
                            // The total is written only when the sum is positive. Example: stored
                            // 100 plus reward 25 gives 125, which is encrypted and saved; stored 0
                            // plus reward 0 gives 0, so nothing is written. A sum that wraps past
                            // Long.MAX_VALUE to a negative value is also skipped.
                            if (existingCurrency < Long.MAX_VALUE && existingCurrency + reward.getVirtualCurrencyAmount() > 0) {
                                existingCurrency = existingCurrency + reward.getVirtualCurrencyAmount();
                                if (LOGS_ENABLED) {
                                    Log.i(TAG, "total currency  : " + existingCurrency);
                                    Log.d(TAG, "Process received reward existingCurrency12 : "
                                            + existingCurrency);
                                }
                                encryptData(existingCurrency);
                            }
                        }
                    } else if (reward != null) {
                        if (LOGS_ENABLED) Log.i(TAG, "reward.getVirtualCurrencyAmount  : " + reward.getVirtualCurrencyAmount());
                        encryptData(reward.getVirtualCurrencyAmount());
                    }
                } catch (Exception e) {
                    // The reward is not saved, and the exception is logged only when LOGS_ENABLED
                    // is true.
                    if (LOGS_ENABLED)
                        Log.e(TAG, "Exception :" + e.toString() + " message " + e.getMessage());

                }
            }
        }, bee7_api_key, bee7_vendor_id, true);
        return gameWall;
    }

    /**
     * Reuses the stored key if there is one; otherwise makes a 128-bit AES key from a
     * SHA1PRNG-seeded KeyGenerator, Base64-encodes it and saves it. If generation fails, nothing
     * is saved and "" is returned.
     */
    private String generateSecretKey() {
        String basekeyString = "";
        if (currencyPreferences.contains(secret_key)) {
            secret_value = currencyPreferences.getString(secret_key, "");
            basekeyString = secret_value;
        } else {
            try {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                KeyGenerator kg = KeyGenerator.getInstance("AES");
                kg.init(128, sr);
                SecretKey originalKey = new SecretKeySpec(kg.generateKey().getEncoded(), "AES");
                basekeyString = Base64.encodeToString(originalKey.getEncoded(), Base64.DEFAULT);
                // commit writes synchronously, so encryptData and decryptData, called right after,
                // already see the new key.
                currencyPreferences.edit().putString(secret_key, basekeyString).commit();
            } catch (Exception e) {
                if (LOGS_ENABLED) Log.e(TAG, "AES secret key spec error");
                e.printStackTrace();
            }
        }
        return basekeyString;
    }

    /**
     * Base64-decodes the stored key and the given ciphertext, decrypts them and parses the UTF-8
     * plaintext as a decimal long, for example "125" gives 125. It returns 0 when the key entry is
     * missing, the plaintext is empty, or any step throws.
     */
    public long decryptData(String encryptedCurrency) {
        long currency = 0;
        try {
            if (currencyPreferences.contains(secret_key)) {
                secret_value = currencyPreferences.getString(secret_key, "");
                // Both methods use the same "AES" transformation, so the provider's default mode
                // and padding match between encryption and decryption.
                Cipher c = Cipher.getInstance("AES");
                byte[] encodedKey = Base64.decode(secret_value, Base64.DEFAULT);
                SecretKey originalKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
                c.init(Cipher.DECRYPT_MODE, originalKey);
                byte[] val = c.doFinal(Base64.decode(encryptedCurrency, Base64.DEFAULT));
                String valStr=new String(val, "UTF-8");
                if(!valStr.equals("")) currency = Long.parseLong(valStr);
            }
        } catch (Exception e) {
            if (LOGS_ENABLED) Log.e(TAG, "AES decryption error");
        }
        return currency;
    }

    /**
     * Encrypts the decimal text of currency, for example 125 as "125", with the stored key,
     * Base64-encodes it and commits it under sharedParamCurrency. Without a key entry, or on any
     * exception, nothing is written.
     */
    public void encryptData(long currency) {
        try {
            Cipher c = Cipher.getInstance("AES");
            if (currencyPreferences.contains(secret_key)) {
                secret_value = currencyPreferences.getString(secret_key, "");
                byte[] encodedKey = Base64.decode(secret_value, Base64.DEFAULT);
                SecretKey originalKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
                c.init(Cipher.ENCRYPT_MODE, originalKey);
                byte[] encVal = c.doFinal(String.valueOf(currency).getBytes("UTF-8"));
                String encCurr = Base64.encodeToString(encVal, Base64.DEFAULT);
                currencyPreferences.edit().putString(sharedParamCurrency, encCurr).commit();
            }
        } catch (Exception e) {
            if (LOGS_ENABLED) Log.i(TAG, "AES encryption error");
        }
    }
}
