/*
 * Stand-in for the ad SDK's wallet listener (an ad service that is not rebuilt here).
 */
package com.dorvero.android.ads.wallet;

public interface WalletListener {
	void onUpdateVirtualCurrency(long totalVirtualCurrency);

	void onUpdateFailedVirtualCurrency(String message);
}
