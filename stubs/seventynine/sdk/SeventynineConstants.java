/*
 * Stand-in for the Seventynine SDK's settings (an ad service that is not rebuilt here).
 */
package seventynine.sdk;

import android.content.Context;

public class SeventynineConstants {
	public static boolean isLocationON;
	public static String latitude, longitude, dob, age, gender, email, language, strCity, strCountry;
	public static String strPublisherId, strVideoZoneId;
	public static Context appContext;
}
