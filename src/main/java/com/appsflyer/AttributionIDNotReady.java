package com.appsflyer;

/**
 * Thrown while no conversion data has been received yet.
 */
public class AttributionIDNotReady extends Exception {
    public AttributionIDNotReady() {
        // The message is fixed and the exception carries no cause.
        super("Attribution id is not ready");
    }
}
