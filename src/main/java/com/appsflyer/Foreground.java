/*
 * Tracks from activity lifecycle callbacks whether the app is in the foreground, and tells its
 * listeners of each change. A resume while in the background reports foreground at once. A pause
 * schedules a main-looper check CHECK_DELAY ms later, which reports background only if no activity
 * resumed meanwhile, so moving between activities causes no change. getInstance returns null until
 * init has run once with the Application.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's activities: the app becomes foreground when one resumes while it was
 * in the background, and background when none has resumed within CHECK_DELAY of the last pause.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    /**
     * Milliseconds, as postDelayed takes them.
     */
    static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground(Activity activity);

        void onBecameBackground(Activity activity);
    }

    private static Foreground instance;
    /**
     * Copy-on-write, so a listener can be added while a notification loop is running.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean foreground;
    private boolean paused = true;
    private Runnable check;

    public static Foreground init(Application application) {
        // Only the first call registers; later calls ignore their application and return the same
        // instance.
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        if (check != null) {
            // Cancelling the pending check keeps a pause followed closely by a resume from
            // reporting background.
            handler.removeCallbacks(check);
        }
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) {
                listener.onBecameForeground(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        // Replaces any earlier check, so only the latest pause is judged, and its activity is the
        // one reported.
        check = new Runnable() {
            public void run() {
                // Example: A pauses at 0 ms and B resumes at 100 ms, so the check is cancelled and
                // nothing changes; if nothing resumes, at 500 ms foreground turns false.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        listener.onBecameBackground(activity);
                    }
                }
            }
        };
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
