/*
 * Stand-in for the bee7 game wall's reward hook (an ad service that is not rebuilt here).
 */
package com.bee7.gamewall;

import com.bee7.sdk.common.Reward;

public class GameWallLogic {
	public interface RewardInterface {
		void giveReward(Reward reward);
	}
}
