/*
 * Drives the wallet, reward video and offerwall plugins the way Unity calls them, then checks two
 * things: the Unity messages that Host.messages rebuilds from the UnityPlayer log, and the shared
 * Wallet and OfferwallCollection state. The tests rely on constructing a WalletElementPlugin to
 * make the named element exist in Wallet. The RewardVideoPlugin and OfferwallPlugin built after it
 * look that element up by name. UnityBridge then builds the ad view. Its stub plays a video for
 * VIDEO_MILLIS on the main looper, so tests advance that looper to finish playback and award
 * REWARD_PER_VIDEO.
 */
package com.dorvero.unity.plugin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.reward.OfferwallCollection;
import com.dorvero.android.ads.wallet.Wallet;
import com.dorvero.android.ads.wallet.WalletElement;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class WalletRewardOfferwallPluginsTest {
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		activity = Host.startUnity().get();
		// The field is static, so a handler name set in one test would otherwise carry into the
		// next.
		UnityBridge.callbackHandlerName = null;
	}

	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null means no dialog has been shown since start or the last ShadowAlertDialog.reset.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void walletAwardsSpendsAndReportsTotals() {
		WalletElementPlugin plugin = new WalletElementPlugin("coins");
		plugin.setCallbackHandlerName("Wallet");
		plugin.setWalletListener();
		plugin.awardVirtualCurrency("50");
		plugin.spendVirtualCurrency("20");
		plugin.spendVirtualCurrency("100");
		plugin.getTotalVirtualCurrency();
		// Trace: award 50 gives 50; spend 20 gives 30; spend 100 fails because 30 is less than
		// 100, leaving 30; the total query reports that 30.
		assertEquals(Arrays.asList("Wallet onUpdateVirtualCurrency 50", "Wallet onUpdateVirtualCurrency 30",
				"Wallet onUpdateFailedVirtualCurrency Insufficient balance: 30 is less than 100", "Wallet onUpdateVirtualCurrency 30"),
				Host.messages());

		plugin.setCurrencyIcon("coin_icon");
		// Checks that the icon name reaches the element held by the Wallet singleton.
		assertEquals("coin_icon", Wallet.getInstance(activity).getWalletElement("coins").getCurrencyIconName());
	}

	@Test
	public void badAmountsShowTheInvalidNumberDialogAndChangeNothing() {
		WalletElementPlugin plugin = new WalletElementPlugin("coins");
		plugin.setCallbackHandlerName("Wallet");
		plugin.setWalletListener();
		plugin.awardVirtualCurrency("12a");
		assertEquals("Invalid Number", latestDialogTitle());
		// Clears the recorded dialog so the next assertion can only see one raised by the empty
		// spend.
		ShadowAlertDialog.reset();
		plugin.spendVirtualCurrency("");
		assertEquals("Invalid Number", latestDialogTitle());
		assertTrue(Host.messages().isEmpty());
		// Neither bad amount changed the balance, which stays at the starting 0.
		assertEquals(0, Wallet.getInstance(activity).getWalletElement("coins").getTotalVirtualCurrency());
	}

	@Test
	public void rewardVideoOnTheAdViewTellsUnityAndAwardsTheWallet() {
		// No wallet element of that name, so there is no video to set a delegate on.
		new RewardVideoPlugin("no such element").setDelegate();
		// Creates the "gems" element that the reward plugin below looks up.
		new WalletElementPlugin("gems");
		RewardVideoPlugin reward = new RewardVideoPlugin("gems");
		reward.setCallbackHandlerName("Reward");
		reward.setDelegate();
		UnityBridge bridge = new UnityBridge("zoneR", 1);
		bridge.initRewardedVideo("gems");
		// Runs work posted to the main looper before the ad view is inspected.
		Host.idle();
		WalletElement gems = Wallet.getInstance(activity).getWalletElement("gems");
		assertSame(gems, bridge.adView.getRewardVideo().getWalletElement());

		// Showing before any load gives the "No ad loaded" playback error, the first expected
		// message.
		bridge.showAd();
		bridge.loadAd();
		bridge.showAd();
		assertEquals("Reward video", latestDialogTitle());
		// Advancing by VIDEO_MILLIS runs the stub's playback end. That awards 10 to gems, sends
		// the completed message and raises the "Reward" popup.
		ShadowLooper.idleMainLooper(VmaxAdView.VIDEO_MILLIS, TimeUnit.MILLISECONDS);
		assertEquals("Reward", latestDialogTitle());
		assertEquals(VmaxAdView.REWARD_PER_VIDEO, gems.getTotalVirtualCurrency());

		bridge.loadAd();
		bridge.showAd();
		// Hiding during playback ends it early, giving the interrupted message and popup.
		bridge.hideAd();
		assertEquals("Ad interrupted", latestDialogTitle());
		assertEquals(Arrays.asList("Reward onRewardVideoPlaybackError No ad loaded", "Reward onRewardVideoCompleted 10",
				"Reward onRewardVideoInterrupted The video ended before it was complete"), Host.messages());
	}

	@Test
	public void popupsTheDelegateTurnsOffAreNotShown() {
		new WalletElementPlugin("gems");
		RewardVideoPlugin reward = new RewardVideoPlugin("gems");
		reward.setDelegate();
		reward.setPrePopupEnabled(false);
		reward.setPostPopupEnabled(false);
		reward.setAdInterruptedPopup(false);
		UnityBridge bridge = new UnityBridge("zoneR", 1);
		bridge.initRewardedVideo("gems");
		bridge.loadAd();
		bridge.showAd();
		ShadowLooper.idleMainLooper(VmaxAdView.VIDEO_MILLIS, TimeUnit.MILLISECONDS);
		bridge.loadAd();
		bridge.showAd();
		bridge.cancelAd();
		// With all three popups off, neither the full play nor the cancelled one raised a dialog.
		assertNull(latestDialogTitle());

		bridge.setBlockAd(true);
		bridge.loadAd();
		// Blocked ads make the load fail, and the no-fill popup is still on at this point.
		assertEquals("No ad", latestDialogTitle());
		ShadowAlertDialog.reset();
		reward.setNoFillPopupEnabled(false);
		bridge.loadAd();
		assertNull(latestDialogTitle());
	}

	@Test
	public void offerwallIsRegisteredForTheWalletElementAndSetOnTheView() {
		new WalletElementPlugin("gems");
		new OfferwallPlugin("gems", "wall");
		// No element named "unknown" exists, so nothing is registered under "nowall".
		new OfferwallPlugin("unknown", "nowall");
		WalletElement gems = Wallet.getInstance(activity).getWalletElement("gems");
		assertSame(gems, OfferwallCollection.getInstance(activity).getOfferwallElement("wall").getWalletElement());
		assertNull(OfferwallCollection.getInstance(activity).getOfferwallElement("nowall"));

		UnityBridge bridge = new UnityBridge("zoneO", 1);
		bridge.initOfferwall("wall");
		assertSame(gems, bridge.adView.getOfferwall().getWalletElement());
	}
}
