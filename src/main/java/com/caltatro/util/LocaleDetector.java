/*
 * Reports the device language and the mobile network country to Unity-side callers.
 */
package com.caltatro.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class LocaleDetector {
	/**
	 * Returns the three-letter ISO 639-2 code of the default locale, for example "eng" for
	 * English.
	 */
	public static String GetLanguage() {
    	Locale locale = Locale.getDefault();
    	return locale.getISO3Language();
	}

	public static String GetLocale() {
		String locale = "";
		TelephonyManager tm = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, the result stays the empty string.
		if (tm != null) {
			locale = tm.getNetworkCountryIso();
		}
		return locale;
	}
}
