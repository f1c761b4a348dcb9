/*
 * Robolectric tests for the per-instance Unity ad bridge around a VmaxAdView. A helper builds each
 * bridge with handler "Ads" and request code 7 and clears the log. Tests then call bridge methods,
 * advance the main looper for playback and refresh, and compare the "Ads <event> 7" messages sent
 * to Unity. The callback handler name is static, so setUp clears it.
 */
package com.dorvero.unity.plugin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Date;

import testsupport.Host;

import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		activity = Host.startUnity().get();
		// Cleared here because it is static and shared by every bridge.
		UnityBridge.callbackHandlerName = null;
	}

	/**
	 * Idling and clearing the log after setup means each test's message list starts empty.
	 */
	private UnityBridge bridge(String zone, int uxType) {
		UnityBridge bridge = new UnityBridge(zone, uxType);
		bridge.setCallbackHandlerName("Ads");
		bridge.setRequestCode(7);
		bridge.setAdListener();
		bridge.setViewMandatoryListener();
		Host.idle();
		ShadowLog.clear();
		return bridge;
	}

	private static void playFor(long millis) {
		idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void cacheShowClickAndPlayForwardEveryEventToUnity() {
		UnityBridge bridge = bridge("zone1", 1);
		bridge.cacheAd();
		bridge.showAd();
		// Click, long click and back while the ad is showing add their messages in this order
		// before playback ends.
		bridge.adView.performClick();
		bridge.adView.performLongClick();
		bridge.onBackPressed();
		playFor(VmaxAdView.VIDEO_MILLIS);
		assertEquals(Arrays.asList("Ads adViewDidCacheAd 7", "Ads willPresentAd 7", "Ads didInteractWithAd 7", "Ads willLeaveApp 7",
				"Ads onAdExpand 7", "Ads onAdCollapsed 7", "Ads onVideoView 7", "Ads willDismissAd 7"), Host.messages());
		assertTrue(bridge.isVideoComplete());
		// A full play reports watched and total time both equal to VIDEO_MILLIS.
		assertEquals(VmaxAdView.VIDEO_MILLIS, bridge.watchedMillis());
		assertEquals(VmaxAdView.VIDEO_MILLIS, bridge.totalDurationMillis());
	}

	@Test
	public void cancelHideAndBackEndAShownAdEarly() {
		UnityBridge bridge = bridge("zone1", 1);
		// The same bridge is reloaded for each way of ending, so each must leave it ready for
		// another load.
		for (Runnable end : Arrays.<Runnable>asList(bridge::cancelAd, bridge::hideAd, bridge::onBackPressed)) {
			ShadowLog.clear();
			bridge.loadAd();
			bridge.showAd();
			end.run();
			assertEquals(Arrays.asList("Ads adViewDidLoadAd 7", "Ads willPresentAd 7", "Ads onVideoView 7", "Ads willDismissAd 7"), Host.messages());
			assertFalse(bridge.isVideoComplete());
		}
	}

	@Test
	public void loadFailuresReachUnity() {
		// An empty zone fails both load and cache, and adState records why.
		UnityBridge bridge = bridge("", 1);
		bridge.loadAd();
		bridge.cacheAd();
		assertEquals(Arrays.asList("Ads didFailedToLoadAd 7", "Ads didFailedToCacheAd 7"), Host.messages());
		assertEquals("Missing zone id", bridge.adState);

		ShadowLog.clear();
		// With no active network, the connection failure is reported before the load failure.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		bridge.setAdSpotId("zone1");
		bridge.loadAd();
		assertEquals(Arrays.asList("Ads onConnectionFailure 7", "Ads didFailedToLoadAd 7"), Host.messages());
	}

	@Test
	public void eventsWithoutAHandlerNameAreDropped() {
		UnityBridge bridge = bridge("zone1", 1);
		// Clearing the static name after setup silences this bridge too.
		UnityBridge.callbackHandlerName = null;
		bridge.loadAd();
		assertTrue(Host.messages().isEmpty());
	}

	@Test
	public void bannerPositionsFollowTheGrid() {
		UnityBridge bridge = bridge("zone1", 0);
		// Positions 0 to 9 map to gravities. Position 5 is CENTER, and 0 and 8 are both
		// bottom-center.
		int[] gravities = { Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.LEFT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP,
				Gravity.RIGHT | Gravity.TOP, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM };
		for (int position = 0; position <= 9; position++) {
			bridge.setPosition(position);
			assertEquals(gravities[position], ((FrameLayout.LayoutParams) bridge.adView.getLayoutParams()).gravity);
		}
		// The banner is attached to the activity's content view.
		assertSame(activity.findViewById(android.R.id.content), bridge.adView.getParent());
	}

	@Test
	public void bannerRefreshesUntilHiddenAndAgainWhenShown() {
		UnityBridge bridge = bridge("zone1", 0);
		// With a rate of 10, 10000 ms of looper time gives the first load plus one refresh, hence
		// two messages.
		bridge.setRefreshRate(10);
		bridge.loadAd();
		playFor(10000);
		assertEquals(Arrays.asList("Ads adViewDidLoadAd 7", "Ads adViewDidLoadAd 7"), Host.messages());

		bridge.hideBanner();
		// Hiding stops refresh: 30 s pass with no new load.
		assertEquals(View.GONE, bridge.adView.getVisibility());
		playFor(30000);
		assertEquals(2, Host.messages().size());

		bridge.showBanner();
		// Showing restarts refresh, so one more load follows within 10 s.
		assertEquals(View.VISIBLE, bridge.adView.getVisibility());
		playFor(10000);
		assertEquals(3, Host.messages().size());

		// With refresh off, a further 30 s adds nothing.
		bridge.setRefresh(false);
		playFor(30000);
		assertEquals(3, Host.messages().size());
	}

	@Test
	public void hideBannerLeavesOtherUxTypesVisible() {
		UnityBridge bridge = bridge("zone1", 1);
		bridge.hideBanner();
		assertEquals(View.VISIBLE, bridge.adView.getVisibility());
	}

	@Test
	public void loadWithOrientationTurnsTheActivity() throws Exception {
		UnityBridge bridge = bridge("zone1", 1);
		// 0 asks for sensor landscape and 1 for portrait. 2 is loaded without an orientation
		// check, and the three loads yield only two load messages.
		bridge.loadAdWithOrientation(0);
		Host.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		bridge.loadAdWithOrientation(1);
		Host.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		bridge.loadAdWithOrientation(2);
		Host.idle();
		bridge.cacheAdWithOrientation(0);
		// Caching with orientation 0 sets the view's orientation to 0.
		assertEquals(0, bridge.adView.getOrientation());
		assertEquals(Arrays.asList("Ads adViewDidLoadAd 7", "Ads adViewDidLoadAd 7", "Ads adViewDidCacheAd 7"), Host.messages());

		// A hidden banner loaded with an orientation from the Unity thread becomes visible again,
		// with one load message.
		UnityBridge banner = bridge("zone2", 0);
		banner.setPosition(8);
		banner.hideBanner();
		playFor(100);
		Host.onUnityThread(() -> {
			banner.loadAdWithOrientation(1);
			return null;
		});
		assertEquals(View.VISIBLE, banner.adView.getVisibility());
		assertEquals(Arrays.asList("Ads adViewDidLoadAd 7"), Host.messages());
	}

	@Test
	public void settingsAndTargetingReachTheView() {
		UnityBridge bridge = bridge("zone1", 1);
		bridge.commitAdSettings();
		// Committing with nothing set leaves the settings null, not empty.
		assertNull(bridge.adView.getAdSettings());
		bridge.setAd_sbd("sbd-value");
		bridge.commitAdSettings();
		assertEquals("sbd-value", bridge.adView.getAdSettings().get("sbd"));

		Date dob = new Date(0);
		bridge.setAge("30");
		bridge.setCity("Pune");
		bridge.setCountry("IN");
		bridge.setDOB(dob);
		bridge.setEmail("a@b.c");
		bridge.setGender("f");
		// The comma-separated devices become the list [a, b].
		bridge.setTestDevices(1, "a,b");
		bridge.setTimeOut(12);
		bridge.setShowAdsSessionCount(3);
		bridge.setDisplayOffline(true);
		bridge.setLanguageOfArticle("hi");
		bridge.setSection("news");
		bridge.setUserDidIAP(true);
		bridge.setUserDidIncent(false);
		bridge.setLoginId("me");
		java.util.Map<String, Object> targeting = bridge.adView.getTargeting();
		assertEquals("30", targeting.get("age"));
		assertEquals("Pune", targeting.get("city"));
		assertEquals("IN", targeting.get("country"));
		assertEquals(dob, targeting.get("dob"));
		assertEquals("a@b.c", targeting.get("email"));
		assertEquals("f", targeting.get("gender"));
		assertEquals(1, targeting.get("testMode"));
		assertEquals(Arrays.asList("a", "b"), targeting.get("testDevices"));
		assertEquals(12, targeting.get("timeOut"));
		assertEquals(3, targeting.get("showAdsSessionCount"));
		assertEquals(true, targeting.get("displayOffline"));
		assertEquals("hi", targeting.get("languageOfArticle"));
		assertEquals("news", targeting.get("section"));
		assertEquals(true, targeting.get("userDidIAP"));
		assertEquals(false, targeting.get("userDidIncent"));
		assertEquals("me", targeting.get("loginId"));

		// A blocked ad fails to load.
		bridge.setBlockAd(true);
		bridge.loadAd();
		assertEquals(Arrays.asList("Ads didFailedToLoadAd 7"), Host.messages());
	}

	@Test
	public void advertisingIdReachesUnityUnlessTrackingIsLimited() {
		UnityBridge bridge = bridge("zone1", 1);
		String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		// The advertising id from the client is sent to Unity as "advId <id>".
		bridge.getIdThread();
		assertEquals(Arrays.asList("Ads advId " + id), Host.messages());

		// With limit_ad_tracking set, no second message is sent and the stored id is null.
		activity.getSharedPreferences(AdvertisingIdClient.PREFS, 0).edit().putBoolean("limit_ad_tracking", true).commit();
		bridge.getIdThread();
		assertEquals(1, Host.messages().size());
		assertNull(bridge.mAdvertisingId);
	}

	@Test
	public void vastMarkupVersionAndOrientationMessage() throws Exception {
		UnityBridge bridge = bridge("zone1", 1);
		// Markup is null until an ad has loaded.
		assertNull(bridge.getVastMarkup());
		bridge.loadAd();
		assertTrue(Host.onUnityThread(bridge::getVastMarkup).contains("zone1"));
		UnityBridge.initVmaxSdk();
		assertEquals(VmaxSdk.getSDKVersion(), Host.onUnityThread(bridge::getSDkVersion));
		// The static setOrientation message is second because loadAd sent the first.
		UnityBridge.setOrientation("landscape");
		assertEquals("Ads setOrientation landscape", Host.messages().get(1));
	}

	@Test
	public void lifecycleIsForwardedToTheView() {
		UnityBridge bridge = bridge("zone1", 0);
		bridge.setRefreshRate(10);
		bridge.loadAd();
		// Paused for 20 s, nothing refreshes. After resume, one refresh follows within 10 s,
		// giving two messages with the first load.
		bridge.onPause();
		playFor(20000);
		bridge.onResume();
		playFor(10000);
		assertEquals(2, Host.messages().size());

		// pauseRefresh and resumeRefresh behave the same way, for one more load.
		bridge.pauseRefresh();
		playFor(20000);
		bridge.resumeRefresh();
		playFor(10000);
		assertEquals(3, Host.messages().size());

		// After stopRefresh, 20 s pass with no load.
		bridge.stopRefresh();
		playFor(20000);
		assertEquals(3, Host.messages().size());

		// After forceLayout, the configuration change must leave a layout still requested.
		bridge.adView.forceLayout();
		bridge.onConfigurationChanged();
		assertTrue(bridge.adView.isLayoutRequested());

		// Once destroyed, the bridge can no longer load, so the fourth message is a failure.
		bridge.onDestroy();
		bridge.loadAd();
		assertEquals("Ads didFailedToLoadAd 7", Host.messages().get(3));
	}
}
