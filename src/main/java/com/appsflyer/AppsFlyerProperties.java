/*
 * Holds the SDK's settings as a process-wide singleton of text values; the typed setters turn
 * booleans, ints and string arrays into text, and getBoolean parses them back. saveProperties
 * writes the whole map as one JSON object under SAVED_PROPERTIES in the SDK's preferences, and
 * loadProperties merges it back without overwriting keys set during this run. It also holds this
 * run's install referrer, falling back to the stored one, and two flags about where the referrer
 * was seen.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings, kept as text. saveProperties stores them in the SDK's preferences and
 * loadProperties brings back those not set since.
 */
public class AppsFlyerProperties {
    /**
     * Read by AFLogger on every log call; set through enableLogOutput.
     */
    static final String ENABLE_LOG = "shouldLog";
    private static final String ADDITIONAL_CUSTOM_DATA = "additionalCustomData";
    private static final String SAVED_PROPERTIES = "savedProperties";

    private static final AppsFlyerProperties instance = new AppsFlyerProperties();
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    private String referrer;
    private boolean onReceiveCalled;
    private boolean launchCollectedReferrer;

    public enum EmailsCryptType {
        NONE(0), SHA1(1), MD5(2);

        private final int value;

        EmailsCryptType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static AppsFlyerProperties getInstance() {
        return instance;
    }

    public void set(String key, String value) {
        // A null value removes the key, since ConcurrentHashMap cannot hold null; getString then
        // returns null, as for a key never set.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public void set(String key, boolean value) {
        set(key, Boolean.toString(value));
    }

    public void set(String key, int value) {
        set(key, Integer.toString(value));
    }

    /**
     * Stored as JSON array text, e.g. {"a","b"} becomes ["a","b"].
     */
    public void set(String key, String[] values) {
        set(key, new JSONArray(Arrays.asList(values)).toString());
    }

    public String getString(String key) {
        return properties.get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.get(key);
        // parseBoolean gives true only for "true", in any case; any other stored text reads as
        // false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setCustomData(String customData) {
        set(ADDITIONAL_CUSTOM_DATA, customData);
    }

    public void enableLogOutput(boolean enabled) {
        set(ENABLE_LOG, enabled);
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /** The referrer this run received, else the one AppsFlyerLib saved from an earlier broadcast. */
    public String getReferrer(Context context) {
        // A referrer set during this run takes priority over the stored one.
        if (referrer != null) {
            return referrer;
        }
        return context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE)
                .getString(AppsFlyerLib.REFERRER_PREF, null);
    }

    public void setOnReceiveCalled() {
        onReceiveCalled = true;
    }

    public void setLaunchCollectedReferrer() {
        launchCollectedReferrer = true;
    }

    public boolean isLaunchCollectedReferrerd() {
        return launchCollectedReferrer;
    }

    public void saveProperties(Context context) {
        // Replaces any earlier save with a snapshot of all current properties; commit writes at
        // once.
        prefs(context).edit().putString(SAVED_PROPERTIES, new JSONObject(properties).toString()).commit();
    }

    public void loadProperties(Context context) {
        String saved = prefs(context).getString(SAVED_PROPERTIES, null);
        if (saved == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values set before loading win, e.g. saved "shouldLog" = "true" with "false"
                // already set keeps "false".
                if (!properties.containsKey(key)) {
                    properties.put(key, json.getString(key));
                }
            }
        } catch (JSONException e) {
            // Saved text that cannot be parsed is logged as a warning and the current properties
            // are kept.
            AFLogger.afWarnLog("Could not load saved properties: " + e.getMessage());
        }
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
    }
}
