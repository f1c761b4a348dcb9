/*
 * Stand-in for the bee7 game wall's availability listener (an ad service that is not rebuilt here).
 */
package com.bee7.gamewall;

public interface OnAvailableChangeListener {
	void onAvailableChange(boolean isAvailable);
}
