/*
 * Stand-in for the ad SDK's registry of offerwalls (an ad service that is not rebuilt here).
 */
package com.dorvero.android.ads.reward;

import android.content.Context;

import com.dorvero.android.ads.wallet.WalletElement;

import java.util.HashMap;
import java.util.Map;

public class OfferwallCollection {
	private static final OfferwallCollection instance = new OfferwallCollection();
	private final Map<String, Offerwall> offerwalls = new HashMap<String, Offerwall>();

	public static OfferwallCollection getInstance(Context context) {
		return instance;
	}

	public Offerwall addOfferwallElement(String name, WalletElement walletElement) {
		Offerwall offerwall = new Offerwall(walletElement);
		offerwalls.put(name, offerwall);
		return offerwall;
	}

	public Offerwall getOfferwallElement(String name) {
		return offerwalls.get(name);
	}
}
