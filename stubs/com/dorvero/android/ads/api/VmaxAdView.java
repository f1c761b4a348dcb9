/*
 * Stand-in for the ad SDK's ad view (an ad service that is not rebuilt here). A load succeeds with
 * a VAST ad made for the zone unless there is no active network, no zone id or ads are blocked;
 * showAd plays the ad for VIDEO_MILLIS on the main looper. A click on the shown ad interacts and
 * leaves the app; a long click expands it and back collapses it again. REWARD_PER_VIDEO is what
 * the ad server would set as the reward for one completed video. Banners (ux type 0) with refresh
 * on load again every refresh-rate seconds. Settings, targeting and the last intent are kept on
 * the view.
 */
package com.dorvero.android.ads.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.reward.Offerwall;
import com.dorvero.android.ads.reward.RewardVideo;
import com.dorvero.android.ads.reward.RewardVideoDelegate;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VmaxAdView extends FrameLayout {
	public static final int VIDEO_MILLIS = 3000;
	public static final long REWARD_PER_VIDEO = 10;
	public static boolean isVideoComplete;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Object> targeting = new HashMap<String, Object>();
	private String zoneId;
	private int uxType;
	private int requestCode;
	private int orientation = -1;
	private Map<String, String> adSettings;
	private VmaxAdListener listener;
	private ViewMandatoryListener mandatoryListener;
	private RewardVideo rewardVideo;
	private Offerwall offerwall;
	private VmaxVastAd vastAd;
	private Intent lastIntent;
	private boolean loaded, showing, expanded, blockAd, destroyed, paused, refreshPaused;
	private boolean refresh = true;
	private int refreshRate = 30;
	private long shownAt;

	private final Runnable refreshTask = new Runnable() {
		public void run() {
			load(false);
		}
	};

	private final Runnable playbackEnd = new Runnable() {
		public void run() {
			showing = false;
			isVideoComplete = true;
			if (listener != null) {
				listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
			}
			RewardVideoDelegate delegate = delegate();
			if (rewardVideo != null) {
				rewardVideo.getWalletElement().awardVirtualCurrency(REWARD_PER_VIDEO);
			}
			if (delegate != null) {
				delegate.onRewardVideoCompleted(REWARD_PER_VIDEO);
				String message = "You earned " + REWARD_PER_VIDEO;
				popup(delegate.handleShowPostPopup("Reward", message), "Reward", message);
			}
			if (listener != null) {
				listener.willDismissAd(VmaxAdView.this);
			}
		}
	};

	public VmaxAdView(Context context, String zoneId, int uxType) {
		super(context);
		this.zoneId = zoneId;
		this.uxType = uxType;
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (showing && listener != null) {
					listener.didInteractWithAd(VmaxAdView.this);
					listener.willLeaveApp(VmaxAdView.this);
				}
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (showing && !expanded && listener != null) {
					expanded = true;
					listener.onAdExpand();
				}
				return showing;
			}
		});
	}

	public void loadAd() {
		load(false);
	}

	public void cacheAd() {
		load(true);
	}

	public void loadAdWithOrientation(int orientation) {
		this.orientation = orientation;
		load(false);
	}

	public void cacheAdWithOrientation(int orientation) {
		this.orientation = orientation;
		load(true);
	}

	private void load(boolean cache) {
		handler.removeCallbacks(refreshTask);
		String error = null;
		NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			error = "No network connection";
			if (mandatoryListener != null) {
				mandatoryListener.onConnectionFailure();
			}
		} else if (destroyed) {
			error = "Ad view destroyed";
		} else if (zoneId == null || zoneId.trim().length() == 0) {
			error = "Missing zone id";
		} else if (blockAd) {
			error = "Ads are blocked";
		}
		if (error != null) {
			loaded = false;
			RewardVideoDelegate delegate = delegate();
			if (delegate != null) {
				popup(delegate.handleNoFillPopup("No ad", error), "No ad", error);
			}
			if (listener != null) {
				if (cache) {
					listener.didFailedToCacheAd(error);
				} else {
					listener.didFailedToLoadAd(error);
				}
			}
			return;
		}
		loaded = true;
		vastAd = new VmaxVastAd(zoneId);
		if (listener != null) {
			if (cache) {
				listener.adViewDidCacheAd(this);
			} else {
				listener.adViewDidLoadAd(this);
			}
		}
		scheduleRefresh();
	}

	private void scheduleRefresh() {
		handler.removeCallbacks(refreshTask);
		if (uxType == 0 && loaded && refresh && !refreshPaused && !paused && !destroyed) {
			handler.postDelayed(refreshTask, refreshRate * 1000L);
		}
	}

	public void showAd() {
		RewardVideoDelegate delegate = delegate();
		if (!loaded || showing) {
			if (!showing && delegate != null) {
				delegate.onRewardVideoPlaybackError("No ad loaded");
			}
			return;
		}
		if (delegate != null) {
			String message = "Watch a video to earn " + REWARD_PER_VIDEO;
			popup(delegate.handleShowPrePopup("Reward video", message), "Reward video", message);
		}
		loaded = false;
		showing = true;
		isVideoComplete = false;
		shownAt = SystemClock.uptimeMillis();
		if (listener != null) {
			listener.willPresentAd(this);
		}
		handler.postDelayed(playbackEnd, VIDEO_MILLIS);
	}

	private void endEarly() {
		if (!showing) {
			return;
		}
		handler.removeCallbacks(playbackEnd);
		showing = false;
		expanded = false;
		if (listener != null) {
			listener.onVideoView(false, (int) (SystemClock.uptimeMillis() - shownAt), VIDEO_MILLIS);
		}
		RewardVideoDelegate delegate = delegate();
		if (delegate != null) {
			String message = "The video ended before it was complete";
			delegate.onRewardVideoInterrupted(message);
			popup(delegate.handleAdInterruptedPopup("Ad interrupted", message), "Ad interrupted", message);
		}
		if (listener != null) {
			listener.willDismissAd(this);
		}
	}

	public void hideAd() {
		endEarly();
	}

	public void cancelAd() {
		endEarly();
		loaded = false;
		handler.removeCallbacks(refreshTask);
	}

	public void onBackPressed() {
		if (expanded) {
			expanded = false;
			if (listener != null) {
				listener.onAdCollapsed();
			}
			return;
		}
		endEarly();
	}

	private RewardVideoDelegate delegate() {
		return rewardVideo == null ? null : rewardVideo.getDelegate();
	}

	private void popup(boolean show, String title, String message) {
		if (show) {
			new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
					.setPositiveButton("OK", null).show();
		}
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
		scheduleRefresh();
	}

	public void setRefreshRate(int seconds) {
		refreshRate = seconds;
		scheduleRefresh();
	}

	public void pauseRefresh() {
		refreshPaused = true;
		scheduleRefresh();
	}

	public void resumeRefresh() {
		refreshPaused = false;
		scheduleRefresh();
	}

	public void stopRefresh() {
		setRefresh(false);
	}

	public void onPause() {
		paused = true;
		scheduleRefresh();
	}

	public void onResume() {
		paused = false;
		scheduleRefresh();
	}

	public void onDestroy() {
		endEarly();
		destroyed = true;
		loaded = false;
		scheduleRefresh();
	}

	public void onConfigurationChanged() {
		requestLayout();
	}

	public void onNewIntent(Intent intent) {
		lastIntent = intent;
	}

	public Intent getLastIntent() {
		return lastIntent;
	}

	public int getUxType() {
		return uxType;
	}

	public void setUxType(int uxType) {
		this.uxType = uxType;
	}

	public void setAdSpotId(String zoneId) {
		this.zoneId = zoneId;
	}

	public String getAdSpotId() {
		return zoneId;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setAdSettings(Map<String, String> adSettings) {
		this.adSettings = new HashMap<String, String>(adSettings);
	}

	public Map<String, String> getAdSettings() {
		return adSettings;
	}

	public VmaxVastAd getVastAd() {
		return vastAd;
	}

	public void setAdListener(VmaxAdListener listener) {
		this.listener = listener;
	}

	public void setViewMandatoryListener(ViewMandatoryListener listener) {
		this.mandatoryListener = listener;
	}

	public void initRewardedVideo(RewardVideo rewardVideo) {
		this.rewardVideo = rewardVideo;
	}

	public RewardVideo getRewardVideo() {
		return rewardVideo;
	}

	public void initOfferWall(Offerwall offerwall) {
		this.offerwall = offerwall;
	}

	public Offerwall getOfferwall() {
		return offerwall;
	}

	public void setBlockAd(boolean blockAd) {
		this.blockAd = blockAd;
		targeting.put("blockAd", blockAd);
	}

	/** Every targeting and session setting, by the name of its setter without "set". */
	public Map<String, Object> getTargeting() {
		return targeting;
	}

	public void setAge(String age) {
		targeting.put("age", age);
	}

	public void setCity(String city) {
		targeting.put("city", city);
	}

	public void setCountry(String country) {
		targeting.put("country", country);
	}

	public void setDOB(Date dob) {
		targeting.put("dob", dob);
	}

	public void setEmail(String email) {
		targeting.put("email", email);
	}

	public void setGender(String gender) {
		targeting.put("gender", gender);
	}

	public void setTestDevices(int testMode, String[] deviceIds) {
		targeting.put("testMode", testMode);
		targeting.put("testDevices", Arrays.asList(deviceIds));
	}

	public void setTimeOut(int seconds) {
		targeting.put("timeOut", seconds);
	}

	public void setShowAdsSessionCount(int count) {
		targeting.put("showAdsSessionCount", count);
	}

	public void setDisplayOffline(boolean displayOffline) {
		targeting.put("displayOffline", displayOffline);
	}

	public void setLanguageOfArticle(String language) {
		targeting.put("languageOfArticle", language);
	}

	public void setSection(String section) {
		targeting.put("section", section);
	}

	public void setUserDidIAP(boolean userDidIAP) {
		targeting.put("userDidIAP", userDidIAP);
	}

	public void setUserDidIncent(boolean userDidIncent) {
		targeting.put("userDidIncent", userDidIncent);
	}

	public void setLoginId(String loginId) {
		targeting.put("loginId", loginId);
	}
}
