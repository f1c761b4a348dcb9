/*
 * Robolectric tests that run the AppsFlyer SDK inside a Unity host activity and capture its HTTPS
 * requests on a local server. setUp resets the SDK's static and singleton state by reflection,
 * waits for any cache executor left by an earlier test, then starts the server and the activity.
 * Each test calls the public SDK methods and then polls the captured requests, matched by path and
 * eventName, or reads conversion data and listener results directly. The server must be stopped
 * after each test, which tearDown does.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import replacement.AppsFlyerServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerLibTest {
	/**
	 * Expected as appsflyerKey in launches and devkey in stats, and hashed into af_v.
	 */
	private static final String DEV_KEY = "DevKey1234567";
	private AppsFlyerServer server;
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;
	/**
	 * The shared singleton, so anything it holds survives between tests unless setUp clears it.
	 */
	private final AppsFlyerLib lib = AppsFlyerLib.getInstance();

	/**
	 * When owner is a Class the field is static and is written with a null target; otherwise it is
	 * looked up on the owner's runtime class. getDeclaredField does not search superclasses, so
	 * the field must be declared on that exact class.
	 */
	private static void set(Object owner, String name, Object value) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner instanceof Class ? null : owner, value);
	}

	/** The SDK keeps its state in singletons; each test starts from a fresh app, as an install would. */
	@Before
	public void setUp() throws Exception {
		// A resend executor from an earlier test may still be writing to the cache.
		// awaitTermination blocks for up to five seconds and returns early only once the executor
		// has been shut down and its tasks have finished.
		Field resender = AppsFlyerLib.class.getDeclaredField("cacheScheduler");
		resender.setAccessible(true);
		java.util.concurrent.ExecutorService pending = (java.util.concurrent.ExecutorService) resender.get(null);
		if (pending != null) {
			pending.awaitTermination(5, TimeUnit.SECONDS);
		}
		set(lib, "listener", null);
		set(AppsFlyerLib.class, "conversionDataListener", null);
		set(AppsFlyerLib.class, "validatorListener", null);
		set(AppsFlyerLib.class, "lastCacheCheck", 0L);
		set(Foreground.class, "instance", null);
		set(Installation.class, "id", null);
		// An empty properties map and a null referrer mean no referrer from an earlier test can
		// make conversion data look ready.
		AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
		set(properties, "properties", new java.util.concurrent.ConcurrentHashMap<String, String>());
		set(properties, "referrer", null);
		set(properties, "launchCollectedReferrer", false);
		// The server is routed before the activity starts, so requests made during startup are
		// captured as well.
		server = new AppsFlyerServer();
		server.routeHttpsHere();
		controller = Host.startUnity();
		activity = controller.get();
		lib.setDebugLog(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A null eventName matches only bodies with no eventName key, such as launch, stats and
	 * uninstall. Any other value must equal optString exactly, so requests(path, "online") skips
	 * the "offline" event.
	 */
	private List<AppsFlyerServer.Request> requests(String path, String eventName) {
		List<AppsFlyerServer.Request> found = new ArrayList<AppsFlyerServer.Request>();
		for (AppsFlyerServer.Request request : server.requests()) {
			if (request.path.equals(path) && (eventName == null ? !request.body.has("eventName") : eventName.equals(request.body.optString("eventName")))) {
				found.add(request);
			}
		}
		return found;
	}

	/**
	 * The list is rebuilt on every poll because the server keeps adding requests. The first match
	 * in arrival order is returned.
	 */
	private JSONObject waitForRequest(final String path, final String eventName) throws Exception {
		Host.waitFor(() -> !requests(path, eventName).isEmpty());
		return requests(path, eventName).get(0).body;
	}

	/** Unity's activity going to the background and coming back, with init called while it is away. */
	private void initAndComeToForeground() {
		// init runs while the activity is paused, so the launch the tests wait for follows the
		// resume.
		controller.pause();
		lib.init(activity, DEV_KEY);
		controller.resume();
	}

	@Test
	public void launchOnForegroundAndStatsOnBackground() throws Exception {
		// These are set before init so the launch request already carries them.
		lib.setCustomerUserId("user-7");
		lib.setCurrencyCode("EUR");
		HashMap<String, Object> custom = new HashMap<String, Object>();
		custom.put("level", 3);
		lib.setAdditionalData(custom);
		initAndComeToForeground();
		JSONObject launch = waitForRequest("/api/v4/androidevent", null);
		String uid = lib.getAppsFlyerUID(activity);
		assertEquals(DEV_KEY, launch.getString("appsflyerKey"));
		assertEquals(uid, launch.getString("uid"));
		assertEquals("user-7", launch.getString("appUserId"));
		assertEquals("EUR", launch.getString("currency"));
		assertEquals(3, new JSONObject(launch.getString("customData")).getInt("level"));
		// af_v is recomputed as SHA-1 over dev key + the body's own af_timestamp + uid. The
		// timestamp is taken from the body, so the exact send time does not matter.
		assertEquals(HashUtils.toSHA1(DEV_KEY + launch.getString("af_timestamp") + uid), launch.getString("af_v"));

		controller.pause();
		// Advancing the main looper by CHECK_DELAY after the pause lets the background check run
		// and send the user_closed_app stat.
		ShadowLooper.idleMainLooper(Foreground.CHECK_DELAY, TimeUnit.MILLISECONDS);
		JSONObject stats = waitForRequest("/stats", null);
		assertEquals(DEV_KEY, stats.getString("devkey"));
		assertEquals("user_closed_app", stats.getString("statType"));
	}

	@Test
	public void launchWithoutADevKeySendsNothing() throws Exception {
		// With no init there is no dev key. The 300 ms sleep gives any asynchronous sender time to
		// show up before the server is checked for emptiness.
		lib.trackEvent(activity, null, null);
		Thread.sleep(300);
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void eventsAndLocationCarryTheirValuesAndEverySetting() throws Exception {
		lib.init(activity, DEV_KEY);
		// The settings are made after init and must still appear on the later event.
		lib.setAppId("id123");
		lib.setUserEmails(AppsFlyerProperties.EmailsCryptType.NONE, "a@b.c");
		lib.setExtension("unity");
		lib.setIsUpdate(true);
		lib.setDeviceTrackingDisabled(true);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("af_score", 10);
		lib.trackEvent(activity, "af_level_achieved", values);
		lib.trackLocation(activity, 1.5, 2.5);
		JSONObject event = waitForRequest("/api/v4/androidevent", "af_level_achieved");
		assertEquals(10, new JSONObject(event.getString("eventValue")).getInt("af_score"));
		assertEquals("id123", event.getString("appid"));
		// With crypt type NONE the address is sent unhashed, as a JSON array string.
		assertEquals("[\"a@b.c\"]", event.getString("user_emails"));
		assertEquals("unity", event.getString("sdkExtension"));
		assertEquals("true", event.getString("isUpdate"));
		assertEquals("true", event.getString("deviceTrackingDisabled"));
		// Coordinates arrive as strings inside the eventValue JSON, so 1.5 is read as "1.5".
		JSONObject location = new JSONObject(waitForRequest("/api/v4/androidevent", "af_location_coordinates").getString("eventValue"));
		assertEquals("1.5", location.getString("af_lat"));
		assertEquals("2.5", location.getString("af_long"));
	}

	@Test
	public void requestsWithNoServerAreCachedAndResentAfterTheNextSuccess() throws Exception {
		lib.init(activity, DEV_KEY);
		// Binding port 0 and closing at once yields a port with no listener. Pointing
		// PORT_PROPERTY at it makes the next send fail, so the event is cached.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty(AppsFlyerServer.PORT_PROPERTY, String.valueOf(closed.getLocalPort()));
		final File cache = new File(activity.getFilesDir(), "AFRequestCache");
		lib.trackEvent(activity, "offline", null);
		// Exactly one file must appear in the cache directory, one per failed request.
		Host.waitFor(() -> cache.list() != null && cache.list().length == 1);

		// Requests are pointed back at the running server, so "online" succeeds and triggers the
		// resend of the cache.
		server.routeHttpsHere();
		lib.trackEvent(activity, "online", null);
		waitForRequest("/api/v4/androidevent", "online");
		// The cache directory empties once the offline request has been resent.
		Host.waitFor(() -> cache.list().length == 0);
		AppsFlyerServer.Request resent = requests("/api/v4/androidevent", "offline").get(0);
		// A resent request is marked in its query string, not its body, along with how long it sat
		// in the cache.
		assertEquals("true", resent.query.get("isCachedRequest"));
		assertNotNull(resent.query.get("timeincache"));
	}

	@Test
	public void installReferrerAndUninstallBroadcasts() throws Exception {
		Calendar afternoon = Calendar.getInstance();
		// The first install time comes from package info, so install_time is expected in local
		// time as yyyy-MM-dd HH:mm:ss. The milliseconds left by Calendar.set do not show in that
		// format.
		afternoon.set(2024, Calendar.MAY, 6, 15, 30, 0);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime = afternoon.getTimeInMillis();
		lib.init(activity, DEV_KEY);
		// Setting the package restricts the broadcast to this app's receivers.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
				.putExtra("referrer", "af_tranid=t1&pid=fb_ads&c=spring"));
		// Idling lets the receiver store the referrer. Its pid and c parameters then become
		// media_source and campaign without any server round trip.
		Host.idle();
		Map<String, String> conversion = lib.getConversionData(activity);
		assertEquals("fb_ads", conversion.get("media_source"));
		assertEquals("spring", conversion.get("campaign"));
		assertEquals("Non-organic", conversion.get("af_status"));
		assertEquals("2024-05-06 15:30:00", conversion.get("install_time"));

		// Robolectric matches no manifest filter with a data scheme, so the system's delivery is done by hand.
		new AppsFlyerLib().onReceive(activity, new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:com.other.game"))
				.putExtra("android.intent.extra.DATA_REMOVED", true));
		// The uninstall body keeps the whole data URI string, scheme included, as packageName.
		JSONObject uninstall = waitForRequest("/api/v4/uninstall", null);
		assertEquals("package:com.other.game", uninstall.getString("packageName"));
		assertEquals(lib.getAppsFlyerUID(activity), uninstall.getString("uid"));
	}

	@Test(expected = AttributionIDNotReady.class)
	public void conversionDataWithoutReferrerOrAttributionIsNotReady() throws Exception {
		// setUp cleared the referrer and no launch has run, so nothing can build conversion data.
		lib.getConversionData(activity);
	}

	@Test
	public void conversionListenerGetsTheServersInstallData() throws Exception {
		// Failures are recorded too, so the wait below ends either way and the assertions show the
		// error.
		final Map<String, String> loaded = new HashMap<String, String>();
		lib.getConversionData(activity, new ConversionDataListener() {
			public void onConversionDataLoaded(Map<String, String> data) {
				loaded.putAll(data);
			}

			public void onConversionFailure(String error) {
				loaded.put("failure", error);
			}
		});
		// The referrer is set before init, so the launch that follows carries it. The listener's
		// data must then reflect these pid and c values.
		AppsFlyerProperties.getInstance().setReferrer("pid=adnet&c=winter");
		initAndComeToForeground();
		Host.waitFor(() -> !loaded.isEmpty());
		assertEquals("adnet", loaded.get("media_source"));
		assertEquals("winter", loaded.get("campaign"));
		assertEquals("Non-organic", loaded.get("af_status"));
	}

	@Test
	public void purchasesAreValidatedAndTracked() throws Exception {
		lib.init(activity, DEV_KEY);
		final List<String> outcomes = new ArrayList<String>();
		lib.registerValidatorListener(activity, new AppsFlyerInAppPurchaseValidatorListener() {
			public void onValidateInApp() {
				outcomes.add("validated");
			}

			public void onValidateInAppFailure(String error) {
				outcomes.add(error);
			}
		});
		// A fresh RSA pair signs the purchase JSON with SHA1withRSA. The public key is passed as
		// Base64 of its X.509 encoding, and the signature as Base64.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		String purchase = "{\"productId\":\"gem_pack\",\"orderId\":\"1\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(purchase.getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		// A matching signature yields an af_purchase event with af_validated true and productId
		// copied to af_content_id.
		lib.validateAndTrackInAppPurchase(activity, publicKey, signature, purchase, "1.99", "USD", null);
		JSONObject good = new JSONObject(waitForRequest("/api/v4/androidevent", "af_purchase").getString("eventValue"));
		assertTrue(good.getBoolean("af_validated"));
		assertEquals("gem_pack", good.getString("af_content_id"));

		// replace("1", "2") only changes orderId from "1" to "2", so the signature no longer
		// verifies. The event is still sent, with af_validated false.
		lib.validateAndTrackInAppPurchase(activity, publicKey, signature, purchase.replace("1", "2"), "1.99", "USD", null);
		Host.waitFor(() -> requests("/api/v4/androidevent", "af_purchase").size() == 2);
		assertFalse(new JSONObject(requests("/api/v4/androidevent", "af_purchase").get(1).body.getString("eventValue")).getBoolean("af_validated"));

		// A null signature fails at once, with no request to wait for. It becomes the third
		// outcome, after the two earlier validations.
		lib.validateAndTrackInAppPurchase(activity, publicKey, null, purchase, "1.99", "USD", null);
		assertEquals("Please provide purchase parameters", outcomes.get(2));
		assertEquals("validated", outcomes.get(0));
		assertEquals("Validate in app purchase failed", outcomes.get(1));
	}
}
