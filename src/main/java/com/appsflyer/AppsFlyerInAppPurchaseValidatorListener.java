package com.appsflyer;

/**
 * Hears the outcome of validateAndTrackInAppPurchase.
 */
public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    /**
     * Called with the error text when validation fails.
     */
    void onValidateInAppFailure(String error);
}
