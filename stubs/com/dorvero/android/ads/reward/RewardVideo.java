/*
 * Stand-in for the ad SDK's reward video (an ad service that is not rebuilt here): a wallet element
 * to award and a delegate to tell.
 */
package com.dorvero.android.ads.reward;

import com.dorvero.android.ads.wallet.WalletElement;

public class RewardVideo {
	private final WalletElement walletElement;
	private RewardVideoDelegate delegate;

	RewardVideo(WalletElement walletElement) {
		this.walletElement = walletElement;
	}

	public void setDelegate(RewardVideoDelegate delegate) {
		this.delegate = delegate;
	}

	public RewardVideoDelegate getDelegate() {
		return delegate;
	}

	public WalletElement getWalletElement() {
		return walletElement;
	}
}
