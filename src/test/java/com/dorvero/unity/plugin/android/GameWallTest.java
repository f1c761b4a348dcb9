/*
 * Robolectric tests for game wall rewards and the wall's activity. Reward intents carry an amount
 * extra. The running total is stored encrypted under "vserv_currency" in the "vserv_incent"
 * preferences and read back through the initializer's decryptData. setUp clears the static Unity
 * and bridge references and stores the API key and vendor id the wall reads from default
 * preferences.
 */
package com.dorvero.unity.plugin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bee7.gamewall.GameWall;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class GameWallTest {
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		UnityPlayer.currentActivity = null;
		UnityBridgeIncent.instance = null;
		UnityBridgeIncent.activity = null;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bee7_api_key", "KEY").putString("bee7_vendor_id", "VENDOR").commit();
	}

	/**
	 * The amount is put as a long, the type the wall reads under EXTRA_REWARD_AMOUNT.
	 */
	private static Intent reward(long amount) {
		return new Intent(RuntimeEnvironment.getApplication(), Bee7GameWallActivity.class).putExtra(GameWall.EXTRA_REWARD_AMOUNT, amount);
	}

	private SharedPreferences store() {
		return app.getSharedPreferences("vserv_incent", Context.MODE_PRIVATE);
	}

	/** The stored total, read the way the initializer reads it. */
	private long total() {
		VservGameWall_Initializer probe = new VservGameWall_Initializer();
		// A fresh wall on a new Unity activity gets a zero reward, which leaves the sum unchanged,
		// and the saved string is then decrypted.
		probe.getVservGameWallObject(Robolectric.buildActivity(UnityPlayerActivity.class).get()).onNewIntent(reward(0));
		return probe.decryptData(store().getString("vserv_currency", ""));
	}

	@Test
	public void rewardsFromTheGameWallAddUpEncryptedThenTheLauncherReturns() {
		ActivityController<Bee7GameWallActivity> controller = Robolectric.buildActivity(Bee7GameWallActivity.class, reward(100)).create();
		String stored = store().getString("vserv_currency", null);
		// The first reward is stored, but not as plain text containing "100".
		assertFalse(stored.contains("100"));
		controller.newIntent(reward(50));
		// The new intent adds to what is stored: 100 + 50 = 150.
		assertEquals(150, total());

		// Once resumed, the activity starts UnityPlayerActivity and finishes itself.
		controller.start().resume();
		Intent launched = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), launched.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void storeBranches() {
		VservGameWall_Initializer initializer = new VservGameWall_Initializer();
		GameWall wall = initializer.getVservGameWallObject(Robolectric.buildActivity(UnityPlayerActivity.class).get());
		Host.idle();
		// Building the wall and idling records one button impression.
		assertEquals(1, wall.getButtonImpressions());

		// An intent with no amount extra writes nothing to the store.
		wall.onNewIntent(new Intent("no reward"));
		assertFalse(store().contains("vserv_currency"));
		wall.onNewIntent(reward(40));
		assertEquals(40, total());
		// A negative amount is ignored, so the total stays at 40 rather than -20.
		wall.onNewIntent(reward(-60));
		assertEquals(40, total());
		// A stored value that cannot be decrypted is replaced, so 30 becomes the total instead of
		// being added.
		store().edit().putString("vserv_currency", "not encrypted").commit();
		wall.onNewIntent(reward(30));
		assertEquals(30, total());
	}
}
