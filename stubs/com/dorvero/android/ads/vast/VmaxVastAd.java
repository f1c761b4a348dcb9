/*
 * Stand-in for the ad SDK's VAST ad: markup made for the zone that was loaded.
 */
package com.dorvero.android.ads.vast;

public class VmaxVastAd {
	private final String markup;

	public VmaxVastAd(String zoneId) {
		markup = "<VAST version=\"2.0\"><Ad id=\"" + zoneId + "\"><InLine><AdSystem>stand-in</AdSystem>"
				+ "<AdTitle>" + zoneId + "</AdTitle></InLine></Ad></VAST>";
	}

	public String getVastMarkup() {
		return markup;
	}
}
