package com.appsflyer;

/**
 * Logs messages with the dev key masked, all but its last four characters.
 */
public class LogMessages {
    private static String devKey;

    public static void setDevKey(String key) {
        devKey = key;
    }

    public static void logMessageMaskKey(String message) {
        // Keys of four characters or fewer are not masked. Key "abcdef12" appears as "****ef12".
        if (devKey != null && devKey.length() > 4 && message != null) {
            StringBuilder mask = new StringBuilder();
            for (int i = 0; i < devKey.length() - 4; i++) {
                mask.append('*');
            }
            message = message.replace(devKey, mask + devKey.substring(devKey.length() - 4));
        }
        AFLogger.afLog(message);
    }
}
