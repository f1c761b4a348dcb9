/*
 * Stand-in for the ad SDK's wallet (an ad service that is not rebuilt here): named elements, each
 * keeping its total in the app's preferences; one wallet
 * per application.
 */
package com.dorvero.android.ads.wallet;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Wallet {
	private static Wallet instance;
	private final Context context;
	private final Map<String, WalletElement> elements = new HashMap<String, WalletElement>();

	private Wallet(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized Wallet getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Wallet(context);
		}
		return instance;
	}

	public WalletElement addWalletElement(String name) {
		WalletElement element = elements.get(name);
		if (element == null) {
			element = new WalletElement(context, name);
			elements.put(name, element);
		}
		return element;
	}

	public WalletElement getWalletElement(String name) {
		return elements.get(name);
	}
}
