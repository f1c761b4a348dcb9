package com.dorvero.android.ads.mediation.partners;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Map;

public class GoogleIMA extends VmaxCustomAd{
	
    private VMAXVideoPlayer videoPlayer=null;		//videoPlayer(VideoView) common for VMAX and IMA Ad
    private ViewGroup videoContainer=null;			//container where complete video is rendered
    private ProgressBar progressBar=null;			//ProgressBar to show while loading player
    private VMAXVideoPlayerController playerController;
    private boolean defaultLayoutUsed;
    private Activity activity;
    public boolean LOGS_ENABLED = true;

    private String adTagUrl = null;
    private String contentVideoUrl = null;
    
	@Override
	public void loadAd(Context context, VmaxCustomAdListener customAdListener, final Map<String, Object> localExtras, final Map<String, Object> serverParameters) {
		try {
			
			Log.i("vmax","loadAd Google IMA");
			
			activity = (Activity)context;
			
			// Keys read here come from the app; "videoContainer" and "videoPlayer" must be given
			// together or not at all, and any other pairing fails the load.
			if(localExtras!=null){		//for custom implementation	(custom player & layout)
				Log.i("vmax","localExtras != null");
				
				if(localExtras.containsKey("videoContainer"))
					videoContainer=(ViewGroup)localExtras.get("videoContainer");                                                                                 
				if(localExtras.containsKey("videoPlayer"))
					videoPlayer=(VMAXVideoPlayer)localExtras.get("videoPlayer");                                                                                   //VideoView from App's layout
				
				if(localExtras.containsKey("videocontenturl"))
					contentVideoUrl=localExtras.get("videocontenturl").toString();
				
				if(videoContainer==null && videoPlayer!=null){
					//App should provide both videoContainer and videoPlayer for using custom player Or both should be null
					//return error
					customAdListener.onAdFailed(0);
					return;
				}
				
				else if(videoContainer!=null && videoPlayer==null){
					//App should provide both videoContainer and videoPlayer for using custom player Or both should be null
					//return error
					customAdListener.onAdFailed(0);	//incorrect parameters
					return;
				}
			}
			
			// Reached when localExtras is null or supplied neither view; the bundled layout then
			// replaces the whole activity content.
			if(videoContainer==null && videoPlayer==null){		//default implementation --> use default layout and player
				defaultLayoutUsed=true;
				// Resources are looked up by name at runtime, so the layout and the ids below must
				// exist in the host app's package.
				activity.setContentView(context.getResources().getIdentifier("vmax_fragment_video", "layout", context.getPackageName()));							//created layout from inside activity
				int videoPlayerId=context.getResources().getIdentifier("vmax_sampleVideoPlayer", "id", context.getPackageName());
				int videoContainerId=context.getResources().getIdentifier("vmax_videoPlayerWithAdPlayback", "id", context.getPackageName());
				int progressBarId=context.getResources().getIdentifier("vmax_progressBar", "id", context.getPackageName());

				// findViewById returns null if the layout lacks an id, so a missing view only
				// shows up later as a failure in the catch block.
				videoPlayer = (VMAXVideoPlayer) activity.findViewById(videoPlayerId);                                                                                 //finding with ids in above created xml layout
				videoContainer = (ViewGroup) activity.findViewById(videoContainerId);
				progressBar=(ProgressBar) activity.findViewById(progressBarId);
			}
			
			if (serverParameters != null) {
				
				if(serverParameters.containsKey("ad_tag_url")){										//IMA details
					adTagUrl = serverParameters.get("ad_tag_url").toString().trim();
					
					// Without a ProgressBar, a hidden spinner is made and centred in
					// videoContainer at 100x100 pixels, so the controller always receives one.
					if(progressBar==null){
						
						//Progressbar not found. ProgressBar will be used internally
						progressBar=new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);        // Progress Spinner
						progressBar.setIndeterminate(true);
						progressBar.setVisibility(View.GONE);
						
						RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(100,100);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						videoContainer.addView(progressBar, params);
					}
					playerController = new VMAXVideoPlayerController(context, videoPlayer, videoContainer, customAdListener, progressBar);
					playerController.setContentVideo(contentVideoUrl);
					playerController.isVmaxVastAD=false;
					Log.i("vmax","loadAd Google IMA 1");
					playerController.mDefaultAdTagUrl = adTagUrl;							//VAST ad tag
					// The player is custom only when the app gave its own views, not the bundled layout.
					playerController.isCustomPlayer=!defaultLayoutUsed;
					playerController.play();
				}else{
					//failure parameters
					customAdListener.onAdFailed(0);						//incorrect parameters
				}
			} else {
				customAdListener.onAdFailed(0);
			}
			
		} catch (Exception e) {
			customAdListener.onAdFailed(0);						// Some error
		}
	}

	@Override
	public void showAd() {
		// Does nothing until loadAd has built a controller with a valid ad tag.
		if(playerController!=null){
			playerController.showAds();
		}
	}

	public void onDestroy() {
		if (playerController != null)
			playerController.destroy();
	}

	public void onPause() {
		if (playerController != null)
			playerController.pause();
	}

	public void onResume() {
		if (playerController != null)
			playerController.resume();
	}

	@Override
	public void onInvalidate() {
		// Clearing the reference makes later showAd, pause, resume and destroy calls do nothing.
		if (playerController != null) {
			playerController.destroy();
			playerController = null;
		}
	}

	public void onBackPressed() {

	}

}
