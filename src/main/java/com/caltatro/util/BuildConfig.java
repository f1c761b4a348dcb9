package com.caltatro.util;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
