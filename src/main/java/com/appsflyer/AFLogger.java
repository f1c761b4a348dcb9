/*
 * Writes to Android's log under AppsFlyerLib.LOG_TAG at info, debug, warning and error level, each
 * only while the ENABLE_LOG property reads true; while it is unset nothing is logged.
 */
package com.appsflyer;

import android.util.Log;

/**
 * Logs under AppsFlyerLib.LOG_TAG, only while setDebugLog(true) has switched log output on.
 */
public class AFLogger {
    public static void afLog(String message) {
        if (isLogEnabled()) {
            // String.valueOf makes a null message log as the text "null".
            Log.i(AppsFlyerLib.LOG_TAG, String.valueOf(message));
        }
    }

    public static void afDebugLog(String message) {
        if (isLogEnabled()) {
            Log.d(AppsFlyerLib.LOG_TAG, String.valueOf(message));
        }
    }

    public static void afWarnLog(String message) {
        if (isLogEnabled()) {
            Log.w(AppsFlyerLib.LOG_TAG, String.valueOf(message));
        }
    }

    public static void afLogE(String message, Throwable t) {
        if (isLogEnabled()) {
            Log.e(AppsFlyerLib.LOG_TAG, String.valueOf(message), t);
        }
    }

    private static boolean isLogEnabled() {
        return AppsFlyerProperties.getInstance().getBoolean(AppsFlyerProperties.ENABLE_LOG, false);
    }
}
