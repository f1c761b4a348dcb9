/*
 * Stand-in for the ad SDK's offerwall (an ad service that is not rebuilt here): the wallet element
 * its offers pay into.
 */
package com.dorvero.android.ads.reward;

import com.dorvero.android.ads.wallet.WalletElement;

public class Offerwall {
	private final WalletElement walletElement;

	Offerwall(WalletElement walletElement) {
		this.walletElement = walletElement;
	}

	public WalletElement getWalletElement() {
		return walletElement;
	}
}
