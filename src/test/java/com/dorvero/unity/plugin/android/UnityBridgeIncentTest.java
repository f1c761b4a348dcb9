/*
 * Robolectric tests for the static incentive bridge used from Unity. getInstance keeps one
 * instance, and its ad view is created only once both a zone and a UX type are set, in either
 * order. Later setters change that same view. Events reach Unity as "<handler> <event> <request
 * code>" messages read through Host.messages.
 */
package com.dorvero.unity.plugin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.dorvero.android.ads.api.VmaxAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeIncentTest {
	@Before
	public void setUp() {
		Host.startUnity();
		// Every static is reset because the singleton and its view would otherwise carry over from
		// earlier tests.
		UnityBridgeIncent.instance = null;
		UnityBridgeIncent.adView = null;
		UnityBridgeIncent.objCreated = false;
		UnityBridgeIncent.mUxType = -1;
		UnityBridgeIncent.mZoneId = null;
		UnityBridgeIncent.callbackHandlerName = null;
	}

	@Test
	public void viewIsMadeOnceBothZoneAndUxTypeAreSetThenShowsAnAd() throws Exception {
		UnityBridgeIncent bridge = UnityBridgeIncent.getInstance();
		assertSame(bridge, UnityBridgeIncent.getInstance());
		bridge.setUxType(1);
		// A UX type alone does not create the view.
		assertNull(UnityBridgeIncent.adView);
		bridge.setAdSpotId("zone2");
		VmaxAdView view = UnityBridgeIncent.adView;
		assertNotNull(view);
		bridge.setUxType(0);
		bridge.setAdSpotId("zone3");
		// Later setters reconfigure the existing view instead of replacing it.
		assertSame(view, UnityBridgeIncent.adView);
		assertEquals(0, view.getUxType());
		assertEquals("zone3", view.getAdSpotId());

		bridge.setCallbackHandlerName("Incent");
		bridge.setRequestCode(3);
		bridge.setAdListener();
		// Clearing the log empties Host.messages, so only events from the cache call onward are
		// compared.
		ShadowLog.clear();
		bridge.cacheAd();
		bridge.showAd();
		// Advancing by VIDEO_MILLIS plays the video to its end, giving the onVideoView and
		// willDismissAd messages.
		ShadowLooper.idleMainLooper(VmaxAdView.VIDEO_MILLIS, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("Incent adViewDidCacheAd 3", "Incent willPresentAd 3", "Incent onVideoView 3", "Incent willDismissAd 3"),
				Host.messages());
		assertTrue(bridge.isVideoComplete());
		// getVastMarkup is called on the Unity thread; the markup mentions the zone set last.
		assertTrue(Host.onUnityThread(bridge::getVastMarkup).contains("zone3"));
	}

	@Test
	public void hideBannerOnlyHidesUxTypeZero() {
		UnityBridgeIncent bridge = UnityBridgeIncent.getInstance();
		bridge.setAdSpotId("zone2");
		bridge.setUxType(1);
		// Hiding only applies to UX type 0; with type 1 the view stays visible.
		bridge.hideBanner();
		assertEquals(View.VISIBLE, UnityBridgeIncent.adView.getVisibility());
		bridge.setUxType(0);
		bridge.hideBanner();
		assertEquals(View.GONE, UnityBridgeIncent.adView.getVisibility());
		bridge.showBanner();
		assertEquals(View.VISIBLE, UnityBridgeIncent.adView.getVisibility());
	}

	@Test
	public void eventsWithoutAHandlerNameAreDropped() {
		UnityBridgeIncent bridge = UnityBridgeIncent.getInstance();
		// No handler name is set, so the failed load sends nothing. adState still records the
		// missing zone.
		bridge.setAdSpotId("");
		bridge.setUxType(1);
		bridge.setAdListener();
		bridge.loadAd();
		assertTrue(Host.messages().isEmpty());
		assertEquals("Missing zone id", bridge.adState);
	}

	@Test
	public void gameWallIntentsReachTheViewOnceItExists() {
		Intent early = new Intent("early");
		// The intent comes before any view exists, so nothing keeps it for the view made later.
		UnityBridgeIncent.getInstance().newIntent(early, null, null);
		UnityBridgeIncent bridge = UnityBridgeIncent.getInstance();
		bridge.setAdSpotId("zone2");
		bridge.setUxType(1);
		assertNull(UnityBridgeIncent.adView.getLastIntent());
		Intent intent = new Intent("reward");
		bridge.newIntent(intent, null, null);
		assertSame(intent, UnityBridgeIncent.adView.getLastIntent());
	}
}
