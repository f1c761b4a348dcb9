/*
 * Acts as the app's attribution and event tracker, and also as the broadcast receiver for
 * install-referrer, monitoring and package-removed intents. Launches and named events enter
 * through trackEvent or the foreground listener that init registers. Each one runs on its own
 * single-thread executor, which gathers device, app, channel and attribution fields into a string
 * map, signs it, and POSTs it as JSON through sendRequestToServer and callServer. State is shared
 * through the AppsFlyerProperties singleton, the "appsflyer-data" SharedPreferences file
 * (counters, cached channel, store, referrer, attribution JSON) and static listener fields. A 200
 * reply to a fresh request starts a resend of cached failed requests and may start a
 * conversion-data fetch whose result reaches the registered conversion listener. The dev key must
 * be stored through init before tracking sends anything, and purchase validation posts on its own
 * path before it tracks a purchase event.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.appsflyer.cache.CacheManager;
import com.appsflyer.cache.RequestCacheData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BroadcastReceiver so the manifest can route referrer, monitoring and package-removed
 * intents to onReceive. The system builds its own receiver object for each broadcast, so instance
 * fields such as listener are not shared with the object that getInstance returns; only the static
 * fields and stored preferences link the two paths.
 */
public class AppsFlyerLib extends BroadcastReceiver {
    /**
     * One private preferences file holds every persisted value of this class: the launch and event
     * counters, the cached IDs, channel and store, the referrer, the attribution JSON and the
     * retry and timing numbers.
     */
    protected static final String AF_SHARED_PREF = "appsflyer-data";

    /**
     * Holds the formatted date of the first tracked launch, or an empty string when the SDK first
     * ran after that launch; see getFirstInstallDate.
     */
    static final String FIRST_INSTALL_PREF = "appsFlyerFirstInstall";

    /**
     * Last app versionCode seen by sendTrackingWithEvent; when the installed versionCode is
     * higher, the conversion retry counter is reset so an updated app can try the fetch again.
     */
    private static final String VERSION_CODE = "versionCode";

    /**
     * Cached answer of getCachedStore, written once on the first launch from the AF_STORE manifest
     * value.
     */
    private static final String INSTALL_STORE_PREF = "INSTALL_STORE";

    /**
     * Cached answer of getPreInstallName, written once on the first launch from the
     * AF_PRE_INSTALL_NAME manifest value.
     */
    private static final String PRE_INSTALL_PREF = "preInstallName";

    /**
     * Device ID kept from an earlier successful read or from setImeiData, used when the telephony
     * lookup returns null.
     */
    private static final String IMEI_CACHED_PREF = "imeiCached";

    /**
     * Android ID kept from the last successful Settings read or from setAndroidIdData;
     * sendUninstall also sends it.
     */
    private static final String ANDROID_ID_CACHED_PREF = "androidIdCached";

    /**
     * Conversion data as a JSON string, written by AttributionIdFetcher and cleared by callServer
     * once it is more than sixty days old.
     */
    static final String ATTRIBUTION_ID_PREF = "attributionId";

    /**
     * JSON of the last deep-link map built for an ACTION_VIEW launch.
     */
    private static final String DEEPLINK_ATTR_PREF = "deeplinkAttribution";

    /**
     * Set to "true" after the first fresh request gets HTTP 200; until then every request carries
     * isFirstCall=true.
     */
    static final String SENT_SUCCESSFULLY_PREF = "sentSuccessfully";

    /**
     * First channel value seen; later launches report it as "channel" and report any different
     * configured value as af_latestchannel.
     */
    private static final String CACHED_CHANNEL_PREF = "CACHED_CHANNEL";

    private static final String CALL_SERVER_ACTION = "call server.";
    private static final String SERVER_RESPONDED_ACTION = "response from server. status=";
    /**
     * Time in milliseconds at which fresh (iscache=false) conversion data was stored; zero means
     * no expiry stamp is active.
     */
    private static final String CONVERSION_DATA_CACHE_EXPIRATION = "appsflyerConversionDataCacheExpiration";
    /**
     * Count of conversion fetches that ended with a 4xx status; callServer starts a fetch only
     * while this is at most NUMBER_OF_CONVERSION_DATA_RETRIES.
     */
    private static final String CONVERSION_REQUEST_RETRIES = "appsflyerConversionDataRequestRetries";
    private static final int NUMBER_OF_CONVERSION_DATA_RETRIES = 5;

    /**
     * 60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms; the long literal keeps the product from
     * overflowing int.
     */
    private static final long SIXTY_DAYS = 60L * 24 * 60 * 60 * 1000;

    private static final String ERROR_PREFIX = "ERROR:";
    private static final String WARNING_PREFIX = "WARNING:";

    private static final String IN_APP_EVENTS_API = "1";

    protected static final String REFERRER_PREF = "referrer";

    /**
     * Both operands are compile-time constants, so the tag is already complete even though
     * SDK_BUILD_NUMBER is declared further down.
     */
    public static final String LOG_TAG = "AppsFlyer_" + AppsFlyerLib.SDK_BUILD_NUMBER;
    static final String AF_TIME_PASSED_SINCE_LAST_LAUNCH = "AppsFlyerTimePassedSincePrevLaunch";

    public static final String SDK_BUILD_NUMBER = "3.1";

    public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    static final String AF_COUNTER_PREF = "appsFlyerCount";
    static final String AF_EVENT_COUNTER_PREF = "appsFlyerInAppEventCount";

    /**
     * Time of the last cache resend run; checkCache lets a new run start only 15 seconds or more
     * after it.
     */
    private static long lastCacheCheck;

    /**
     * One static listener for the whole process: the last non-null registration replaces any
     * earlier one, and a non-null value is one of the conditions for starting a conversion fetch.
     */
    private static AppsFlyerConversionListener conversionDataListener = null;

    private static final String GET_CONVERSION_DATA_TIME = "appsflyerGetConversionDataTiming";

    /**
     * Locale.US is applied where this pattern is used, and the trailing Z adds the zone offset to
     * each formatted install or update date.
     */
    private static final String INSTALL_UPDATE_DATE_FORMAT = "yyyy-MM-dd_HHmmZ";

    private static AppsFlyerInAppPurchaseValidatorListener validatorListener = null;

    private static final String PREPARE_DATA_ACTION = "collect data for server";

    /**
     * True while CachedRequestSender is walking the cache; checkCache and the sender both skip
     * work while it is set.
     */
    private static boolean isDuringCheckCache = false;

    /**
     * Non-null from the moment checkCache schedules a resend until that resend finishes and clears
     * it, so only one resend can be pending.
     */
    private static ScheduledExecutorService cacheScheduler = null;

    /**
     * Set once when the class loads; callStatsBackground measures time_in_app from this point.
     */
    private static long timeInApp = System.currentTimeMillis();

    /**
     * Null until registerForAppEvents runs, which registers at most one foreground listener per
     * instance.
     */
    private Foreground.Listener listener;

    public static final String SERVER_BUILD_NUMBER = "4";

    /**
     * Appended to resent URLs along with the seconds spent in the cache; the IOException handler
     * checks for it so it does not cache a request that already carries this marker.
     */
    private static final String CACHED_URL_PARAMETER = "&isCachedRequest=true&timeincache=";

    public static final String EVENTS_TRACKING_URL = "https://events.appsflyer.com/api/v4/androidevent?buildnumber=3.1&app_id=";

    private static final String STATS_URL = "https://stats.appsflyer.com/stats";

    public static final String APPS_TRACKING_URL = "https://t.appsflyer.com/api/v4/androidevent?buildnumber=3.1&app_id=";


    public static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    private static final String UNINSTALL_URL = "https://track.appsflyer.com/api/v4/uninstall?buildnumber=3.1";

    private static final String CONVERSION_DATA_URL = "https://api.appsflyer.com/install_data/v3/";

    // Define the validation URL for our server.
    private static final String VALIDATE_URL = "https://sdk-services.appsflyer.com/validate-android-signature";

    /**
     * Keys dropped by attributionStringToMap when server JSON is turned into the conversion map.
     */
    private static final List<String> IGNORABLE_KEYS = Arrays.asList(
            new String[]{"is_cache"}
    );

    /**
     * Handles three kinds of intent in this order: a package removal that also removes data, a
     * shouldMonitor extra, and finally the install referrer; each of the first two returns before
     * the referrer handling runs.
     */
    @Override
    public void onReceive(Context context, Intent data) {
        if ("android.intent.action.PACKAGE_REMOVED".equals(data.getAction())) {
            AFLogger.afLog("Received ACTION_PACKAGE_REMOVED intent");
            Bundle extBundle = data.getExtras();
            // DATA_REMOVED is true only for a full uninstall, not for a package being replaced by
            // an update, so updates send no uninstall call.
            if (extBundle.containsKey("android.intent.extra.DATA_REMOVED")) {
                if (extBundle.getBoolean("android.intent.extra.DATA_REMOVED")) {
                    // The data string is the removed package's URI, which is sent as packageName.
                    String refKey = data.getDataString();
                    AFLogger.afLog("Package removed");
                    sendUninstall(refKey, context);
                    return;
                }
            }
        }

        String shouldMonitor = data.getStringExtra("shouldMonitor");
        if (shouldMonitor != null) {
            AFLogger.afLog("Turning on monitoring.");
            // Any value other than "true" turns monitoring off, and the START_TRACKING broadcast
            // below only goes out when monitoring is on.
            AppsFlyerProperties.getInstance().set("shouldMonitor", shouldMonitor.equals("true"));
            monitor(context, null, "START_TRACKING", context.getPackageName());
            return;
        }


        AFLogger.afLog("****** onReceive called *******");
        this.debugAction("******* onReceive: ", "", context);
        // Records in the properties that the referrer receiver has run.
        AppsFlyerProperties.getInstance().setOnReceiveCalled();
        String referrer = data.getStringExtra("referrer");
        AFLogger.afLog("Play store referrer: " + referrer);
        if (referrer != null) {
            debugAction("BroadcastReceiver got referrer: ", referrer, context);
            this.debugAction(ON_RECEIVE_CALLED, referrer, context);
            // The referrer is kept both in preferences and in the properties so that later
            // launches and getConversionData can read it.
            this.saveDataToSharedPreferences(context, AppsFlyerLib.REFERRER_PREF, referrer);
            AppsFlyerProperties.getInstance().setReferrer(referrer);
            // If a launch has already gone out with the conversion flag (sendRequestToServer sets
            // this through setLaunchCollectedReferrer), the referrer came late, so another launch
            // is sent at once with it; newApi is false here, so that request gets no af_events_api
            // field.
            if (AppsFlyerProperties.getInstance().isLaunchCollectedReferrerd()) {
                AFLogger.afLog("onReceive: isLaunchCalled");
                runInBackground(context, null, null, null, referrer, false);
            }
        }
    }

    /**
     * Created eagerly when the class loads, so getInstance cannot return null.
     */
    private static AppsFlyerLib instance = new AppsFlyerLib();

