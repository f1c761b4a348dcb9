/*
 * Stand-in for Flurry's ad error types (an ad service that is not rebuilt here).
 */
package com.flurry.android.ads;

public enum FlurryAdErrorType {
	FETCH, RENDER, CLICK
}
