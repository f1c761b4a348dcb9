package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** The host's part in tests: Unity's activity, granted permissions, and the messages Unity gets. */
public final class Host {
	private Host() {
	}

	public static ActivityController<UnityPlayerActivity> startUnity() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built so everything it starts already has them.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	/** Every UnitySendMessage so far, as "object method message". */
	public static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			// "UnitySendMessage(Wallet, onUpdateVirtualCurrency, 50)" becomes "Wallet
			// onUpdateVirtualCurrency 50". A line that does not match stays as it is.
			messages.add(item.msg.replaceFirst("^UnitySendMessage\\((.*), (.*), (.*)\\)$", "$1 $2 $3"));
		}
		return messages;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads finish. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second limit. On timeout the failure lists every message Unity got.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; Unity got " + messages());
			}
			// Idle between checks so the main looper runs what other threads posted to it.
			idle();
			Thread.sleep(10);
		}
	}

	public static void waitForMessage(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return messages().contains(message);
			}
		});
	}

	/** Calls a plugin as Unity does, from a thread of its own; the main looper runs the work it posts. */
	public static <T> T onUnityThread(Callable<T> call) throws Exception {
		final FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "Unity").start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return task.isDone();
			}
		});
		// Idle once more so work the call posted just before it finished runs before its result is
		// used.
		idle();
		return task.get();
	}
}
