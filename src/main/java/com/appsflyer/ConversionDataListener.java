package com.appsflyer;

import java.util.Map;

/**
 * Hears the install conversion data asked for with getConversionData.
 */
public interface ConversionDataListener {
    void onConversionDataLoaded(Map<String, String> conversionData);

    /**
     * Called with the error text when no conversion data can be had.
     */
    void onConversionFailure(String errorMessage);
}
