package com.appsflyer;

import java.security.MessageDigest;
import java.util.Map;

/**
 * SHA-1 hashing. getHashCode gives the request's af_v check value: the SHA-1 of its dev key,
 * timestamp and uid, one after the other.
 */
public class HashUtils {
    public static String toSHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so a digest gives 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Callers get null when hashing fails.
            AFLogger.afLogE("Could not hash", e);
            return null;
        }
    }

    public String getHashCode(Map<String, String> params) {
        // A missing parameter joins as "null": key "k", timestamp "1" and no uid hash "k1null".
        return toSHA1(params.get("appsflyerKey") + params.get("af_timestamp") + params.get("uid"));
    }
}
