/*
 * Adapts the Seventynine video SDK to the Vmax custom-ad contract. loadAd needs the server keys
 * publisherid and zoneid, copies optional targeting and reward extras into static
 * SeventynineConstants fields, then creates the SDK, registers this object as its callback
 * listener and reports loaded or failed from one readiness check. showAd relies on the adSdk that
 * loadAd created. The SDK callbacks forward clicks, errors, completion and closing to the stored
 * listener. onAdFinished and onClose share the finishReported flag and the static
 * VmaxAdView.isVideoComplete so that one video is rewarded and dismissed only once.
 */
package com.dorvero.android.ads.mediation.partners;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.reward.RewardVideo;
import com.dorvero.android.ads.reward.RewardVideoDelegate;

import java.util.Date;
import java.util.Map;

import seventynine.sdk.SeventynineAdSDK;
import seventynine.sdk.SeventynineConstants;

/**
 * Each instance is its own SDK callback receiver, so the SDK events below arrive on the object
 * that loaded the ad.
 */
public class SeventynineVideo extends VmaxCustomAd implements SeventynineAdSDK.SeventynineCallbackListener{

    /**
     * Cleared by onInvalidate, after which the callbacks' null checks skip every listener call.
     */
    private VmaxCustomAdListener adListener=null;
    private Context context;
    private String publisherId;
    private String zoneId;
    
    private SeventynineAdSDK adSdk;
    /**
     * Stays null unless the rewardVideoAd extra is given; without it no wallet award is made.
     */
    private RewardVideo rewardVideo = null; 
    private RewardVideoDelegate rewardDelegate;
    
    /**
     * Stays 0 unless the rewardAmount extra is given; that value must be a boxed Long, since an
     * Integer fails the cast, lands in the catch and reports onAdFailed(0).
     */
    private long rewardAmount = 0;
    // Set by onAdFinished once it has rewarded and reported the video, so that the onClose that
    // follows does not report the same video again.
    private boolean finishReported = false;

    
    @Override
    public void loadAd(Context context, VmaxCustomAdListener adListener,	final Map<String, Object> localExtras,final Map<String, Object> serverParameters)
    {
        // Stays 1 only when both required server keys are present.
        int flag=1;
        try{
            Log.d("vmax", "Seventynine loadAd.");

            this.context=context;
            this.adListener=adListener;
            
            // A null serverParameters throws here and ends in the catch, which reports
            // onAdFailed(0).
            if (serverParameters.containsKey("publisherid")&& serverParameters.containsKey("zoneid")) {
            } else {
                flag = 0;
            }

            if (flag == 1) {
            	
                publisherId = serverParameters.get("publisherid").toString();
                zoneId = serverParameters.get("zoneid").toString();
                
                // The targeting values go into static fields and are never reset, so a value from
                // an earlier load remains when a later load omits that extra.
                if(localExtras!=null){
                    if(localExtras.containsKey("location")){
                    	// The user's personal values are passed on but never written to the log.
                    	Log.i("vmax", "location set");
                        SeventynineConstants.isLocationON = true;
                        SeventynineConstants.latitude = String.valueOf(((Location)localExtras.get("location")).getLatitude());
                        SeventynineConstants.longitude = String.valueOf(((Location)localExtras.get("location")).getLongitude());
                    }
                    if (localExtras.containsKey("birthday")){
                    	Log.i("vmax", "birthday set");
                    	// The birthday is passed on in the format of Date.toString, not as a
                    	// separate day, month and year.
                    	SeventynineConstants.dob =  ((Date)localExtras.get("birthday")).toString();
                    } 
                    if (localExtras.containsKey("age")){
                    	Log.i("vmax", "age set");
                    	SeventynineConstants.age =  localExtras.get("age").toString();
                    }
                    if (localExtras.containsKey("gender")){
                    	Log.i("vmax", "gender set");
                    	SeventynineConstants.gender =  localExtras.get("gender").toString();
                    }
                    if (localExtras.containsKey("email")){
                    	Log.i("vmax", "email set");
                    	SeventynineConstants.email =  localExtras.get("email").toString();
                    }
                    if (localExtras.containsKey("language")){
                    	Log.i("vmax", "language : "+localExtras.get("language").toString());
                    	SeventynineConstants.language =  localExtras.get("language").toString();
                    }
                    if (localExtras.containsKey("city")){
                    	Log.i("vmax", "city set");
                    	SeventynineConstants.strCity =  localExtras.get("city").toString();
                    }
                    if (localExtras.containsKey("country")){
                    	Log.i("vmax", "country : "+localExtras.get("country").toString());
                    	SeventynineConstants.strCountry =  localExtras.get("country").toString();
                    }
                    
                    if (localExtras.containsKey("rewardVideoAd"))
                        rewardVideo = (RewardVideo) localExtras.get("rewardVideoAd");

                     if (rewardVideo != null)
                         rewardDelegate = rewardVideo.getDelegate();
                     
                     if (localExtras.containsKey("rewardAmount"))
                         rewardAmount = (Long) localExtras.get("rewardAmount");
                }
                
                SeventynineConstants.strPublisherId = publisherId;
                SeventynineConstants.strVideoZoneId = zoneId;
                
                // The SDK gets the application context through a static field, while init below
                // receives the context that was passed in.
                SeventynineConstants.appContext = context.getApplicationContext();

                // Each loadAd makes a new SDK object and replaces any earlier one.
                adSdk=new SeventynineAdSDK();
                adSdk.setCallbackListener(this);
                adSdk.init(context);
                
                Log.d("vmax", "Seventynine isADready. "+adSdk.isAdReady("",context,"","mid"));
                // Readiness is decided at once, with no load callback awaited: ready gives
                // onAdLoaded, otherwise onAdFailed(0). The log line above calls isAdReady a second
                // time.
                if(adSdk.isAdReady("",context,"","mid"))
                {
                    if(this.adListener!=null) 
                        this.adListener.onAdLoaded();
                }
                else
                {
                    if(this.adListener!=null) 
                        this.adListener.onAdFailed(0);
                }
            }

            else {
                // Required server parameters are missing.
                adListener.onAdFailed(0);
            }
        }

        catch (Exception e) {
            adListener.onAdFailed(0);
        }
    }

