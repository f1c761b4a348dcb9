/*
 * Robolectric tests for ad-network mediation adapters. Each test calls loadAd and showAd with
 * local and server parameter maps and checks the ordered callbacks collected by one recording
 * listener. Playback is simulated by advancing the main looper. Rewarded adapters credit the
 * "gems" wallet element and send a completion message to the Unity object "Reward", which the
 * tests read through Host.messages.
 */
package com.dorvero.android.ads.mediation.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.dorvero.android.ads.reward.RewardVideo;
import com.dorvero.android.ads.reward.RewardVideoCollection;
import com.dorvero.android.ads.wallet.Wallet;
import com.dorvero.android.ads.wallet.WalletElement;
import com.dorvero.unity.plugin.android.RewardVideoPlugin;
import com.dorvero.unity.plugin.android.WalletElementPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import seventynine.sdk.SeventynineAdSDK;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class MediationAdaptersTest {
	private UnityPlayerActivity activity;
	/**
	 * Each callback appends a tag, and tests compare the whole ordered list, so an extra or
	 * missing callback fails them.
	 */
	private final List<String> events = new ArrayList<String>();
	private final VmaxCustomAdListener listener = new VmaxCustomAdListener() {
		public void onAdLoaded() { events.add("loaded"); }
		public void onAdLoaded(View view) { events.add("loaded(view)"); }
		public void onAdFailed(int code) { events.add("failed " + code); }
		public void onAdShown() { events.add("shown"); }
		public void onAdDismissed() { events.add("dismissed"); }
		public void onAdClicked() { events.add("clicked"); }
		public void onLeaveApplication() { events.add("left"); }
		public void onAdCollapsed() { events.add("collapsed"); }
		public void onAdExpand() { events.add("expanded"); }
		// Only the completion flag is recorded. The watched and total durations are dropped.
		public void onVideoView(boolean complete, int watched, int total) { events.add("videoView " + complete); }
	};

	@Before
	public void setUp() {
		activity = Host.startUnity().get();
	}

	/**
	 * Runs main-looper tasks due within the given time, which is how ads "play".
	 */
	private static void play(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Arguments alternate key, value, so map("a", 1, "b", 2) gives {a=1, b=2}. Keys must be
	 * Strings, and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** A reward video on wallet element "gems" whose delegate reports to Unity object "Reward". */
	private RewardVideo rewardVideo() {
		// The wallet element must exist before the plugin that rewards into it.
		new WalletElementPlugin("gems");
		RewardVideoPlugin plugin = new RewardVideoPlugin("gems");
		plugin.setCallbackHandlerName("Reward");
		plugin.setDelegate();
		return RewardVideoCollection.getInstance(activity).getRewardVideoElement("gems");
	}

	private WalletElement gems() {
		return Wallet.getInstance(activity).getWalletElement("gems");
	}

	@Test
	public void appLovinRewardedVideoPlaysAndAwards() {
		AppLovinRewardedVideo ad = new AppLovinRewardedVideo();
		// rewardAmount is a Long, 25L; the failure test below shows an Integer is refused.
		ad.loadAd(activity, listener, map("rewardVideoAd", rewardVideo(), "rewardAmount", 25L), null);
		ad.showAd();
		play(AppLovinIncentivizedInterstitial.PLAY_MILLIS);
		// A finished play reports the video as complete, then dismisses.
		assertEquals(Arrays.asList("loaded", "shown", "videoView true", "dismissed"), events);
		// The 25 credited to gems matches the amount in the completion message.
		assertEquals(25, gems().getTotalVirtualCurrency());
		assertEquals(Arrays.asList("Reward onRewardVideoCompleted 25"), Host.messages());
	}

	@Test
	public void appLovinFailsOnANonLongRewardAndDismissesUnrewarded() {
		// No reward video and an Integer amount: loading fails with code 0 and nothing else is
		// reported.
		new AppLovinRewardedVideo().loadAd(activity, listener, map("rewardAmount", 25), null);
		assertEquals(Arrays.asList("failed 0"), events);

		events.clear();
		AppLovinRewardedVideo ad = new AppLovinRewardedVideo();
		ad.loadAd(activity, listener, map("rewardVideoAd", rewardVideo(), "rewardAmount", 25L), null);
		ad.showAd();
		// Invalidating before PLAY_MILLIS passes marks the view incomplete, and no currency is
		// credited.
		ad.onInvalidate();
		play(AppLovinIncentivizedInterstitial.PLAY_MILLIS);
		assertEquals(Arrays.asList("loaded", "shown", "videoView false", "dismissed"), events);
		assertEquals(0, gems().getTotalVirtualCurrency());
	}

	@Test
	public void flurryBannerShowsAtOnceAndDropsARefreshedBanner() {
		FrameLayout container = new FrameLayout(activity);
		FlurryBanner banner = new FlurryBanner();
		// Without cacheAd the banner is shown and added to the container while loading, so "shown"
		// comes before "loaded(view)".
		banner.loadAd(activity, listener, map("adview", container), map("appid", "FLURRY-APP", "adspace", "Top"));
		assertEquals(Arrays.asList("shown", "loaded(view)"), events);
		assertEquals(1, container.getChildCount());
		// A refetch after showing removes the banner and adds no callback, so the list still holds
		// two entries.
		banner.onFetched(null);
		assertEquals(0, container.getChildCount());
		assertEquals(2, events.size());
	}

	@Test
	public void flurryBannerCachedWaitsForShowAndFailsWithoutAnAppId() {
		FrameLayout container = new FrameLayout(activity);
		FlurryBanner banner = new FlurryBanner();
		// With cacheAd true nothing is added until showAd, and the callback order flips to loaded
		// then shown.
		banner.loadAd(activity, listener, map("adview", container, "cacheAd", true), map("appid", "FLURRY-APP"));
		assertEquals(0, container.getChildCount());
		banner.showAd();
		assertEquals(1, container.getChildCount());
		assertEquals(Arrays.asList("loaded(view)", "shown"), events);

		events.clear();
		// A missing appid and an empty one each fail with code 0.
		new FlurryBanner().loadAd(activity, listener, map(), map());
		new FlurryBanner().loadAd(activity, listener, map(), map("appid", ""));
		assertEquals(Arrays.asList("failed 0", "failed 0"), events);
	}

	@Test
	public void googleImaPlaysInTheBundledLayout() throws Exception {
		GoogleIMA ima = new GoogleIMA();
		// With no local views, the adapter inflates its bundled layout into the activity. Its
		// player is then not a custom one. The tag's surrounding spaces do not stop the load.
		ima.loadAd(activity, listener, null, map("ad_tag_url", " vast-tag ", "videocontenturl", "content.mp4"));
		int playerId = activity.getResources().getIdentifier("vmax_sampleVideoPlayer", "id", activity.getPackageName());
		assertNotNull(activity.findViewById(playerId));
		Field controller = GoogleIMA.class.getDeclaredField("playerController");
		controller.setAccessible(true);
		assertFalse(((VMAXVideoPlayerController) controller.get(ima)).isCustomPlayer);
		// Idling lets the load finish before showAd.
		Host.idle();
		ima.showAd();
		play(VMAXVideoPlayerController.AD_MILLIS);
		assertEquals(Arrays.asList("loaded", "shown", "videoView true", "dismissed"), events);
	}

	@Test
	public void googleImaFailsOnHalfTheViewsOrNoAdTag() {
		// Five failures: a container without a player, a player without a container, no tag, null
		// server parameters, and a tag that is only a space.
		new GoogleIMA().loadAd(activity, listener, map("videoContainer", new FrameLayout(activity)), map("ad_tag_url", "tag"));
		new GoogleIMA().loadAd(activity, listener, map("videoPlayer", new VMAXVideoPlayer(activity)), map("ad_tag_url", "tag"));
		new GoogleIMA().loadAd(activity, listener, null, map());
		new GoogleIMA().loadAd(activity, listener, null, null);
		GoogleIMA blank = new GoogleIMA();
		blank.loadAd(activity, listener, null, map("ad_tag_url", " "));
		Host.idle();
		assertEquals(Arrays.asList("failed 0", "failed 0", "failed 0", "failed 0", "failed 0"), events);
	}

	@Test
	public void seventynineVideoPlaysAndAwards() {
		Location location = new Location("gps");
		// The email and latitude must appear in no log line, as the loop at the end checks.
		location.setLatitude(18.5204);
		SeventynineVideo video = new SeventynineVideo();
		video.loadAd(activity, listener, map("rewardVideoAd", rewardVideo(), "rewardAmount", 5L, "age", "30", "email", "player@example.com",
				"location", location), map("publisherid", "pub", "zoneid", "zone"));
		video.showAd();
		// Six SDK steps are enough for this video to play to its end.
		play(6 * SeventynineAdSDK.STEP_MILLIS);
		// This adapter reports no "shown", only loaded, the completed view and the dismissal.
		assertEquals(Arrays.asList("loaded", "videoView true", "dismissed"), events);
		assertEquals(5, gems().getTotalVirtualCurrency());
		assertTrue(Host.messages().contains("Reward onRewardVideoCompleted 5"));
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("player@example.com") || item.msg.contains("18.5204"));
		}
	}

	@Test
	public void seventynineClickAndCloseBeforeTheEndGiveNoReward() {
		SeventynineVideo video = new SeventynineVideo();
		video.loadAd(activity, listener, map("rewardVideoAd", rewardVideo(), "rewardAmount", 5L), map("publisherid", "pub", "zoneid", "zone"));
		video.showAd();
		// A click then a close before the end dismisses without a videoView event and credits
		// nothing.
		video.onAdClick();
		video.onClose();
		assertEquals(Arrays.asList("loaded", "clicked", "dismissed"), events);
		assertEquals(0, gems().getTotalVirtualCurrency());
	}

	@Test
	public void seventynineFailsWithoutServerParametersOrOnANonLongReward() {
		// A missing zoneid, then an Integer reward, each fail with code 0.
		new SeventynineVideo().loadAd(activity, listener, null, map("publisherid", "pub"));
		new SeventynineVideo().loadAd(activity, listener, map("rewardAmount", 5), map("publisherid", "pub", "zoneid", "zone"));
		assertEquals(Arrays.asList("failed 0", "failed 0"), events);
	}
}
