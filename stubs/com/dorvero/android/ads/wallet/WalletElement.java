/*
 * Stand-in for the ad SDK's wallet element (an ad service that is not rebuilt here). The total is
 * kept per name in the preferences file "vmax_wallet"; every change is reported to the listener.
 */
package com.dorvero.android.ads.wallet;

import android.content.Context;
import android.content.SharedPreferences;

public class WalletElement {
	private final SharedPreferences prefs;
	private final String name;
	private WalletListener listener;
	private String currencyIconName;

	WalletElement(Context context, String name) {
		this.prefs = context.getSharedPreferences("vmax_wallet", Context.MODE_PRIVATE);
		this.name = name;
	}

	public void setWalletListener(WalletListener listener) {
		this.listener = listener;
	}

	public long getTotalVirtualCurrency() {
		long total = prefs.getLong(name, 0);
		if (listener != null) {
			listener.onUpdateVirtualCurrency(total);
		}
		return total;
	}

	public void awardVirtualCurrency(long amount) {
		store(prefs.getLong(name, 0) + amount);
	}

	public void spendVirtualCurrency(long amount) {
		long total = prefs.getLong(name, 0);
		if (amount > total) {
			if (listener != null) {
				listener.onUpdateFailedVirtualCurrency("Insufficient balance: " + total + " is less than " + amount);
			}
			return;
		}
		store(total - amount);
	}

	private void store(long total) {
		prefs.edit().putLong(name, total).commit();
		if (listener != null) {
			listener.onUpdateVirtualCurrency(total);
		}
	}

	public void setCurrencyIconName(String iconName) {
		currencyIconName = iconName;
	}

	public String getCurrencyIconName() {
		return currencyIconName;
	}
}
