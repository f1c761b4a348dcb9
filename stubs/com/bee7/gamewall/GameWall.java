/*
 * Stand-in for the bee7 game wall (an ad service that is not rebuilt here). It reports itself
 * available when it has an API key, posted to the main looper after the constructor returns. A
 * claimed reward comes back in an intent whose long extra EXTRA_REWARD_AMOUNT holds the amount;
 * onNewIntent gives that reward through the reward interface, and any other intent gives none.
 */
package com.bee7.gamewall;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bee7.sdk.common.Reward;

public class GameWall {
	public static final String EXTRA_REWARD_AMOUNT = "bee7_reward_amount";
	private final GameWallLogic.RewardInterface rewardInterface;
	private int buttonImpressions;

	public GameWall(Activity activity, final OnAvailableChangeListener availableListener, GameWallLogic.RewardInterface rewardInterface,
			final String apiKey, String vendorId, boolean showGameWallButton) {
		this.rewardInterface = rewardInterface;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				availableListener.onAvailableChange(apiKey != null && apiKey.length() > 0);
			}
		});
	}

	public void onGameWallButtonImpression() {
		buttonImpressions++;
	}

	public int getButtonImpressions() {
		return buttonImpressions;
	}

	public void onNewIntent(Intent intent) {
		if (intent != null && intent.hasExtra(EXTRA_REWARD_AMOUNT)) {
			rewardInterface.giveReward(new Reward(intent.getLongExtra(EXTRA_REWARD_AMOUNT, 0)));
		}
	}
}
