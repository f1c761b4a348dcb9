/*
 * Stand-in for Flurry's banner ad (an ad service that is not rebuilt here). A fetch succeeds once
 * the agent was initialized with an app id; display adds a plain banner view to the container.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class FlurryAdBanner {
	private final Context context;
	private final ViewGroup container;
	private final String adSpace;
	private FlurryAdBannerListener listener;
	private TextView bannerView;

	public FlurryAdBanner(Context context, ViewGroup container, String adSpace) {
		this.context = context;
		this.container = container;
		this.adSpace = adSpace;
	}

	public void setListener(FlurryAdBannerListener listener) {
		this.listener = listener;
	}

	/**
	 * Answers at once; Flurry's banner fetches over the network and calls back later.
	 */
	public void fetchAd() {
		String appId = FlurryAgent.getApiKey();
		if (appId != null && appId.length() > 0) {
			listener.onFetched(this);
		} else {
			listener.onError(this, FlurryAdErrorType.FETCH, 1);
		}
	}

	public void displayAd() {
		if (container != null && bannerView == null) {
			bannerView = new TextView(context);
			bannerView.setText("Ad: " + adSpace);
			bannerView.setGravity(Gravity.CENTER);
			bannerView.setTextColor(Color.WHITE);
			bannerView.setBackgroundColor(Color.rgb(0, 90, 160));
			container.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		}
		if (listener != null) {
			listener.onRendered(this);
		}
	}

	public void destroy() {
		if (bannerView != null) {
			container.removeView(bannerView);
			bannerView = null;
		}
	}
}
