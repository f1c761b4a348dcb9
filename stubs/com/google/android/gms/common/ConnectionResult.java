/*
 * Stand-in for Google Play services' connection result codes (a sign-in service not rebuilt here).
 */
package com.google.android.gms.common;

public class ConnectionResult {
	/**
	 * Only SUCCESS here; the Play services class defines many more codes.
	 */
	public static final int SUCCESS = 0;
}
