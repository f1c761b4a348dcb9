/*
 * Stand-in for a bee7 reward (an ad service that is not rebuilt here).
 */
package com.bee7.sdk.common;

public class Reward {
	private final long virtualCurrencyAmount;

	public Reward(long virtualCurrencyAmount) {
		this.virtualCurrencyAmount = virtualCurrencyAmount;
	}

	public long getVirtualCurrencyAmount() {
		return virtualCurrencyAmount;
	}

	@Override
	public String toString() {
		return "Reward{virtualCurrencyAmount=" + virtualCurrencyAmount + "}";
	}
}
