package com.appsflyer;

import java.util.Map;

/**
 * Hears the install conversion data and deep link attribution the SDK gets.
 */
public interface AppsFlyerConversionListener {
    /**
     * Called with the install conversion data once it has arrived.
     */
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    /**
     * Called with the attribution data of a deep-link open.
     */
    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
