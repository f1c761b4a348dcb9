/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.caltatro.smashydashy;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.caltatro.smashydashy.permission.C2D_MESSAGE";
	}

}
