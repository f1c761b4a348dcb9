/*
 * Adapts a Flurry banner to the Vmax custom ad contract. loadAd reads the container and cache flag
 * from the context map and the app id and ad space from the params, then starts a Flurry session
 * and fetches a banner with this object as its listener. Flurry then calls the listener methods,
 * which log and forward each event to the stored VmaxCustomAdListener. The fetched flag, cleared
 * by loadAd and onInvalidate, makes only the first onFetched count as a load.
 */
package com.dorvero.android.ads.mediation.partners;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;

import java.util.Map;

/**
 * Vmax custom ad handler for the Flurry ads SDK to show banners.
 */
public class FlurryBanner extends VmaxCustomAd implements FlurryAdBannerListener {

    /**
     * Public, mutable switch for most of the debug logging; onError logs whether or not it is set.
     */
    public boolean LOGS_ENABLED = true;

    private Context context;
    private VmaxCustomAdListener listener;
    private String adSpace;
    private String appId;
    private ViewGroup adContainer;
    /**
     * Kept across loads: if a later context map has no cacheAd key, the previous value stays in
     * force.
     */
    private boolean cacheAd = false;
    private FlurryAdBanner bannerAd = null;

    /**
     * True once the current load has reported a fetch; a further onFetched is then treated as an
     * unwanted refresh.
     */
    private boolean fetched = false;

    /**
     * Initializes the Flurry SDK with the app id from the params and fetches a banner
     * into the container passed in the context map.
     */
    @Override
    public void loadAd(Context context, VmaxCustomAdListener customAdListener, Map<String, Object> mapContext, Map<String, Object> mapParams) {
        try {
            this.context = context;
            this.listener = customAdListener;
            // Cleared before fetching so the first onFetched of this load is reported rather than
            // discarded.
            fetched = false;
            if(mapContext!=null) {
                if (mapContext.containsKey("adview")) {
                    adContainer = (ViewGroup) mapContext.get("adview");
                }
                if (mapContext.containsKey("cacheAd")) {
                    // Unboxing cast: a value that is not a Boolean throws and is reported through
                    // the catch as a failure.
                    cacheAd = (boolean) mapContext.get("cacheAd");
                }
            }
            if (mapParams.containsKey("appid")) {
                appId = mapParams.get("appid").toString();
                // Default ad space, used when the params carry no adspace key.
                adSpace = "Banner";
                if (mapParams.containsKey("adspace")) {
                    adSpace = mapParams.get("adspace").toString();
                }

                FlurryAgent.setLogEnabled(true);
                FlurryAgent.setLogLevel(Log.VERBOSE);
                FlurryAgent.init(this.context, appId);
                FlurryAgent.onStartSession(this.context, appId);

                // adContainer may be null, or left over from an earlier load, when the context map
                // has no adview key.
                bannerAd = new FlurryAdBanner(context, adContainer, adSpace);
                // The listener is set before fetchAd so every fetch callback reaches this object.
                bannerAd.setListener(this);
                bannerAd.fetchAd();
            }else{
                // Without an app id, Flurry is never started and failure is reported with code 0.
                listener.onAdFailed(0);
            }
        }catch(Exception e){
            // listener is null here only if the caller passed null.
            if(listener!=null) {
                listener.onAdFailed(0);
            }
            e.printStackTrace();
        }
    }

    /**
     * Displays the fetched banner.
     */
    @Override
    public void showAd() {
        // Needs a banner from a successful loadAd; after onDestroy or a discarded refresh,
        // bannerAd is null and this throws.
        bannerAd.displayAd();
    }

    public void onPause() {

    }

    public void onResume() {

    }

    /**
     * Destroys the Flurry banner, if any.
     */
    public void onDestroy() {
        if(bannerAd!=null){
            if (LOGS_ENABLED) {
                Log.d("vmax", "Flurry banner ad onDestroy.");
            }
            bannerAd.destroy();
            // Clearing the reference makes a second onDestroy a no-op.
            bannerAd = null;
        }
    }

    /**
     * Resets the fetched state so the next fetch is treated as a new ad.
     */
    @Override
    public void onInvalidate() {
        try {
            fetched = false;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void onAppExit(FlurryAdBanner flurryAdBanner) {
        if (LOGS_ENABLED) {
            Log.d("vmax", "Flurry banner onAppExit.");
        }
        if (listener != null) {
            listener.onLeaveApplication();
        }
    }


    public void onCloseFullscreen(FlurryAdBanner flurryAdBanner) {
        if (LOGS_ENABLED) {
            Log.d("vmax", "Flurry banner onCloseFullscreen.");
        }
        if (listener != null) {
            listener.onAdCollapsed();
        }
    }

    public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType adErrorType, int errorCode) {
        // Logged even when LOGS_ENABLED is false, and Flurry's error type and code are not passed
        // on: failure is always reported as 0.
        Log.d("vmax", "Flurry banner onError." + adErrorType);
        if(listener!=null){
            listener.onAdFailed(0);
        }
    }

    public void onRendered(FlurryAdBanner flurryAdBanner) {
        if(LOGS_ENABLED) {
            Log.d("vmax", "Flurry banner onRendered.");
        }
        if(listener!=null){
            listener.onAdShown();
        }
    }

    public void onShowFullscreen(FlurryAdBanner flurryAdBanner) {
        if (LOGS_ENABLED) {
            Log.d("vmax", "Flurry banner onShowFullscreen.");
        }
        if (listener != null) {
            listener.onAdExpand();
        }
    }

    public void onVideoCompleted(FlurryAdBanner flurryAdBanner) {
        if (LOGS_ENABLED) {
            Log.d("vmax", "Flurry banner onVideoCompleted.");
        }
        if (listener != null) {
            // Reports the video as completed with zero for both numeric arguments.
            listener.onVideoView(true, 0, 0);
        }
    }

    public void onFetched(FlurryAdBanner flurryAdBanner) {
        // For example, loadAd then onFetched shows the ad and reports it loaded; a second
        // onFetched before another loadAd or onInvalidate takes the else branch and destroys the
        // banner.
        if (!fetched) {
            fetched = true;
            if (LOGS_ENABLED) {
                Log.d("vmax", "Flurry banner ad onFetched.");
            }
            // Unless caching, the banner is displayed before the load is reported, and onAdLoaded
            // receives null.
            if (!cacheAd) {
                showAd();
            }
            if (listener != null) {
                listener.onAdLoaded(null);
            }
        } else {
            // A repeated fetch comes from Flurry's own refresh; drop this banner
            if(LOGS_ENABLED) {
                Log.i("vmax", "Recommended: Make sure you switch OFF refresh of Flurry from thier dashboard.");
            }
            try {
                if(bannerAd!=null) {
                    // The listener is detached first so callbacks from the destroyed banner no
                    // longer reach this object.
                    bannerAd.setListener(null);
                    bannerAd.destroy();
                    bannerAd = null;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void onClicked(FlurryAdBanner flurryAdBanner) {
        if (LOGS_ENABLED) {
            Log.d("vmax", "Flurry banner ad onClicked.");
        }
        if (listener != null) {
            listener.onAdClicked();
        }
    }
}
