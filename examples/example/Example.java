/*
 * Runs under Robolectric: it starts Unity's activity through Host, calls the plugins as a Unity
 * script would, and prints every message Unity has received. The steps run in order: device id and
 * locale, an interstitial with a reward video, the AppLovin adapter driven with a printing
 * listener, a Twitter OAuth login and post against a replacement API server, and AppsFlyer launch
 * and event requests against a replacement server. step and printUnityMessages share the field
 * printed, so each message is printed once, after the title of the step that was running when it
 * came. Most steps idle the main looper or wait on Host.waitFor, because the plugins answer
 * through main-thread posts or background threads.
 */
package example;

import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.caltatro.util.DeviceInfo;
import com.caltatro.util.LocaleDetector;
import com.dorvero.android.ads.mediation.partners.AppLovinRewardedVideo;
import com.dorvero.android.ads.mediation.partners.VmaxCustomAdListener;
import com.dorvero.unity.plugin.android.RewardVideoPlugin;
import com.dorvero.unity.plugin.android.UnityBridge;
import com.dorvero.unity.plugin.android.WalletElementPlugin;
import com.evvivan.u3d.plugins.twitter.TwitterAgent;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import replacement.AppsFlyerServer;
import replacement.TwitterApiServer;
import testsupport.Host;

/**
 * The hosts' part, run as `mvn -q test -Dtest=Example`: Unity's activity calls a few plugins as a
 * Unity script would, the example plays the ad SDK's part for a mediation adapter, and every
 * message Unity gets and every adapter callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Index into Host.messages() of the first message not yet printed; it only grows.
	 */
	private int printed;

	private void printUnityMessages() {
		List<String> messages = Host.messages();
		// Starts from printed, so each call prints only the messages added since the previous
		// call.
		for (; printed < messages.size(); printed++) {
			System.out.println("  Unity <- " + messages.get(printed));
		}
	}

	/**
	 * Flushes the messages first, so they appear under the previous step's title rather than this
	 * one.
	 */
	private void step(String title) {
		printUnityMessages();
		System.out.println(title);
	}

	@Test
	public void run() throws Exception {
		// The controller is kept because the AppsFlyer step pauses and resumes the activity
		// through it.
		ActivityController<UnityPlayerActivity> unity = Host.startUnity();
		UnityPlayerActivity activity = unity.get();

		step("Device id and locale");
		System.out.println("  GetUUID: " + DeviceInfo.GetUUID() + ", GetLanguage: " + LocaleDetector.GetLanguage());

		step("Interstitial with a reward video: cache, show, play to the end");
		WalletElementPlugin wallet = new WalletElementPlugin("coins");
		wallet.setCallbackHandlerName("Wallet");
		wallet.setWalletListener();
		RewardVideoPlugin reward = new RewardVideoPlugin("coins");
		reward.setCallbackHandlerName("Reward");
		reward.setPrePopupEnabled(false);
		reward.setDelegate();
		UnityBridge ad = new UnityBridge("interstitial-zone", 1);
		ad.setCallbackHandlerName("AdHandler");
		ad.setRequestCode(1);
		ad.setAdListener();
		ad.initRewardedVideo("coins");
		ad.cacheAd();
		ad.showAd();
		// Advances the main looper's clock by five seconds and runs the tasks due in that time, so
		// callbacks from caching and showing reach Unity before the next step prints them.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

		step("Ad SDK runs the AppLovin adapter");
		// Prints each adapter callback; onVideoView prints only the complete flag.
		VmaxCustomAdListener printer = new VmaxCustomAdListener() {
			public void onAdLoaded() { System.out.println("  adapter -> onAdLoaded"); }
			public void onAdLoaded(View view) { System.out.println("  adapter -> onAdLoaded(view)"); }
			public void onAdFailed(int code) { System.out.println("  adapter -> onAdFailed " + code); }
			public void onAdShown() { System.out.println("  adapter -> onAdShown"); }
			public void onAdDismissed() { System.out.println("  adapter -> onAdDismissed"); }
			public void onAdClicked() { System.out.println("  adapter -> onAdClicked"); }
			public void onLeaveApplication() { System.out.println("  adapter -> onLeaveApplication"); }
			public void onAdCollapsed() { System.out.println("  adapter -> onAdCollapsed"); }
			public void onAdExpand() { System.out.println("  adapter -> onAdExpand"); }
			public void onVideoView(boolean complete, int watched, int total) { System.out.println("  adapter -> onVideoView " + complete); }
		};
		Map<String, Object> localExtras = new HashMap<String, Object>();
		localExtras.put("rewardAmount", 5L);
		AppLovinRewardedVideo appLovin = new AppLovinRewardedVideo();
		appLovin.loadAd(activity, printer, localExtras, new HashMap<String, Object>());
		appLovin.showAd();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

		step("Twitter: login through the replacement API server, then a post");
		TwitterApiServer twitterServer = new TwitterApiServer();
		twitterServer.useForTwitter4j();
		TwitterAgent twitter = TwitterAgent.getInstance();
		twitter.initialize("consumer-key", "consumer-secret");
		twitter.login();
		// Login sends Unity the authorization URL as a message that begins "TwitterSNSAgent b ".
		Host.waitFor(() -> Host.messages().toString().contains("TwitterSNSAgent b "));
		// Takes the last message and strips the prefix, so no other message may come after the URL
		// message.
		String authUrl = Host.messages().get(Host.messages().size() - 1).replaceFirst("^TwitterSNSAgent b ", "");
		HttpURLConnection browser = (HttpURLConnection) new URL(authUrl).openConnection();
		// Acts as the browser: with redirects off, the Location header of the reply can be read to
		// get the callback address.
		browser.setInstanceFollowRedirects(false);
		String callback = browser.getHeaderField("Location");
		// 15 is the length of "oauth_verifier=", so the substring starts at the value and runs to
		// the end, e.g. "...?oauth_token=t&oauth_verifier=v1" gives "v1".
		twitter.completeLogin(callback.substring(callback.indexOf("oauth_verifier=") + 15));
		// The post must wait until completeLogin's background work has finished.
		Host.waitFor(() -> Host.messages().toString().contains("TwitterSNSAgent h "));
		twitter.postText("Hello from the example");
		Host.waitFor(() -> Host.messages().toString().contains("TwitterSNSAgent o "));
		twitterServer.stop();

		step("AppsFlyer: init, the app comes to the foreground, an event");
		AppsFlyerServer appsFlyerServer = new AppsFlyerServer();
		appsFlyerServer.routeHttpsHere();
		// Pausing before init and resuming after it makes the resume count as the app coming to
		// the foreground, the launch this step names.
		unity.pause();
		AppsFlyerLib.getInstance().init(activity, "example-dev-key");
		unity.resume();
		AppsFlyerLib.getInstance().trackEvent(activity, "af_tutorial_completion", null);
		// Two requests are expected: the launch and the event.
		Host.waitFor(() -> appsFlyerServer.requests().size() >= 2);
		for (AppsFlyerServer.Request request : appsFlyerServer.requests()) {
			// A request body without eventName prints as "(launch)".
			System.out.println("  AppsFlyer server <- " + request.path + " " + request.body.optString("eventName", "(launch)"));
		}
		appsFlyerServer.stop();
		// No step follows to flush them, so the last step's messages are printed here.
		printUnityMessages();
	}
}