    public AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * Loads the saved properties, starts foreground tracking for the application and attaches one
     * listener: each foreground transition sends a launch and each background transition schedules
     * the stats call one second later.
     */
    private void registerForAppEvents(final Activity activity) {
        if (listener == null) {
            AppsFlyerProperties.getInstance().loadProperties(activity);
            Foreground.init(activity.getApplication());
            listener = new Foreground.Listener() {
                @Override
                public void onBecameForeground(Activity activity) {
                    AFLogger.afLog("onBecameForeground");
                    // A null event name makes sendTrackingWithEvent treat this as a launch and
                    // post to the launch URL.
                    AppsFlyerLib.this.trackEvent(activity, null, null);

                }

                @Override
                public void onBecameBackground(Activity activity) {
                    AFLogger.afLog("onBecameBackground");
                    // The constructor schedules the timer itself, so the object is not kept; after
                    // one second it calls callStatsBackground.
                    new SchedulerTask(activity.getBaseContext(), 1);
                }
            };

            Foreground.getInstance().addListener(listener);
        }
    }



    public void setDebugLog(boolean isEnabled) {
        // Switches the SDK's log output on or off through the properties.
        AppsFlyerProperties.getInstance().enableLogOutput(isEnabled);
    }

    /**
     * You can set the imei manually. This will override the automatic fetching of IMEI by
     * AppsFlyer.
     *
     * @param imeiData - IMEI string
     */
    public void setImeiData(Context ctx, String imeiData) {
        // addDeviceTracking sends this value only when the telephony lookup returns null, and
        // because the cache is then filled, a device ID read later is sent but not stored over it.
        this.saveDataToSharedPreferences(ctx, AppsFlyerLib.IMEI_CACHED_PREF, imeiData);
    }



    /**
     * You can set the android ID manually. This will override the automatic fetching of android ID
     * by AppsFlyer.
     *
     * @param androidIdData - android ID string
     */
    public void setAndroidIdData(Context ctx, String androidIdData) {
        // addDeviceTracking overwrites this cached value whenever Settings returns a non-null ID,
        // so a manual value stays in place only until such a read succeeds.
        this.saveDataToSharedPreferences(ctx, AppsFlyerLib.ANDROID_ID_CACHED_PREF, androidIdData);
    }

    /**
     * Builds the uninstall body from the removed package, this app's package, the install UID, the
     * cached Android ID, the advertiser fields and the device-tracking fields, then hands it to
     * BackgroundHttpTask with the uninstall URL.
     */
    private void sendUninstall(String refKey, Context context) {
        AFLogger.afLog("Calling server for uninstall url: " + UNINSTALL_URL);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("packageName", refKey);
        params.put("senderPackageName", context.getPackageName());
        params.put("uid", getAppsFlyerUID(context));
        SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
        String android_id = prefs.getString(ANDROID_ID_CACHED_PREF, null);
        if (android_id != null) {
            params.put("android_id", android_id);
        }

        // If the advertising-ID lookup throws, addAdvertiserIDData falls back to the values it
        // stored in the properties the last time it succeeded.
        this.addAdvertiserIDData(context, params);
        addDeviceTracking(context, params);


        final BackgroundHttpTask statTask = new BackgroundHttpTask(context);
        statTask.bodyParameters = params;
        statTask.execute(UNINSTALL_URL);



    }

    private static final String ON_RECEIVE_CALLED = "onRecieve called. refferer=";

    /**
     * Pushes to DebugLogQueue only when the host app's package is "com.appsflyer"; in any other
     * app this method does nothing.
     */
    private void debugAction(String action, String value, Context context) {
        if (context != null) {
            if ("com.appsflyer".equals(context.getPackageName())) {
                DebugLogQueue.getInstance().push(action + value);
            }
        }

    }