    @Override
    public void showAd()
    {
        try{
            Log.d("vmax", "Seventynine showAd.");
            // When no ad is ready nothing is shown and no listener call is made; any exception is
            // dropped here as well.
            if(adSdk.isAdReady("",context,"","mid")) {
                // A new video has not completed yet, whatever an earlier one left in the flag.
                VmaxAdView.isVideoComplete=false;
                adSdk.showAd(context);
            }
        }catch (Exception e) {
        }
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Clicks are forwarded only while a listener is set.
     */
    public void onAdClick() {
        Log.d("vmax", "Seventynine onAdClick.");
        if(adListener!=null)
            adListener.onAdClicked();
    }

    /**
     * Reports in a fixed order: wallet award, delegate completion, completed view, then dismissal.
     * The reward steps do not depend on adListener, so they still run after onInvalidate.
     */
    public void onAdFinished() {
        Log.d("vmax", "Seventynine onAdFinished.");
        // Marks the video complete; finishReported keeps the onClose that follows from rewarding
        // and reporting it a second time.
        VmaxAdView.isVideoComplete=true;
        finishReported=true;
        if (rewardVideo != null) {
			Log.d("vmax", "onAdFinished award: " + rewardAmount);
			rewardVideo.getWalletElement().awardVirtualCurrency(rewardAmount);
		}
        if (rewardDelegate != null) {
			Log.d("vmax", "onAdFinished delegate: ");
			rewardDelegate.onRewardVideoCompleted(rewardAmount);
		}
        
        if(adListener!=null){
        	adListener.onVideoView(true, 0, 0);
        }
        
        if(adListener!=null)
            adListener.onAdDismissed();
    }

    public void onAdStarted() {
        Log.d("vmax", "Seventynine onAdStarted.");
    }

    public void onErrorReceived() {
        Log.d("vmax", "Seventynine onErrorReceived.");
        // An SDK error is reported with the same code 0 that loadAd uses for its failures.
        if(adListener!=null)
            adListener.onAdFailed(0);
    }

    public void onSkipEnable() {
        Log.d("vmax", "Seventynine onSkipEnable.");
    }

    public void onVideoView25() {
        Log.d("vmax", "Seventynine onVideoView25.");
    }

    public void onVideoView50() {
        Log.d("vmax", "Seventynine onVideoView50.");
    }

    public void onVideoView75() {
        Log.d("vmax", "Seventynine onVideoView75.");
    }

    public void onClose() {
        Log.d("vmax", "Seventynine onClose.");
        // Trace: if onAdFinished ran first, the flag is true, so it is reset and only the earlier
        // dismissal counts. If the video closes early, showAd has set isVideoComplete to false, so
        // only onAdDismissed runs.
        if (finishReported) {
            finishReported = false;
            return;
        }
    	// The reward and completed-view report run only when the shared flag says the video
    	// completed; dismissal is reported either way.
    	if (VmaxAdView.isVideoComplete) {
    	if (rewardVideo != null) {
			Log.d("vmax", "onAdFinished award: " + rewardAmount);
			rewardVideo.getWalletElement().awardVirtualCurrency(rewardAmount);
		}
        if (rewardDelegate != null) {
			Log.d("vmax", "onAdFinished delegate: ");
			rewardDelegate.onRewardVideoCompleted(rewardAmount);
		}
    	
    	if(adListener!=null){
        	adListener.onVideoView(true, 0, 0);
        }
    	}
        if(adListener!=null)
            adListener.onAdDismissed();
    }

    /**
     * After this, showAd meets a null adSdk and its catch drops the error; the SDK callbacks find
     * no listener to call.
     */
    @Override
    public void onInvalidate() {
        try{
            Log.d("vmax", "Seventynine onInvalidate.");
            adSdk = null;
            adListener = null;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
