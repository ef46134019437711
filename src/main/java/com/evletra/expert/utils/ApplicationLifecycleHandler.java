/*
 * Turns activity start and stop callbacks into app-wide foreground and background events. A count
 * of started activities goes up in onActivityStarted and down in onActivityStopped. Listeners hear
 * onBecameForeground when the count steps from 0 to 1, and onBecameBackground when it steps from 1
 * to 0. The static addListener and removeListener work on the lazily created singleton, so
 * listeners can be added before or after that instance is registered.
 */
package com.evletra.expert.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the started activities of the app. When the first one starts the app came into the
 * foreground, and when the last one stops it went to the background; the listeners are told
 * both. EvletraApplication registers the single instance.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static final Logger LOGGER = Logger.getInstance(ApplicationLifecycleHandler.class);

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static ApplicationLifecycleHandler sInstance = null;

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback while the
     * loops below iterate, without a ConcurrentModificationException.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private int mStartedActivities = 0;

    /**
     * Created on first use. The static listener methods also go through here, so they always reach
     * the same instance that receives the callbacks.
     */
    public static ApplicationLifecycleHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationLifecycleHandler();
        }
        return sInstance;
    }

    public static void addListener(Listener listener) {
        getInstance().mListeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        getInstance().mListeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Moving from activity A to B runs B's start before A's stop, so the count goes 1, 2, 1
        // and neither event fires. Only a start from 0 is treated as coming to the foreground.
        mStartedActivities++;
        if (mStartedActivities == 1) {
            LOGGER.d("became foreground");
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the stop that takes the count from 1 to 0 counts as going to the background. While
        // another activity is still started, the count stays above 0.
        mStartedActivities--;
        if (mStartedActivities == 0) {
            LOGGER.d("became background");
            for (Listener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
