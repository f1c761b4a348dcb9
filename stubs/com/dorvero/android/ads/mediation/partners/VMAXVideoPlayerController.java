/*
 * Stand-in for the ad SDK's video ad controller (an ad service that is not rebuilt here). play()
 * shows the progress bar and loads the ad tag on the main looper (a blank tag fails); showAds()
 * plays the ad for AD_MILLIS, then hands the content video to the player.
 */
package com.dorvero.android.ads.mediation.partners;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class VMAXVideoPlayerController {
	public static final int AD_MILLIS = 2000;
	public boolean isVmaxVastAD = true;
	public String mDefaultAdTagUrl;
	public boolean isCustomPlayer;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final VMAXVideoPlayer player;
	private final VmaxCustomAdListener listener;
	private final ProgressBar progressBar;
	private String contentVideo;
	private boolean loaded, playing;

	private final Runnable adEnd = new Runnable() {
		public void run() {
			playing = false;
			listener.onVideoView(true, AD_MILLIS, AD_MILLIS);
			listener.onAdDismissed();
			if (contentVideo != null) {
				player.setVideoURI(Uri.parse(contentVideo));
				player.start();
			}
		}
	};

	public VMAXVideoPlayerController(Context context, VMAXVideoPlayer player, ViewGroup container, VmaxCustomAdListener listener, ProgressBar progressBar) {
		this.player = player;
		this.listener = listener;
		this.progressBar = progressBar;
	}

	public void setContentVideo(String url) {
		contentVideo = url;
	}

	public void play() {
		progressBar.setVisibility(View.VISIBLE);
		handler.post(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				loaded = mDefaultAdTagUrl != null && mDefaultAdTagUrl.trim().length() > 0;
				if (loaded) {
					listener.onAdLoaded();
				} else {
					listener.onAdFailed(0);
				}
			}
		});
	}

	public void showAds() {
		if (loaded && !playing) {
			loaded = false;
			playing = true;
			listener.onAdShown();
			handler.postDelayed(adEnd, AD_MILLIS);
		}
	}

	public void pause() {
		handler.removeCallbacks(adEnd);
	}

	public void resume() {
		if (playing) {
			handler.postDelayed(adEnd, AD_MILLIS);
		}
	}

	public void destroy() {
		handler.removeCallbacks(adEnd);
		playing = false;
		loaded = false;
	}
}
