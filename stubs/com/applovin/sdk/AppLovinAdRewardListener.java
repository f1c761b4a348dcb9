/*
 * Stand-in for part of the AppLovin SDK (an ad service that is not rebuilt here).
 */
package com.applovin.sdk;

/**
 * Empty here, unlike AppLovin's listener, which has reward-verification callbacks.
 */
public interface AppLovinAdRewardListener {
}
