/*
 * Stand-in for the Seventynine video SDK (an ad service that is not rebuilt here). An ad is ready
 * once the SDK was initialized with a publisher id and a video zone id; showAd plays through its
 * callbacks on the main looper, STEP_MILLIS apart.
 */
package seventynine.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SeventynineAdSDK {
	public static final int STEP_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SeventynineCallbackListener listener;
	private boolean initialized;

	public interface SeventynineCallbackListener {
		void onAdStarted();

		void onVideoView25();

		void onVideoView50();

		void onVideoView75();

		void onSkipEnable();

		void onAdFinished();

		void onAdClick();

		void onClose();

		void onErrorReceived();
	}

	public void setCallbackListener(SeventynineCallbackListener listener) {
		this.listener = listener;
	}

	public void init(Context context) {
		initialized = true;
	}

	public boolean isAdReady(String zone, Context context, String category, String position) {
		return initialized && notEmpty(SeventynineConstants.strPublisherId) && notEmpty(SeventynineConstants.strVideoZoneId);
	}

	private static boolean notEmpty(String value) {
		return value != null && value.length() > 0;
	}

	public void showAd(Context context) {
		if (!isAdReady("", context, "", "mid")) {
			listener.onErrorReceived();
			return;
		}
		final Runnable[] steps = {
			new Runnable() { public void run() { listener.onAdStarted(); } },
			new Runnable() { public void run() { listener.onVideoView25(); } },
			new Runnable() { public void run() { listener.onVideoView50(); } },
			new Runnable() { public void run() { listener.onVideoView75(); } },
			new Runnable() { public void run() { listener.onAdFinished(); } },
			new Runnable() { public void run() { listener.onClose(); } },
		};
		for (int i = 0; i < steps.length; i++) {
			handler.postDelayed(steps[i], (long) i * STEP_MILLIS);
		}
	}
}
