/*
 * Stand-in for the ad SDK's video player view (an ad service that is not rebuilt here): a plain
 * VideoView that layouts can hold.
 */
package com.dorvero.android.ads.mediation.partners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VMAXVideoPlayer extends VideoView {
	public VMAXVideoPlayer(Context context) {
		super(context);
	}

	public VMAXVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
