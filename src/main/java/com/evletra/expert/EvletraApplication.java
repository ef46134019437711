package com.evletra.expert;

import android.app.Application;
import android.content.Context;

import com.evletra.expert.utils.ApplicationLifecycleHandler;

/**
 * Keeps the application context for code that has no context of its own, and tracks whether the
 * app is in the foreground.
 */
public class EvletraApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        registerActivityLifecycleCallbacks(ApplicationLifecycleHandler.getInstance());
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
