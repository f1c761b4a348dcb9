/*
 * Holds a C2D_MESSAGE permission name as a string constant, with the same value as the smashydashy
 * Manifest.
 */
package com.sec.android.iap.lib;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.caltatro.smashydashy.permission.C2D_MESSAGE";
	}

}
