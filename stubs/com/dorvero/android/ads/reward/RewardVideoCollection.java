/*
 * Stand-in for the ad SDK's registry of reward videos (an ad service that is not rebuilt here).
 */
package com.dorvero.android.ads.reward;

import android.content.Context;

import com.dorvero.android.ads.wallet.WalletElement;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoCollection {
	private static final RewardVideoCollection instance = new RewardVideoCollection();
	private final Map<String, RewardVideo> videos = new HashMap<String, RewardVideo>();

	public static RewardVideoCollection getInstance(Context context) {
		return instance;
	}

	public RewardVideo addRewardVideoElement(String name, WalletElement walletElement) {
		RewardVideo video = new RewardVideo(walletElement);
		videos.put(name, video);
		return video;
	}

	public RewardVideo getRewardVideoElement(String name) {
		return videos.get(name);
	}
}