    /**
     * Writes one string to the shared file; apply() writes to disk in the background on API 9 and
     * up, while older releases use the blocking commit(). Putting a null value removes the key,
     * which is how callers such as callServer clear a stored entry.
     */
    private void saveDataToSharedPreferences(Context context, String key, String value) {

        SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }

    }

    /**
     * Integer version of saveDataToSharedPreferences, used for the version code and the conversion
     * retry count.
     */
    private void saveIntegerToSharedPreferences(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Long version of saveDataToSharedPreferences, used for timestamps and the conversion timing.
     */
    private void saveLongToSharedPreferences(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Reports whether the caller or this app holds fine-location permission, by comparing the
     * check result with PERMISSION_GRANTED.
     */
    private boolean checkFineLocationPermission(Context context) {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * saves the appsUserId in the SharedPreferences as "AppUserId"
     *
     * @param appUserId - String to be saved as the AppUserId
     * @deprecated
     */
    @Deprecated
    public void setAppUserId(String appUserId) {
        // Kept for older callers; it stores the same "AppUserId" property as setCustomerUserId.
        setCustomerUserId(appUserId);
    }

    /**
     * saves the customerUserId in the SharedPreferences as "AppUserId"
     *
     * @param customerUserId - String to be saved as the customerUserId
     */
    public void setCustomerUserId(String customerUserId) {
        AFLogger.afLog("setCustomerUserId = " + customerUserId);
        // Stored as "AppUserId"; sendTrackingWithEvent reads it back through getAppUserId and
        // sends it as appUserId.
        setProperty("AppUserId", customerUserId);
    }



    public void setAdditionalData(HashMap<String, Object> customData) {
        // The map is turned into a JSON string before it reaches the properties, so nested values
        // must be types JSONObject can hold.
        JSONObject customDataJson = new JSONObject(customData);
        AppsFlyerProperties.getInstance().setCustomData(customDataJson.toString());
    }

    /*
        Registers for app events so the deep link data of the launching activity is reported.
     */
    public void sendDeepLinkData(Activity activity) {
        AFLogger.afLog("getDeepLonkData with activity " + activity.getIntent().getDataString());
        // The deep link itself is read later, when a launch runs with an Activity context whose
        // intent is ACTION_VIEW.
        registerForAppEvents(activity);
    }

    /**
     * saves the userEmail in the SharedPreferences as "userEmail"
     *
     * @param userEmail - String to be saved as the userEmail
     */
    public void setUserEmail(String userEmail) {
        setProperty("userEmail", userEmail);
    }

    /**
     * saves the user emails in AppsFlyerProperties as "userEmails"
     *
     * @param emails - list of emails
     */
    public void setUserEmails(String... emails) {
        // When "userEmails" reads back non-null, sendTrackingWithEvent sends it as user_emails and
        // ignores any single userEmail.
        AppsFlyerProperties.getInstance().set("userEmails", emails);
    }

    /**
     * saves the user emails and the crypt method to use for them in AppsFlyerProperties
     *
     * @param cryptMethod - select crypt method
     * @param emails      - list of emails
     */
    public void setUserEmails(AppsFlyerProperties.EmailsCryptType cryptMethod,
                              String... emails) {
        AppsFlyerProperties.getInstance().set("userEmails", emails);
        // The crypt type is stored by its numeric value next to the list, under its own key.
        AppsFlyerProperties.getInstance().set("userEmailsCryptType", cryptMethod.getValue());
    }

    public void setUseHTTPFalback(boolean value) {
        // Stored as text; when it is true, sendRequestToServer retries an https IOException once
        // over http.
        this.setProperty("useHttpFallback", Boolean.toString(value));
    }

    public void setCollectAndroidID(boolean value) {
        // Read in addDeviceTracking with a default of true, so Android ID collection stays on
        // unless this stores false.
        this.setProperty("collectAndroidId", Boolean.toString(value));
    }

    public void setCollectMACAddress(boolean value) {
        // Only stores the flag; no MAC address is read in this class.
        this.setProperty("collectMAC", Boolean.toString(value));
    }

    public void setCollectIMEI(boolean value) {
        // Read in addDeviceTracking with a default of true, so the device ID is collected unless
        // this stores false.
        this.setProperty("collectIMEI", Boolean.toString(value));
    }

    /**
     * Registers for app events and saves the AppsFlyer devKey.
     *
     * @param activity
     * @param devKey
     */
    public void init(Activity activity, String devKey) {
        // Registering comes first, so foreground callbacks can fire as soon as the key is stored;
        // any launch processed without a stored key returns in sendTrackingWithEvent without
        // sending or caching anything.
        registerForAppEvents(activity);
        setProperty("AppsFlyerKey", devKey);
        // Hands the key to LogMessages as well.
        LogMessages.setDevKey(devKey);

    }

    /**
     * return String with the AppsUserId
     */
    public String getAppUserId() {
        // Returns null until setCustomerUserId or setAppUserId has stored a value.
        return getProperty("AppUserId");
    }

    /**
     * This will save the appID to the shared preferences saved in "appid"
     *
     * @param appId - String to be saved as
     */
    public void setAppId(String appId) {
        // Sent as the appid field on every tracked request once it is set.
        setProperty("appid", appId);
    }

    /**
     * Return the saved appID saved in shared preferences saved in "appid"
     */
    public String getAppId() {
        return getProperty("appid");
    }

    public void setExtension(String extension) {
        // Sent as sdkExtension only when the stored value is non-empty.
        AppsFlyerProperties.getInstance().set("sdkExtension", extension);
    }

    public void setIsUpdate(boolean isUpdate) {
        // Read back as a string in sendTrackingWithEvent and sent as isUpdate.
        AppsFlyerProperties.getInstance().set("IS_UPDATE", isUpdate);
    }

    /**
     * This will save the currency code to the shared preferences saved in "currencyCode"
     *
     * @param currencyCode - USD/GBP code
     */
    public void setCurrencyCode(String currencyCode) {
        // A value that is not three characters long is still sent; sendTrackingWithEvent only logs
        // a warning for it.
        AppsFlyerProperties.getInstance().set("currencyCode", currencyCode);
    }

    /**
     * This will map location coordinates to the event Will be appear in android event location tab
     *
     * @param latitude  - latitude
     * @param longitude - Longitude
     */
    public void trackLocation(Context context, double latitude, double longitude) {
        // Both coordinates become strings, so trackLocation(ctx, 51.5, -0.12) sends eventValue
        // {"af_long":"-0.12","af_lat":"51.5"} under the event af_location_coordinates.
        Map<String, Object> eventVal = new HashMap<String, Object>();
        eventVal.put("af_long", Double.toString(longitude));
        eventVal.put("af_lat", Double.toString(latitude));
        trackEvent(context, "af_location_coordinates", eventVal);
    }

    /**
     * Posts a "user_closed_app" stats record: it saves the properties, then reports the seconds
     * since class load, the launch counter, and the last conversion fetch time.
     */
    private void callStatsBackground(Context context) {
        AFLogger.afLog("app went to background");
        AppsFlyerProperties.getInstance().saveProperties(context);

        // Boxed Long; its value is used only to work out the seconds below.
        Long timeSpentInApp = System.currentTimeMillis() - timeInApp;
        HashMap<String, String> params = new HashMap<String, String>();
        String prop = getProperty("AppsFlyerKey");
        String packageName = context.getPackageName();
        params.put("app_id", packageName);
        params.put("devkey", prop);
        params.put("uid", getAppsFlyerUID(context));
        // Integer division drops the fraction: 125,400 ms since class load is sent as "125".
        params.put("time_in_app", String.valueOf(timeSpentInApp / 1000));
        params.put("statType", "user_closed_app");
        params.put("platform", "Android");
        // Passing false reads the launch counter without raising it, so a background event does
        // not count as a launch.
        params.put("launch_counter", Integer.toString(getCounter(context, AF_COUNTER_PREF, false)));
        SharedPreferences prefs = context.getSharedPreferences(
                AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
        // Seconds the last successful conversion fetch took, as stored by AttributionIdFetcher; 0
        // if none has succeeded yet.
        params.put("gcd_conversion_data_timing",
                Long.toString(prefs.getLong(GET_CONVERSION_DATA_TIME, 0)));




        final BackgroundHttpTask statTask = new BackgroundHttpTask(context);
        statTask.bodyParameters = params;
        statTask.execute(STATS_URL);
    }


    /**
     * Runs callStatsBackground once after a delay in seconds, using a Timer per instance whose
     * thread is cancelled when the task ends.
     */
    public class SchedulerTask {
        Timer timer = new Timer();

        public SchedulerTask(Context ctx, int time) {
            // The delay is given in seconds and turned into milliseconds: time 1 becomes 1000 ms.
            this.timer.schedule(new checkResumeTask(ctx), time * 1000);
        }

        class checkResumeTask extends TimerTask {
            private Context context;

            public checkResumeTask(Context ctx) {
                this.context = ctx;
            }

            public void run() {
                AFLogger.afLog("callStatsBackground background call");
                AppsFlyerLib.this.callStatsBackground(this.context);
                // Cancelling here ends the Timer's thread once the single run is done.
                SchedulerTask.this.timer.cancel(); //Terminate the timer thread
            }
        }
    }

    /**
     * Track Event with AppsFlyer API. Events recognized by AppsFlyer are for example:
     * af_level_achieved af_add_to_cart af_add_to_wishlist af_content_view af_search af_purchase
     *
     * @param eventName  - name of the event, null for a launch
     * @param eventValue - values of the event
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValue) {
        // A null map becomes an empty JSON object, so eventValue is always the string "{}" or
        // larger and never null.
        JSONObject eventValueInJSON = new JSONObject(eventValue == null ? new HashMap() : eventValue);
        String referrer = AppsFlyerProperties.getInstance().getReferrer(context);

        // A null referrer is turned into "", which sendTrackingWithEvent relies on when it calls
        // referrer.length().
        runInBackground(context, null, eventName, eventValueInJSON.toString(), referrer == null ? "" : referrer, true);
    }

    /**
     * Broadcasts an internal SDK event to a fixed monitoring package, and only when the
     * shouldMonitor property is true; otherwise it does nothing.
     */
    private void monitor(Context context, String eventName, String eventType, String log) {
        if (AppsFlyerProperties.getInstance().getBoolean("shouldMonitor", false)) {
            Intent intent = new Intent("com.appsflyer.MonitorBroadcast");
            intent.setPackage("com.appsflyer.nightvision");
            intent.putExtra("message", eventType);
            intent.putExtra("value", log);
            intent.putExtra("packageName", "true");
            intent.putExtra("pid", new Integer(android.os.Process.myPid()));
            intent.putExtra("eventIdentifier", eventName);
            intent.putExtra("sdk", "4.3.1");
            context.sendBroadcast(intent);
        }
    }

    /**
     * If other hardware ID's are already collect and reported, value of IMEI and Android ID could
     * not be changed during the application life-cycle.
     */
    public void setDeviceTrackingDisabled(boolean deviceTrackingDisabled) {
        AppsFlyerProperties.getInstance().set("deviceTrackingDisabled",
                deviceTrackingDisabled);
    }

    /**
     * A stored referrer containing af_tranid is parsed directly into the map; otherwise the stored
     * attribution JSON is parsed. It throws AttributionIDNotReady when that JSON is missing or
     * empty, and returns null when the JSON is malformed.
     */
    public Map<String, String> getConversionData(Context context) throws AttributionIDNotReady {
        SharedPreferences prefs = context.getSharedPreferences(
                AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);


        String referrer = AppsFlyerProperties.getInstance().getReferrer(context);
        Map<String, String> conversionData;
        if ((referrer != null) && (referrer.length() > 0) && referrer.contains("af_tranid")) {
            conversionData = referrerStringToMap(context, referrer);
        } else {
            String attributionStr = prefs.getString(AppsFlyerLib.ATTRIBUTION_ID_PREF, null);
            if (attributionStr == null || attributionStr.length() <= 0) {
                throw new AttributionIDNotReady();
            }
            conversionData = attributionStringToMap(attributionStr);
        }

        return conversionData;
    }

    /**
     * @param context                - application context
     * @param conversionDataListener - listener to notify
     */
    public void registerConversionListener(Context context, AppsFlyerConversionListener conversionDataListener) {
        // A null argument is ignored, so this method cannot clear a listener once one is set; the
        // assignment writes the static field shared by every instance.
        if (conversionDataListener != null) {
            this.conversionDataListener = conversionDataListener;
        }
    }



    /**
     * @param context           - android application context
     * @param validatorListener - purchase validation listener
     */
    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener validatorListener) {
        AFLogger.afDebugLog("registerValidatorListener called");
        if (validatorListener == null) {
            AFLogger.afDebugLog("registerValidatorListener null listener");
            return;
        }
        // Like the conversion listener, a null argument is ignored and the static field keeps its
        // earlier value.
        this.validatorListener = validatorListener;
    }

    /**
     * @param context             - android context
     * @param conversionDataListn - listener to notify
     */
    public void getConversionData(final Context context, final ConversionDataListener conversionDataListn) {
        // Wraps the older listener type in an AppsFlyerConversionListener and registers it,
        // replacing any listener already set; only the two install callbacks are passed through,
        // while app-open and attribution-failure callbacks are dropped.
        AFLogger.afDebugLog("Registering conversion...");

        AppsFlyerLib.this.registerConversionListener(context, new AppsFlyerConversionListener() {


            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                AFLogger.afDebugLog("Conversion data loaded!");
                conversionDataListn.onConversionDataLoaded(conversionData);

            }

            @Override
            public void onInstallConversionFailure(String errMsg) {
                AFLogger.afDebugLog("Conversion data failed!");
                conversionDataListn.onConversionFailure(errMsg);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {

            }

            @Override
            public void onAttributionFailure(String errorMessage) {

            }
        });
    }


    /**
     * Parses an "&"-separated key=value string into an insertion-ordered map, renaming c to
     * campaign, pid to media_source and af_prt to agency. For "pid=net&c=sale&af_prt=ag" the
     * result is campaign=sale, agency=ag, install_time, af_status=Non-organic; media_source is
     * removed because an agency was found.
     */
    private Map<String, String> referrerStringToMap(Context context, String referrerString) {
        Map<String, String> referrerMap = new LinkedHashMap<String, String>();
        String[] pairs = referrerString.split("&");
        boolean didFindPrt = false;
        for (String pair : pairs) {
            int i = pair.indexOf("=");
            // A pair with no "=" or beginning with "=" uses the whole pair as the key with a null
            // value: "flag" gives flag=null, and "=x" gives key "=x" with a null value.
            String key = i > 0 ? pair.substring(0, i) : pair;
            // Renaming happens only for keys not yet in the map; a repeated key is written again
            // below, so its last value wins.
            if (!referrerMap.containsKey(key)) {
                if (key.equals("c")) {
                    key = "campaign";
                } else if (key.equals("pid")) {
                    key = "media_source";
                } else if (key.equals("af_prt")) {
                    didFindPrt = true;
                    key = "agency";
                }
                referrerMap.put(key, new String());
            }
            // A value is kept only when at least one character follows "=": "a=b" gives a=b, while
            // "a=" gives a=null.
            referrerMap.put(key, i > 0 && pair.length() > i + 1 ? pair.substring(i + 1) : null);
        }

        try {
            // install_time is filled from the package's first install time only when the referrer
            // did not supply one, and it uses the device's zone with no offset in the text.
            if (!referrerMap.containsKey("install_time")) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                long installTimestamp = pInfo.firstInstallTime;
                SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                referrerMap.put("install_time", dateFmt.format(new Date(installTimestamp)));
            }
        } catch (Exception e) {
            AFLogger.afWarnLog("Could not fetch install time");
        }

        if (!referrerMap.containsKey("af_status")) {
            // Any referrer parsed here is marked Non-organic unless it brings its own af_status.
            referrerMap.put("af_status", "Non-organic");
        }

        // An agency value and media_source are not reported together; agency wins.
        if (didFindPrt) {
            referrerMap.remove("media_source");
        }

        return referrerMap;
    }

    /**
     * Turns a JSON object string into a string map using getString for each value and skipping
     * IGNORABLE_KEYS; malformed JSON is logged and yields null rather than an empty map.
     */
    private Map<String, String> attributionStringToMap(String inputString) {
        Map<String, String> conversionData = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(inputString);
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (!IGNORABLE_KEYS.contains(key)) {
                    conversionData.put(key, json.getString(key));
                }
            }
        } catch (JSONException e) {
            AFLogger.afWarnLog(e.getMessage());
            conversionData = null;
        }

        return conversionData;
    }

    /**
     * Each call creates its own single-thread scheduler and runs the DataCollector after 5 ms, so
     * tracking calls do not block the caller and several calls may run at the same time.
     */
    private void runInBackground(Context context, String devKey, String eventName, String eventValue, String eventReferrer, boolean withEventParams) {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new DataCollector(context, devKey, eventName, eventValue, eventReferrer, withEventParams, scheduler), 5, TimeUnit.MILLISECONDS);
    }

    /**
     * Carries the arguments of one tracking call onto the scheduler thread and shuts that
     * scheduler down when the send returns.
     */
    private class DataCollector implements Runnable {
        private Context context;
        private String appsFlyerKey;
        private String eventName;
        private String eventValue;
        private String referrer;
        private boolean isNewAPI;
        private ExecutorService executor;

        private DataCollector(Context context, String appsFlyerKey, String eventName, String eventValue, String referrer, boolean isNewAPI, ExecutorService executor) {
            this.context = context;
            this.appsFlyerKey = appsFlyerKey;
            this.eventName = eventName;
            this.eventValue = eventValue;
            this.referrer = referrer;
            this.isNewAPI = isNewAPI;
            this.executor = executor;
        }

        public void run() {
            AppsFlyerLib.this.sendTrackingWithEvent(this.context, this.appsFlyerKey, this.eventName, this.eventValue, this.referrer, this.isNewAPI);
            // sendTrackingWithEvent catches every Throwable, so shutdown is reached and the
            // scheduler's thread can end after this one task.
            this.executor.shutdown();
        }
    }

    /**
     * Gathers every request field into a string map on the caller's background thread and then
     * sends it synchronously through SendToServerRunnable. It returns without sending when no dev
     * key is stored, and any Throwable raised while building the map is logged here.
     */
    private void sendTrackingWithEvent(Context context,
                                       String devID,
                                       String eventName,
                                       String eventValue,
                                       String referrer,
                                       boolean newApi) {
        // The properties are written to storage before anything else, so values set just before
        // this call are kept even if the rest fails.
        AppsFlyerProperties.getInstance().saveProperties(context);
        boolean isLaunchEvent;

        AFLogger.afLog("AsendTrackingWithEvent from activity: " + context.getClass().getName());
        try {
            // A null event name marks a launch: it selects the launch URL, allows deep-link
            // handling and, in SendToServerRunnable, raises the launch counter rather than the
            // event counter.
            isLaunchEvent = eventName == null;
            Map<String, String> params = new HashMap<String, String>();

            params.put("af_timestamp", Long.toString((new Date()).getTime()));

            debugAction(PREPARE_DATA_ACTION, "", context);
            AFLogger.afLog("******* sendTrackingWithEvent: " + (isLaunchEvent ? "Launch" : eventName));
            debugAction("********* sendTrackingWithEvent: ", (isLaunchEvent ? "Launch" : eventName), context);

            monitor(context, AppsFlyerLib.LOG_TAG, "EVENT_CREATED_WITH_NAME", isLaunchEvent ? "Launch" : eventName);

            // CacheManager must be set up with this context before SendToServerRunnable can cache
            // a failed request.
            CacheManager.getInstance().init(context);
            try {
                // Missing permissions are only logged; an exception here, such as a null
                // requestedPermissions array, is swallowed and tracking goes on.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                List<String> requestedPermissions = Arrays.asList(pInfo.requestedPermissions);
                if (!requestedPermissions.contains("android.permission.INTERNET")) {
                    AFLogger.afWarnLog("Permission android.permission.INTERNET is missing in the AndroidManifest.xml");
                    monitor(context, null, "PERMISSION_INTERNET_MISSING", null);
                }
                if (!requestedPermissions.contains("android.permission.ACCESS_NETWORK_STATE")) {
                    AFLogger.afWarnLog("Permission android.permission.ACCESS_NETWORK_STATE is missing in the AndroidManifest.xml");
                }
                if (!requestedPermissions.contains("android.permission.ACCESS_WIFI_STATE")) {
                    AFLogger.afWarnLog("Permission android.permission.ACCESS_WIFI_STATE is missing in the AndroidManifest.xml");
                }


            } catch (Exception e) {

            }
            StringBuilder urlString = new StringBuilder();
            urlString.append(isLaunchEvent ? APPS_TRACKING_URL : EVENTS_TRACKING_URL);
            // The package name completes the app_id query value of the chosen base URL.
            urlString.append(context.getPackageName());

            if (newApi) {
                params.put("af_events_api", IN_APP_EVENTS_API);
            }

            params.put("brand", Build.BRAND);
            params.put("device", Build.DEVICE);
            params.put("product", Build.PRODUCT);
            params.put("sdk", Integer.toString(Build.VERSION.SDK_INT));
            params.put("model", Build.MODEL);
            params.put("deviceType", Build.TYPE);
            String customData = getProperty("additionalCustomData");
            if (customData != null) {
                params.put("customData", customData);
            }

            try {
                String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                if (installer != null) {
                    params.put("installer_package", installer);
                }
            } catch (Exception e) {
            }

            String sdkExtension = AppsFlyerProperties.getInstance().getString("sdkExtension");
            if (sdkExtension != null && sdkExtension.length() > 0) {
                params.put("sdkExtension", sdkExtension);
            }

            // Traced: with configured channel "A" on the first run the cache stores "A", so
            // channel=A and no af_latestchannel; if the config later says "B", channel stays A and
            // af_latestchannel=B. A null first channel is not kept, because saving null removes
            // the key.
            String currentChannel = getConfiguredChannel(context);
            String prevChannel = getCachedChannel(context, currentChannel);
            if (prevChannel != null) {
                params.put("channel", prevChannel);
            }
            if ((prevChannel != null && !prevChannel.equals(currentChannel)) || prevChannel == null && currentChannel != null) {
                params.put("af_latestchannel", currentChannel);
            }

            // The store cached on the first launch is sent in lower case, so "Play" is sent as
            // "play".
            String installStore = getCachedStore(context);
            if (installStore != null) {
                params.put("af_installstore", installStore.toLowerCase());
            }

            String preInstallName = getPreInstallName(context);
            if (preInstallName != null) {
                params.put("af_preinstall_name", preInstallName.toLowerCase());
            }

            // The current manifest store is read again on every call, unlike the cached install
            // store.
            String currentStore = getCurrentStore(context);
            if (currentStore != null) {
                params.put("af_currentstore", currentStore.toLowerCase());
            }


            // Every call in this class passes a null devID, so the key always comes from the
            // stored AppsFlyerKey property.
            String devKey = devID;
            if (devID == null || devID.length() == 0) {
                devKey = getProperty("AppsFlyerKey");
            }

            if (devKey == null || devKey.length() == 0) {
                AFLogger.afLog("AppsFlyer dev key is missing!!! " +
                        "Please use  AppsFlyerLib.getInstance().setAppsFlyerKey(...) to set it. ");
                monitor(context, AppsFlyerLib.LOG_TAG, "DEV_KEY_MISSING", null);
                AFLogger.afLog("AppsFlyer will not track this event.");
                // Returning here sends nothing and caches nothing, so this event is lost.
                return;
            }

            if (devKey != null && devKey.length() > 0) {
                params.put("appsflyerKey", devKey);
                // Only keys longer than eight characters get a dkh prefix: a 20-character key
                // sends its first 8, and an 8-character key sends none.
                if (devKey.length() > 8) {
                    params.put("dkh", devKey.substring(0, 8));
                }

                String appUserId = getAppUserId();
                if (appUserId != null) {
                    params.put("appUserId", appUserId);
                }

                String emailsStr = AppsFlyerProperties.getInstance().getString("userEmails");
                if (emailsStr != null) {
                    params.put("user_emails", emailsStr);
                } else {
                    String userEmail = getProperty("userEmail");
                    if (userEmail != null) {
                        // The single address is passed through HashUtils.toSHA1 and sent as
                        // sha1_el; the address as entered is not put into the map.
                        params.put("sha1_el", HashUtils.toSHA1(userEmail));
                    }
                }

                // eventValue is attached only to named events, so the "{}" that trackEvent builds
                // for a launch is not sent.
                if (eventName != null) {
                    params.put("eventName", eventName);
                    if (eventValue != null) {
                        params.put("eventValue", eventValue);
                    }
                }

                String appId = getProperty("appid");
                if (appId != null) {
                    params.put("appid", appId);
                }
                String currencyCode = getProperty("currencyCode");
                if (currencyCode != null) {
                    // The length check only logs; a two-letter code such as "US" is still sent as
                    // currency.
                    if (currencyCode.length() != 3) {
                        AFLogger.afWarnLog("WARNING:currency code should be 3 characters!!! '" + currencyCode + "' is not a legal value.");
                    }
                    params.put("currency", currencyCode);
                }

                String isUpdate = getProperty("IS_UPDATE");
                if (isUpdate != null) {
                    params.put("isUpdate", isUpdate);
                }
                // Sent as "true" only when the package carries FLAG_SYSTEM.
                params.put("af_preinstalled", Boolean.toString(isPreInstalledApp(context)));
                // add the facebook attribution id if desired
                boolean shouldCollectFacebookAttrId = AppsFlyerProperties.getInstance().getBoolean("collectFacebookAttrId", true);
                if (shouldCollectFacebookAttrId) {
                    String facebookAttributionId = getAttributionId(context.getContentResolver());
                    if (facebookAttributionId != null) params.put("fb", facebookAttributionId);
                }
                // Adds the device ID and Android ID, or only deviceTrackingDisabled=true,
                // according to the stored flags.
                addDeviceTracking(context, params);
                try {
                    // The same install UID that getAppsFlyerUID returns; if the lookup throws, the
                    // request goes out without a uid.
                    String unique = Installation.id(context);
                    if (unique != null) {
                        params.put("uid", unique);
                    }
                } catch (Exception e) {
                    AFLogger.afLog("ERROR:ERROR:could not get uid " + e.getMessage());
                }

                try {
                    params.put("lang", Locale.getDefault().getDisplayLanguage());
                } catch (Exception ignored) {
                    // do nothing
                }

                try {
                    params.put("lang_code", Locale.getDefault().getLanguage());
                } catch (Exception ignored) {
                    // do nothing
                }

                try {
                    params.put("country", Locale.getDefault().getCountry());
                } catch (Exception ignored) {
                    // do nothing
                }

                // Each locale and telephony field is read in its own try, so one failure, such as
                // a missing telephony service, drops only that field.
                try {
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    params.put("operator", manager.getSimOperatorName());
                    params.put("carrier", manager.getNetworkOperatorName());
                } catch (Exception ignored) {
                    // do nothing
                }


                try {
                    // getNetwork can throw when there is no connectivity service; catching
                    // Throwable here drops just the network field.
                    params.put("network", getNetwork(context));
                } catch (Throwable t) {
                    AFLogger.afLog("checking network error " + t.getMessage());
                }


                String fingerPrint = getUniquePsuedoID();
                if (fingerPrint != null)
                    params.put("deviceFingerPrintId", fingerPrint);

                // The advertising-ID lookup blocks, which is one reason this method runs on the
                // DataCollector thread.
                addAdvertiserIDData(context, params);
                checkPlatform(context, params);

                // One formatter serves installDate, date1, date2 and firstLaunchDate; Locale.US
                // keeps the digits ASCII on every device.
                SimpleDateFormat sdf = new SimpleDateFormat(INSTALL_UPDATE_DATE_FORMAT, Locale.US);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    try {
                        long installTimestamp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                        params.put("installDate", sdf.format(new Date(installTimestamp)));
                    } catch (Exception ignored) {
                        // do nothing
                    }
                }

                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    SharedPreferences prefs = context.getSharedPreferences(
                            AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
                    // Traced: with cached code 12 and installed 13, the retry count is reset to 0
                    // and 13 is stored; on first use the cached 0 makes any positive versionCode
                    // trigger the reset.
                    int cached_versionCode = prefs.getInt(AppsFlyerLib.VERSION_CODE, 0);
                    if (pInfo.versionCode > cached_versionCode) {
                        this.saveIntegerToSharedPreferences(context, AppsFlyerLib.CONVERSION_REQUEST_RETRIES, 0);
                        this.saveIntegerToSharedPreferences(context, AppsFlyerLib.VERSION_CODE, pInfo.versionCode);
                    }

                    params.put("app_version_code", Integer.toString(pInfo.versionCode));

                    params.put("app_version_name", pInfo.versionName);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        long firstInstallTimestamp = pInfo.firstInstallTime;
                        long lastInstallTimestamp = pInfo.lastUpdateTime;
                        params.put("date1", sdf.format(new Date(firstInstallTimestamp)));
                        params.put("date2", sdf.format(new Date(lastInstallTimestamp)));
                        // On the first launch this stores and returns the current time; on later
                        // launches it returns the stored value.
                        String firstLaunchDate = getFirstInstallDate(sdf, context);
                        params.put("firstLaunchDate", firstLaunchDate);


                    }
                } catch (PackageManager.NameNotFoundException | NoSuchFieldError ignored) {
                    // do nothing
                }

                // Every caller passes a non-null referrer, and an empty one is left out here;
                // SendToServerRunnable may still add the stored referrer later.
                if (referrer.length() > 0) {
                    params.put("referrer", referrer);
                }

                SharedPreferences prefs = context.getSharedPreferences(
                        AppsFlyerLib.AF_SHARED_PREF,
                        Context.MODE_PRIVATE);

                // Stored conversion data is echoed back to the server as installAttribution on
                // every request once it exists.
                String attributionData = prefs.getString(ATTRIBUTION_ID_PREF, null);

                if (attributionData != null && attributionData.length() > 0) {
                    params.put("installAttribution", attributionData);
                }



                Intent intent;
                // Deep-link handling runs only for launches whose context is an Activity, which is
                // what the foreground listener passes.
                if (isLaunchEvent && (context instanceof Activity)) {
                    intent = ((Activity) context).getIntent();
                    //Checking if this is an open DeepLink call
                    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                        Map<String, String> deepLinkMap = null;
                        Uri deepLinkURI = intent.getData();
                        params.put("af_deeplink", deepLinkURI.toString());


                        if (deepLinkURI.getQueryParameter("af_deeplink") != null) {
                            deepLinkMap = referrerStringToMap(context, deepLinkURI.getQuery());

                            if (deepLinkURI.getPath() != null)
                                deepLinkMap.put("path", deepLinkURI.getPath());
                            if (deepLinkURI.getScheme() != null)
                                deepLinkMap.put("scheme", deepLinkURI.getScheme());
                        } else {
                            deepLinkMap = new HashMap<>();
                            deepLinkMap.put("link", deepLinkURI.toString());
                        }

                        JSONObject jsonObject = new JSONObject(deepLinkMap);

                        String conversionDataStr = jsonObject.toString();
                        // The deep-link JSON is saved before the listener is told, and the
                        // callback runs on this background thread, not the main thread.
                        this.saveDataToSharedPreferences(context, AppsFlyerLib.DEEPLINK_ATTR_PREF, conversionDataStr);
                        //Sending deepLinkData to the listener
                        if (conversionDataListener != null)
                            conversionDataListener.onAppOpenAttribution(deepLinkMap);

                    }
                }

                System.out.println("AppsFlyerLib.sendTrackingWithEvent");
                // send the call to the server
                new SendToServerRunnable(isLaunchEvent, context, urlString, params).run();

            }
        } catch (Throwable t) {
            AFLogger.afLogE(t.getLocalizedMessage(), t);
        }

    }

    /**
     * Adds the counter, referrer and first-call fields at send time, adds the af_v hash, and posts
     * the JSON. The context is held weakly, and an IOException leads to the JSON body being cached
     * for a later resend.
     */
    private class SendToServerRunnable implements Runnable {
        Map<String, String> params;
        boolean isLaunch;
        private String urlString;
        private WeakReference<Context> ctxReference = null;

        private SendToServerRunnable(boolean isLaunch, Context ctx, CharSequence urlString, Map<String, String> params) {
            this.urlString = urlString.toString();
            this.params = params;
            this.ctxReference = new WeakReference<Context>(ctx);

            this.isLaunch = isLaunch;
        }

        public void run() {
            String postDataString = null;
            try {

                Context context;

                boolean sentSuccessfully = false;


                // If the context has been collected, the counters, timing and stored referrer are
                // left out and isFirstCall is sent as true.
                if ((context = this.ctxReference.get()) != null) {
                    String referrer = AppsFlyerProperties.getInstance().getReferrer(context);
                    if ((referrer != null) && (referrer.length() > 0)) {
                        // A referrer already in the map is kept; the stored one is added only when
                        // the map has none.
                        if (this.params.get("referrer") == null) {
                            this.params.put("referrer", referrer);
                        }
                    }

                    SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
                    sentSuccessfully = "true".equals(prefs.getString(AppsFlyerLib.SENT_SUCCESSFULLY_PREF, ""));
                    String eventName = this.params.get("eventName");
                    // Only launches raise counter and only named events raise iaecounter: a third
                    // launch after two events sends counter=3 and iaecounter=2.
                    this.params.put("counter", Integer.toString(AppsFlyerLib.this.getCounter(context, AppsFlyerLib.AF_COUNTER_PREF, eventName == null)));
                    this.params.put("iaecounter", Integer.toString(AppsFlyerLib.this.getCounter(context, AppsFlyerLib.AF_EVENT_COUNTER_PREF, eventName != null)));
                    // The stored time is updated on every send, events included, so this is
                    // seconds since the last request of any kind, or -1 when there is none.
                    this.params.put("timepassedsincelastlaunch", Long.toString(AppsFlyerLib.this.getTimePassedSinceLastLaunch(context, true)));
                }

                // Stays true until a fresh request has received HTTP 200 and callServer has saved
                // sentSuccessfully.
                params.put("isFirstCall", Boolean.toString(!sentSuccessfully));
                String key = params.get("appsflyerKey");

                if (key != null && key.length() != 0) {
                    // HashUtils computes af_v from the map as it stands at this point, so any
                    // field added after this line is not reflected in the hash.
                    String hashCode = new HashUtils().getHashCode(params);
                    params.put("af_v", hashCode);
                    postDataString = new JSONObject(params).toString();

                    // Only a launch with a registered conversion listener sets the conversion flag
                    // that can start the attribution fetch.
                    AppsFlyerLib.this.sendRequestToServer(this.urlString, postDataString, key, this.ctxReference, null, this.isLaunch && conversionDataListener != null);

                } else {
                    AFLogger.afDebugLog("Not sending data yet, waiting for dev key");
                }
            } catch (IOException e) {
                // The body is cached only when it was built and the URL does not carry the resend
                // marker; errors other than IOException are only logged, so those requests are
                // dropped.
                if ((postDataString != null) && (this.ctxReference != null) && (!this.urlString.contains(AppsFlyerLib.CACHED_URL_PARAMETER))) {
                    AFLogger.afLogE(e.getMessage(), e);
                    // The cached entry keeps the URL, the JSON body and the SDK build;
                    // CachedRequestSender reads its cache key as a time in milliseconds.
                    CacheManager.getInstance().cacheRequest(new RequestCacheData(urlString, postDataString, SDK_BUILD_NUMBER), ctxReference.get());
                }

            } catch (Throwable t) {
                AFLogger.afLogE(t.getMessage(), t);
            }
        }
    }


    /**
     * True only when Play services reports SUCCESS; any exception from the check counts as
     * unavailable.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        boolean retValue = false;
        try {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                retValue = true;
            }
        } catch (Exception e) {
            AFLogger.afLog("WARNING:Google play services is unavailable.");
        }
        return retValue;
    }

    /**
     * Adds hardware identifiers to params. With tracking disabled only the flag is sent; otherwise
     * the device ID and Android ID are read only below API 19 or when Play services is
     * unavailable, so an API 21 device with Play services sends neither.
     */
    private void addDeviceTracking(Context context, Map<String, String> params) {

        boolean deviceTrackingDisabled = AppsFlyerProperties.getInstance().getBoolean("deviceTrackingDisabled", false);
        if (deviceTrackingDisabled) {
            params.put("deviceTrackingDisabled", "true");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);

        // -- IMEI section --
        boolean collectIMEI = AppsFlyerProperties.getInstance().getBoolean("collectIMEI", true);
        String imeiCached = prefs.getString(IMEI_CACHED_PREF, null);

        if (collectIMEI) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !isGooglePlayServicesAvailable(context)) {
                String deviceId = null;
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getDeviceId is called through reflection
                    Method getDeviceId = tm.getClass().getMethod("getDeviceId");
                    deviceId = (String) getDeviceId.invoke(tm);
                    // A null device ID falls back to the cached one; a non-null one is cached only
                    // when nothing is cached yet, so the first stored value stays in the cache.
                    if (deviceId == null) {
                        deviceId = imeiCached;// imeiCached will be null if not set
                    } else {
                        if (imeiCached == null) {
                            this.saveDataToSharedPreferences(context, AppsFlyerLib.IMEI_CACHED_PREF, deviceId);
                        }
                    }

                    if (deviceId != null) {
                        params.put("imei", deviceId);
                    }
                } catch (Exception e) {
                    // A SecurityException from the reflected call arrives wrapped and is reported
                    // here as missing READ_PHONE_STATE; the device ID is then left out.
                    AFLogger.afLog("WARNING:READ_PHONE_STATE is missing");
                }
            }
        }

        // -- Android ID section --
        boolean collectAndroidId = AppsFlyerProperties.getInstance().getBoolean("collectAndroidId", true);
        String androidIdCached = prefs.getString(ANDROID_ID_CACHED_PREF, null);

        if (collectAndroidId) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !isGooglePlayServicesAvailable(context)) {
                try {

                    String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (android_id == null) {
                        android_id = androidIdCached;// androidIdCached will be null if not set
                    } else {

                        // Unlike the device ID, the cached Android ID is replaced on every
                        // successful read.
                        this.saveDataToSharedPreferences(context, AppsFlyerLib.ANDROID_ID_CACHED_PREF, android_id);
                    }

                    if (android_id != null) {
                        params.put("android_id", android_id);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * True until the launch counter key exists, which first happens when SendToServerRunnable
     * raises the counter for a launch; callStatsBackground only reads it and does not write it.
     */
    private boolean isAppsFlyerFirstLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);

        return !prefs.contains(AppsFlyerLib.AF_COUNTER_PREF);
    }


    /**
     * Returns the cached install store; when nothing is cached, it reads AF_STORE on the first
     * launch only and stores the result. Storing null removes the key, so the lookup repeats on
     * each call until a launch has been counted, after which it returns null.
     */
    private String getCachedStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);

        String installStore = null;
        if (prefs.contains(AppsFlyerLib.INSTALL_STORE_PREF)) {
            installStore = prefs.getString(INSTALL_STORE_PREF, null);
        } else {
            boolean appsflyerFirstLaunch = isAppsFlyerFirstLaunch(context);
            if (appsflyerFirstLaunch) {
                installStore = getCurrentStore(context);
            }
            this.saveDataToSharedPreferences(context, AppsFlyerLib.INSTALL_STORE_PREF, installStore);
        }

        return installStore;
    }

    /**
     * Reads AF_STORE from the manifest metadata each time; a non-string value is converted with
     * toString, so an integer 5 becomes "5". Errors are logged and give null.
     */
    private String getCurrentStore(Context context) {
        String store = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null) {
                Object channel = aBundle.get("AF_STORE");
                if (channel != null) {
                    store = (channel instanceof String) ? (String) channel : channel.toString();
                }
            }
        } catch (Exception e) {
            AFLogger.afLogE("Could not find AF_STORE value in the manifest", e);
        }
        return store;
    }

    /**
     * Same caching pattern as getCachedStore, for AF_PRE_INSTALL_NAME: it is read only on the
     * first launch and is not retried from the manifest once a launch has been counted.
     */
    private String getPreInstallName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);

        String preInstallName = null;
        if (prefs.contains(AppsFlyerLib.PRE_INSTALL_PREF)) {
            preInstallName = prefs.getString(AppsFlyerLib.PRE_INSTALL_PREF, null);
        } else {
            boolean appsflyerFirstLaunch = isAppsFlyerFirstLaunch(context);
            if (appsflyerFirstLaunch) {
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle aBundle = ai.metaData;
                    if (aBundle != null) {
                        Object preInstallValue = aBundle.get("AF_PRE_INSTALL_NAME");
                        if (preInstallValue != null) {
                            preInstallName = (preInstallValue instanceof String) ? (String) preInstallValue : preInstallValue.toString();
                        }
                    }

                } catch (Exception e) {
                    AFLogger.afLogE("Could not find AF_PRE_INSTALL_NAME value in the manifest", e);
                }
            }


            this.saveDataToSharedPreferences(context, AppsFlyerLib.PRE_INSTALL_PREF, preInstallName);
        }

        return preInstallName;
    }

    /**
     * Schedules one resend of cached requests, after a 1-second delay, following a fresh request
     * that got HTTP 200.
     */
    private void checkCache(Context context) {
        // The scheduler and its flags are static and server calls end on several threads; the
        // lock keeps to one scheduler at a time.
        synchronized (AppsFlyerLib.class) {
            if (!isDuringCheckCache) {
                long timeSinceLastCacheCheck = System.currentTimeMillis() - lastCacheCheck;
                // Traced: if the last check ran 10 seconds ago nothing is scheduled; at 15 seconds
                // or more, with no scheduler pending, a new one is created.
                if (timeSinceLastCacheCheck >= 15000 && cacheScheduler == null) {
                    cacheScheduler = Executors.newSingleThreadScheduledExecutor();
                    cacheScheduler.schedule(new AppsFlyerLib.CachedRequestSender(context), 1, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Resends every cached request with the resend marker and its age in seconds, then shuts down
     * and clears the static scheduler so checkCache can schedule again.
     */
    private class CachedRequestSender implements Runnable {

        private WeakReference<Context> ctxReference = null;

        public CachedRequestSender(Context ctx) {
            this.ctxReference = new WeakReference(ctx);
        }

        public void run() {
            if (!isDuringCheckCache) {
                // The check time is stamped before the resend starts, so checkCache's 15-second
                // gap is counted from the start of a run.
                lastCacheCheck = System.currentTimeMillis();
                if (this.ctxReference != null) {
                    isDuringCheckCache = true;
                    try {
                        String devKey = AppsFlyerLib.this.getProperty("AppsFlyerKey");
                        synchronized (this.ctxReference) {

                            Iterator requestIterator = CacheManager.getInstance().getCachedRequests(this.ctxReference.get()).iterator();

                            while (requestIterator.hasNext()) {
                                RequestCacheData data = (RequestCacheData) requestIterator.next();
                                AFLogger.afLog("resending request: " + data.getRequestURL());

                                try {
                                    long now = System.currentTimeMillis();
                                    // The cache key is read as base-10 milliseconds: a request
                                    // cached 90,000 ms ago is resent with timeincache=90.
                                    long timeCached = Long.parseLong(data.getCacheKey(), 10);

                                    long timeCachedSeconds = (now - timeCached) / 1000;
                                    String url = data.getRequestURL() + AppsFlyerLib.CACHED_URL_PARAMETER + Long.toString(timeCachedSeconds);
                                    // Passing the cache key makes callServer delete the entry on
                                    // HTTP 200 without setting sentSuccessfully or starting
                                    // another cache check; the conversion flag is false for
                                    // resends.
                                    AppsFlyerLib.this.sendRequestToServer(url, data.getPostData(), devKey, this.ctxReference, data.getCacheKey(), false);
                                } catch (Exception e) {
                                    // A failed resend leaves the entry in the cache, and the loop
                                    // continues with the next request.
                                    AFLogger.afLog("Failed to resend cached request");
                                }
                            }
                        }
                    } catch (Exception e) {
                        AFLogger.afLog("failed to check cache.");
                    } finally {
                        // Clearing the flag in finally means an exception during the walk does not
                        // block later cache checks.
                        isDuringCheckCache = false;

                    }

                    synchronized (AppsFlyerLib.class) {
                        // Shutting down from this task's own thread lets the thread end once run
                        // returns; setting the field to null reopens checkCache.
                        cacheScheduler.shutdown();
                        cacheScheduler = null;
                    }
                }

            }
        }

    }

    /**
     * Install-data variant of the fetcher: success passes the map to the conversion listener and
     * resets the retry count, while failure passes the message and counts only 4xx statuses.
     */
    private class InstallAttributionIdFetcher extends AppsFlyerLib.AttributionIdFetcher {
        public InstallAttributionIdFetcher(Context ctx, String devKey, ScheduledExecutorService service) {
            super(ctx, devKey, service);
        }

        public String getUrl() {
            return CONVERSION_DATA_URL;
        }

        protected void attributionCallback(Map<String, String> conversionData) {
            conversionDataListener.onInstallConversionDataLoaded(conversionData);
            ctxReference.get().getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
            AppsFlyerLib.this.saveIntegerToSharedPreferences(ctxReference.get(), AppsFlyerLib.CONVERSION_REQUEST_RETRIES, 0);
        }

        protected void attributionCallbackFailure(String error, int responseCode) {
            conversionDataListener.onInstallConversionFailure(error);
            // Only client errors count toward the retry limit: a 404 turns a stored 2 into 3,
            // while a 500 or an exception (code 0) leaves it unchanged.
            if (responseCode >= 400 && responseCode < 500) {
                SharedPreferences prefs = ctxReference.get().getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
                int retries = prefs.getInt(AppsFlyerLib.CONVERSION_REQUEST_RETRIES, 0);
                AppsFlyerLib.this.saveIntegerToSharedPreferences(ctxReference.get(), AppsFlyerLib.CONVERSION_REQUEST_RETRIES, ++retries);
            }
        }
    }

    /**
     * GETs conversion data for this app and install UID, stores it as JSON, and reports the result
     * through the two abstract callbacks; it shuts down the executor it was scheduled on once the
     * request ends.
     */
    private abstract class AttributionIdFetcher implements Runnable {
        private ScheduledExecutorService executorService;
        private AtomicInteger currentRequestsCounter = null;

        private String appsFlyerDevKey;


        protected WeakReference<Context> ctxReference = null;

        public AttributionIdFetcher(Context ctx, String devKey, ScheduledExecutorService executorService) {
            this.currentRequestsCounter = new AtomicInteger(0);
            this.ctxReference = new WeakReference(ctx);
            this.appsFlyerDevKey = devKey;
            this.executorService = executorService;
        }

        public abstract String getUrl();

        public void run() {
            // Nothing is fetched when the key is null or empty.
            if (this.appsFlyerDevKey != null && this.appsFlyerDevKey.length() != 0) {
                int connectionTimeout = 10000;
                // Each fetcher is run once by its own executor, so the counter is 1 while this run
                // is active, which lets the listener check below pass.
                this.currentRequestsCounter.incrementAndGet();
                HttpURLConnection conn = null;

                try {
                    Context context = this.ctxReference.get();
                    if (context == null) {
                        // the executor is left running when the context is gone
                        return;
                    }
                    long start = System.currentTimeMillis();

                    // A channel, cached or configured, is added as a suffix: channel "A" turns the
                    // path part "com.example.app" into "com.example.app-A".
                    String channel = AppsFlyerLib.this.getConfiguredChannel(context);
                    channel = AppsFlyerLib.this.getCachedChannel(context, channel);
                    String postfix = "";
                    if (channel != null) {
                        postfix = "-" + channel;
                    }

                    String urlString = this.getUrl() + context.getPackageName() + postfix + "?devkey=" + this.appsFlyerDevKey + "&device_id=" + AppsFlyerLib.this.getAppsFlyerUID(context);
                    LogMessages.logMessageMaskKey("Calling server for attribution url: " + urlString);
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(connectionTimeout);
                    conn.setRequestProperty("Connection", "close");
                    conn.connect();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        long end = System.currentTimeMillis();
                        // Stored in whole seconds, so 2,700 ms becomes 2; callStatsBackground
                        // reports this value.
                        AppsFlyerLib.this.saveLongToSharedPreferences(context, GET_CONVERSION_DATA_TIME, (end - start) / 1000);
                        BufferedReader rd = null;
                        StringBuilder sb = new StringBuilder();
                        InputStreamReader inputStreamReader = null;


                        try {
                            inputStreamReader = new InputStreamReader(conn.getInputStream());
                            rd = new BufferedReader(inputStreamReader);

                            String line;
                            // Lines are joined with '\n', so a one-line JSON body gains a trailing
                            // newline, which the JSON parser accepts.
                            while ((line = rd.readLine()) != null) {
                                sb.append(line).append('\n');
                            }
                        } finally {
                            if (rd != null) {
                                rd.close();
                            }
                            if (inputStreamReader != null) {
                                inputStreamReader.close();
                            }
                        }

                        LogMessages.logMessageMaskKey("Attribution data: " + sb.toString());
                        if (sb.length() > 0) {
                            if (context != null) {

                                // A body that is not a JSON object makes this map null; the get
                                // below then throws into the catch, which reports a failure with
                                // code 0.
                                Map conversionDataMap = AppsFlyerLib.this.attributionStringToMap(sb.toString());
                                String isCache = (String) conversionDataMap.get("iscache");
                                // Only fresh data (iscache "false") stamps the expiry time; cached
                                // answers keep any earlier stamp.
                                if (isCache != null && "false".equals(isCache)) {
                                    AppsFlyerLib.this.saveLongToSharedPreferences(context, AppsFlyerLib.CONVERSION_DATA_CACHE_EXPIRATION, System.currentTimeMillis());
                                }


                                String conversionDataStr = (new JSONObject(conversionDataMap)).toString();
                                if (conversionDataStr != null) {
                                    AppsFlyerLib.this.saveDataToSharedPreferences(context, AppsFlyerLib.ATTRIBUTION_ID_PREF, conversionDataStr);
                                } else {
                                    AppsFlyerLib.this.saveDataToSharedPreferences(context, AppsFlyerLib.ATTRIBUTION_ID_PREF, sb.toString());
                                }

                                AFLogger.afDebugLog("iscache=" + isCache + " caching conversion data");
                                // The map handed to the listener is re-read through
                                // getConversionData, so a stored referrer with af_tranid takes
                                // priority over the data just fetched.
                                if (conversionDataListener != null && this.currentRequestsCounter.intValue() <= 1) {
                                    try {
                                        conversionDataMap = AppsFlyerLib.this.getConversionData(context);
                                    } catch (AttributionIDNotReady notReady) {
                                        // keep the fetched conversion data
                                    }

                                    this.attributionCallback(conversionDataMap);
                                }
                            }
                        }
                    } else {
                        if (conversionDataListener != null) {
                            // Any non-200 status goes to the failure callback with that status,
                            // which the subclass uses to count 4xx retries.
                            this.attributionCallbackFailure("Error connection to server: " + conn.getResponseCode(), conn.getResponseCode());
                        }

                        LogMessages.logMessageMaskKey("AttributionIdFetcher response code: " + conn.getResponseCode() + "  url: " + urlString);
                    }
                } catch (Throwable t) {
                    if (conversionDataListener != null) {
                        // Exceptions report a response code of 0, so they never count toward the
                        // 4xx retry limit.
                        this.attributionCallbackFailure(t.getMessage(), 0);
                    }

                    AFLogger.afLogE(t.getMessage(), t);
                } finally {
                    this.currentRequestsCounter.decrementAndGet();
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // Reached after both success and failure, so the single-thread executor ends once
                // its one task is done.
                this.executorService.shutdown();


            }
        }

        protected abstract void attributionCallback(Map<String, String> conversionData);

        protected abstract void attributionCallbackFailure(String error, int responseCode);
    }




    /**
     * Tries the https URL and, when useHttpFallback is true, retries once over http after an
     * IOException; without the fallback, or when the http attempt fails too, the IOException
     * reaches the caller, which may cache the request.
     */
    private void sendRequestToServer(String urlString, String postData, String devKey, WeakReference<Context> ctxReference, String cacheKey, boolean didConversionDataAPIFlagOn) throws IOException {
        URL url = new URL(urlString);

        AFLogger.afLog("url: " + url.toString());
        debugAction(CALL_SERVER_ACTION, "\n" + url.toString() + "\nPOST:" + postData, ctxReference.get());

        LogMessages.logMessageMaskKey("data: " + postData);
        monitor(ctxReference.get(), LOG_TAG, "EVENT_DATA", postData);

        // The launch-collected flag is set before the network call, so a referrer that arrives
        // while the call is still in flight already triggers the second launch in onReceive.
        if (didConversionDataAPIFlagOn) {
            AppsFlyerProperties.getInstance().setLaunchCollectedReferrer();
        }

        try {
            callServer(url, postData, devKey, ctxReference, cacheKey, didConversionDataAPIFlagOn);
        } catch (IOException e) {
            boolean useHttp = AppsFlyerProperties.getInstance().getBoolean("useHttpFallback", false);
            if (!useHttp) {
                AFLogger.afLog("failed to send requeset to server. " + e.getLocalizedMessage());
                monitor(ctxReference.get(), LOG_TAG, "ERROR", e.getLocalizedMessage());

                throw e;
            }
            debugAction("https failed: " + e.getLocalizedMessage(), "", ctxReference.get());
            // replace swaps every "https:" in the string; the tracking URLs here contain it only
            // at the start.
            url = new URL(urlString.replace("https:", "http:"));
            callServer(url, postData, devKey, ctxReference, cacheKey, didConversionDataAPIFlagOn);

        }
    }



    /**
     * POSTs the JSON body; on HTTP 200 it updates the cache and success state, then decides
     * whether to start a conversion fetch or deliver stored conversion data. A non-200 reply does
     * not throw, so such a request is neither cached nor retried.
     */
    private void callServer(URL url, String postData, String appsFlyerDevKey, WeakReference<Context> ctxReference, String cacheKey, boolean didConversionDataAPIFlagOn) throws IOException {
        Context context = ctxReference.get();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The length is counted from the default-charset bytes, the same charset
            // OutputStreamWriter uses below, so the header matches the bytes written.
            byte[] postDataBytes = postData.getBytes();
            int postDataLength = postDataBytes.length;
            connection.setRequestProperty("Content-Length", postDataLength + "");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            OutputStreamWriter os = null;
            try {
                os = new OutputStreamWriter(connection.getOutputStream());
                os.write(postData);
            } finally {
                if (os != null) {
                    os.close();
                }
            }
            int responseCode = connection.getResponseCode();
            AFLogger.afLog("response code: " + responseCode);
            monitor(context, LOG_TAG, "SERVER_RESPONSE_CODE", Integer.toString(responseCode));
            debugAction(SERVER_RESPONDED_ACTION, Integer.toString(responseCode), context);

            SharedPreferences prefs = context.getSharedPreferences(
                    AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
            // Only 200 counts as success; a 201 or 204 neither deletes a cached entry nor sets
            // sentSuccessfully.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (cacheKey != null) {
                    CacheManager.getInstance().deleteRequest(cacheKey, context);
                }

                // successfully sent this request
                // we can resend cached requests if any
                if (ctxReference.get() != null && cacheKey == null) {
                    this.saveDataToSharedPreferences(context, AppsFlyerLib.SENT_SUCCESSFULLY_PREF, "true");
                    this.checkCache(context);
                }
            }

            int retryNumber = prefs.getInt(CONVERSION_REQUEST_RETRIES, 0);
            // expiration time of the cached conversion data
            long expirationForConversionData = prefs.getLong(CONVERSION_DATA_CACHE_EXPIRATION, 0);
            // Stored conversion data is dropped once its stamp is more than SIXTY_DAYS old, and a
            // new fetch becomes possible on the next launch that carries the conversion flag.
            if (expirationForConversionData != 0) {
                if ((System.currentTimeMillis() - expirationForConversionData) > SIXTY_DAYS) {
                    // clear the cached conversion data
                    this.saveDataToSharedPreferences(context, AppsFlyerLib.ATTRIBUTION_ID_PREF, null);
                    this.saveLongToSharedPreferences(context, AppsFlyerLib.CONVERSION_DATA_CACHE_EXPIRATION, 0);
                }
            }
            // kick off fetching the conversion data
            if (((prefs.getString(AppsFlyerLib.ATTRIBUTION_ID_PREF, null) == null)) && appsFlyerDevKey != null && didConversionDataAPIFlagOn && conversionDataListener != null && retryNumber <= NUMBER_OF_CONVERSION_DATA_RETRIES) {
                ScheduledExecutorService installAttributionFetchExecutor = Executors.newSingleThreadScheduledExecutor();
                installAttributionFetchExecutor.schedule(new InstallAttributionIdFetcher(context.getApplicationContext(), appsFlyerDevKey, installAttributionFetchExecutor), 10, TimeUnit.MILLISECONDS);

            } else {
                if (appsFlyerDevKey == null) {
                    AFLogger.afWarnLog("AppsFlyer dev key is missing.");
                } else {
                    // With data already stored, launches after the first get it at once: on the
                    // second launch the counter reads 2, so the stored map is passed to the
                    // listener on this thread.
                    if (didConversionDataAPIFlagOn && conversionDataListener != null &&
                            prefs.getString(AppsFlyerLib.ATTRIBUTION_ID_PREF, null) != null
                            && getCounter(context, AppsFlyerLib.AF_COUNTER_PREF, false) > 1) {
                        try {
                            Map<String, String> conversionData = getConversionData(context);
                            if (conversionData != null) {
                                conversionDataListener.onInstallConversionDataLoaded(conversionData);
                            }
                        } catch (AttributionIDNotReady attributionIDNotReady) {
                            // do nothing...
                        }
                    }
                }

            }

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }






    /**
     * All five purchase arguments are required; if any is null the validator listener, if one is
     * set, gets a failure message and no request is made. Otherwise validation runs 10 ms later on
     * its own executor with the stored dev key.
     */
    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData, String price, String currency, HashMap<String, String> additionalParameters) {

        AFLogger.afLog("Validate in app called with parameters: " + purchaseData + " " + price + " " + currency);
        if (publicKey != null && price != null && signature != null && currency != null && purchaseData != null) {
            ScheduledExecutorService validateInAppThread = Executors.newSingleThreadScheduledExecutor();
            validateInAppThread.schedule(new AppsFlyerInAppPurchaseValidator(context.getApplicationContext(), getProperty("AppsFlyerKey"), publicKey, signature, purchaseData, price, currency, additionalParameters, validateInAppThread), 10, TimeUnit.MILLISECONDS);
        } else if (validatorListener != null) {
            validatorListener.onValidateInAppFailure("Please provide purchase parameters");
        }

    }


    /**
     * Reports the validation result to the validator listener and then tracks an af_purchase
     * event; when no validator listener is registered it does nothing, so no purchase event is
     * tracked.
     */
    private class AppsFlyerInAppPurchaseValidator extends ValidateInAppPurchase {

        public AppsFlyerInAppPurchaseValidator(Context ctx, String appsFlyerDevKey, String publicKey, String signature, String purchaseData, String price, String currency, HashMap<String, String> additionalParameters, ScheduledExecutorService service) {
            super(ctx, appsFlyerDevKey, publicKey, signature, purchaseData, price, currency, additionalParameters, service);

        }

        @Override
        public String getUrl() {
            return VALIDATE_URL;
        }

        protected void validateCallback(boolean success, String purchaseData, String price, String currency, HashMap<String, String> additionalParameters, String error) {

            if (validatorListener != null) {
                AFLogger.afLog("Validate callback parameters: " + purchaseData + " " + price + " " + currency);
                if (error == null) {
                    if (success) {
                        validatorListener.onValidateInApp();
                        AFLogger.afLog("Validate in app purchase success");
                    } else {
                        validatorListener.onValidateInAppFailure("Validate in app purchase failed");
                        AFLogger.afLog("Validate in app purchase failed");
                    }
                } else {
                    validatorListener.onValidateInAppFailure(error);
                    AFLogger.afLog("Validate in app purchase failed: error : " + error);
                }
                // purchaseData is parsed as a JSON object only to read productId for
                // af_content_id.
                Map<String, String> purchaseDataMap = AppsFlyerLib.this.attributionStringToMap(purchaseData);
                Map<String, Object> singleEvent = new HashMap<String, Object>();
                singleEvent.put("af_content_id", purchaseDataMap.get("productId"));
                // af_validated holds the boolean result, and the nested additionalParameters map
                // is turned into JSON by trackEvent.
                singleEvent.put("af_validated", success);
                singleEvent.put("af_param_2", purchaseData);
                singleEvent.put("af_revenue", price);
                singleEvent.put("af_currency", currency);
                if (additionalParameters != null) {
                    singleEvent.put("af_param_1", additionalParameters);
                }
                AppsFlyerLib.this.trackEvent(this.ctxReference.get(), "af_purchase", singleEvent);
            }


        }
    }

    /**
     * POSTs the package, dev key, public key, signed data and signature as JSON, and reports the
     * result through validateCallback: the server's "result" on 200, and otherwise the response
     * body or the exception message.
     */
    private abstract class ValidateInAppPurchase implements Runnable {

        protected WeakReference<Context> ctxReference = null;

        private String appsFlyerDevKey;
        private String price;
        private String currency;
        private ScheduledExecutorService executorService;
        private HashMap<String, String> additionalParams;

        private String googlePublicKey;
        private String purchaseData;
        private String signature;

        public ValidateInAppPurchase(Context ctx, String devKey, String aPublicKey, String signature, String purchaseData, String price, String currency, HashMap<String, String> aAdditionalParams, ScheduledExecutorService service) {
            this.ctxReference = new WeakReference(ctx);
            this.appsFlyerDevKey = devKey;
            this.googlePublicKey = aPublicKey;
            this.purchaseData = purchaseData;
            this.price = price;
            this.currency = currency;
            this.additionalParams = aAdditionalParams;
            this.signature = signature;
            this.executorService = service;
        }


        public abstract String getUrl();

        public void run() {
            // The executor runs this one task only; this lets its thread end once the task does.
            this.executorService.shutdown();

            // Nothing is sent and no callback runs when the dev key is missing.
            if (this.appsFlyerDevKey != null && this.appsFlyerDevKey.length() != 0) {

                int connectionTimeout = 10000;
                HttpURLConnection conn = null;

                try {
                    Context context = ctxReference.get();
                    if (context == null) {
                        return;
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("app_id", context.getPackageName());
                    params.put("dev_key", appsFlyerDevKey);
                    params.put("public-key", googlePublicKey);
                    params.put("sig-data", purchaseData);
                    params.put("signature", signature);

                    String postDataString = new JSONObject(params).toString();

                    URL url = new URL(getUrl());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    byte[] postDataBytes = postDataString.getBytes();
                    int postDataLength = postDataBytes.length;
                    conn.setRequestProperty("Content-Length", ""
                            + postDataLength);
                    conn.setRequestProperty("Connection", "close");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setConnectTimeout(connectionTimeout);
                    conn.setDoOutput(true);
                    OutputStreamWriter os = null;
                    try {
                        os = new OutputStreamWriter(conn.getOutputStream());
                        os.write(postDataString);
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                    int responseCode = conn.getResponseCode();
                    // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so those
                    // responses end in the catch with the exception message rather than in the
                    // else branch.
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                    String responseData = sb.toString();
                    // The reply must be a JSON object; on 200 its boolean "result" decides
                    // success.
                    JSONObject responseJson = new JSONObject(responseData);
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        AFLogger.afLog("Validate response 200 ok: " + responseJson.toString());
                        boolean status = responseJson.getBoolean("result");
                        this.validateCallback(status, this.purchaseData, this.price, this.currency, this.additionalParams, null);

                    } else {
                        AFLogger.afLog("Failed Validate request");
                        this.validateCallback(false, this.purchaseData, this.price, this.currency, this.additionalParams, responseData);
                    }
                } catch (Throwable t) {

                    if (validatorListener != null) {
                        AFLogger.afLog("Failed Validate request + ex = " + t.getMessage());
                        this.validateCallback(false, this.purchaseData, this.price, this.currency, this.additionalParams, t.getMessage());
                    }
                    AFLogger.afLogE(t.getMessage(), t);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }

        protected abstract void validateCallback(boolean validated, String purchaseData, String price, String currency, HashMap<String, String> additionalParams, String error);
    }

    /**
     * Builds a form-encoded string: values are URL-encoded as UTF-8, keys are written as they are,
     * and null values become empty. {a:"x y"} gives "a=x+y"; the order follows the map's key
     * iteration.
     */
    public String mapToString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder postData = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value == null) {
                value = "";
            } else {
                value = URLEncoder.encode(value, "UTF-8");
            }
            if (postData.length() > 0) {
                postData.append('&');
            }
            postData.append(key).append('=').append(value);
        }
        return postData.toString();
    }

    /**
     * True only when ApplicationInfo carries FLAG_SYSTEM; a failed lookup is logged and returns
     * false.
     */
    public boolean isPreInstalledApp(Context context) {
        boolean result = false;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            result = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            AFLogger.afLogE("Could not check if app is pre installed", e);
        }

        return result;
    }

    /**
     * Uses the "channel" property first and falls back to the CHANNEL manifest metadata; a
     * non-string metadata value is converted with toString, and lookup errors are logged and yield
     * whatever was found so far.
     */
    private String getConfiguredChannel(Context context) {
        Object channel = AppsFlyerProperties.getInstance().getString("channel");
        try {

            if (channel == null) {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                if (aBundle != null) {
                    channel = aBundle.get("CHANNEL");
                    if (channel != null) {
                        channel = (channel instanceof String) ? (String) channel : channel.toString();
                    }
                }
            }
        } catch (Exception e) {
            AFLogger.afLogE("Could not load CHANNEL value", e);
        }
        return (String) channel;
    }

    /**
     * Returns the first channel ever stored, or stores and returns the given one when nothing is
     * stored yet; a null argument removes the key instead, so storing waits for a non-null
     * channel.
     */
    private String getCachedChannel(Context context, String eventChannel) throws PackageManager.NameNotFoundException {

        SharedPreferences prefs = context.getSharedPreferences(AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);

        if (prefs.contains(AppsFlyerLib.CACHED_CHANNEL_PREF)) {
            eventChannel = prefs.getString(CACHED_CHANNEL_PREF, null);
        } else {
            this.saveDataToSharedPreferences(context, AppsFlyerLib.CACHED_CHANNEL_PREF, eventChannel);
        }

        return eventChannel;
    }


    /**
     * Stores the current formatted time on the first launch and "" on any other launch with
     * nothing stored yet; the empty string is a stored value, so that device reports "" from then
     * on.
     */
    private String getFirstInstallDate(SimpleDateFormat sdf, Context context) {
        String result = "";

        SharedPreferences prefs = context.getSharedPreferences(
                AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
        result = prefs.getString(AppsFlyerLib.FIRST_INSTALL_PREF, null);

        if (result == null) {
            boolean firstLaunch = isAppsFlyerFirstLaunch(context);
            if (firstLaunch) {
                AFLogger.afDebugLog("AppsFlyer: first launch detected");
                result = sdf.format(new Date());
            } else {
                result = "";
            }

            this.saveDataToSharedPreferences(context, AppsFlyerLib.FIRST_INSTALL_PREF, result);
        }
        AFLogger.afLog("AppsFlyer: first launch date: " + result);
        return result;
    }


    /**
     * Class.forName checks that the advertising-ID library is present before it is called. On
     * success both fields are sent and saved in the properties; on any other failure the last
     * saved values are sent instead.
     */
    private void addAdvertiserIDData(Context context, Map<String, String> params) {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            AdvertisingIdClient.Info adInfo;
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);



            String advertiserId = adInfo.getId();
            params.put("advertiserId", advertiserId);
            // Sent as the inverse of the limit flag: a user limiting ad tracking gives
            // advertiserIdEnabled="false".
            String advertiserIdEnabled = Boolean.toString(!adInfo.isLimitAdTrackingEnabled());
            params.put("advertiserIdEnabled", advertiserIdEnabled);

            AppsFlyerProperties.getInstance().set("advertiserId", advertiserId);
            AppsFlyerProperties.getInstance().set("advertiserIdEnabled", advertiserIdEnabled);
        } catch (ClassNotFoundException e) {
            AFLogger.afLog("WARNING:Google Play services SDK jar is missing.");
        } catch (Exception ex) {

            String savedAdvertiserId = AppsFlyerProperties.getInstance().getString("advertiserId");
            if (savedAdvertiserId != null) {
                params.put("advertiserId", savedAdvertiserId);
            }

            String advertiserIdEnabled = AppsFlyerProperties.getInstance().getString("advertiserIdEnabled");
            if (advertiserIdEnabled != null) {
                params.put("advertiserIdEnabled", advertiserIdEnabled);
            }

            if (ex.getLocalizedMessage() != null) {
                AFLogger.afLog(ex.getLocalizedMessage());
            } else {
                AFLogger.afLog(ex.toString());
            }
            this.debugAction("Could not fetch advertiser id: ", ex.getLocalizedMessage(), context);
        }
    }


    // Checks which platform the SDK is running on (native/Unity)
    private void checkPlatform(Context context, Map<String, String> params) {
        try {
            String sClassName = "com.unity3d.player.UnityPlayer";
            // The class is only looked up, never loaded for use; finding it marks the build as the
            // engine variant.
            Class.forName(sClassName);
            // Found the class - Unity platform
            params.put("platformextension", "android_unity");
        } catch (ClassNotFoundException e) {
            // Should be here on native build
            params.put("platformextension", "android_native");
        } catch (Exception ex) {
            // Other unexpected exception
        }
    }


    // Get the Facebook attribution id
    public String getAttributionId(ContentResolver contentResolver) {
        String attributionId = null;
        String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};
        Cursor cursor = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        if (cursor == null) {
            return attributionId;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            attributionId = cursor.getString(cursor.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));

        } catch (Exception e) {
            AFLogger.afWarnLog("Could not collect cursor attribution" + e);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return attributionId;
    }


    /**
     * Every stored setting in this class goes through the shared properties singleton, so values
     * are visible across all instances.
     */
    protected void setProperty(String propertyName, String value) {
        AppsFlyerProperties.getInstance().set(propertyName, value);
    }

    /**
     * return property(String) for the given property name
     *
     * @param propertyName
     * @return String property
     */
    public String getProperty(String propertyName) {
        return AppsFlyerProperties.getInstance().getString(propertyName);
    }


    /**
     * Static and synchronized on the class, so two threads raising the same counter cannot both
     * read the same old value; commit() writes the new value before the lock is released. Traced:
     * a stored 0 with increase true writes and returns 1.
     */
    private static synchronized int getCounter(Context context, String counterName, boolean increase) {
        SharedPreferences counterPrefs = context.getSharedPreferences(
                AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
        int counter = counterPrefs.getInt(counterName, 0);

        if (increase) {
            counter += 1;
            SharedPreferences.Editor editor = counterPrefs.edit();
            editor.putInt(counterName, counter);
            editor.commit();
        }

        return counter;
    }

    /**
     * this will return the seconds pass since last launch with the AppsFlyer
     *
     * @param context - application context
     * @param update  - if true will update last launch time
     * @return long - sec
     */
    private long getTimePassedSinceLastLaunch(Context context, boolean update) {
        SharedPreferences counterPrefs = context.getSharedPreferences(
                AppsFlyerLib.AF_SHARED_PREF, Context.MODE_PRIVATE);
        long lastLaunchAF = counterPrefs.getLong(AF_TIME_PASSED_SINCE_LAST_LAUNCH, 0);
        // set the current time
        long currentTime = System.currentTimeMillis();
        long timePassedInSeconds = -1;
        // Gives -1 when no time is stored; with the last send 3,600,500 ms ago it returns 3600.
        if (lastLaunchAF > 0) {
            timePassedInSeconds = (currentTime - lastLaunchAF) / 1000;
        }
        if (update) {
            this.saveLongToSharedPreferences(context, AF_TIME_PASSED_SINCE_LAST_LAUNCH, currentTime);
        }
        return timePassedInSeconds;
    }

    /**
     * Builds a digit string from the last digit of seven Build field lengths (BOARD "msm8996",
     * length 7, adds "7") and combines its hash with the serial's hash into a UUID.
     */
    public String getUniquePsuedoID() {
        String devIdShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);
        String serial = null;
        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            // When the SERIAL field cannot be read, the fixed text "serial" is used, so such
            // devices differ only by the digit string.
            serial = "serial";
        }
        return new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Maps the active network to WIFI or MOBILE; no active network or any other type, such as
     * ethernet, gives "unknown".
     */
    private String getNetwork(Context ctx) {

        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "MOBILE";
            }
        }
        return "unknown";
    }


    /**
     * Get the AppsFlyer generated device ID (for server to server integration and
     * identification of android events).
     */
    public String getAppsFlyerUID(Context context) {
        // Same source as the uid field in tracking and stats requests, so all of them report one
        // install ID.
        return Installation.id(context);
    }
}
