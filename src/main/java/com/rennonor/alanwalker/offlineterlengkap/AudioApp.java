/*
 * Stores the application context in a static field when the process's Application is created.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context for the helpers that have no context of
 * their own (NetworkChecker, AudioCacheMap).
 */
public class AudioApp extends Application {

    /**
     * Static, so any class can reach it without a context.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, unlike an activity, so keeping it
        // does not hold a screen in memory.
        appContext = getApplicationContext();
    }

    /** The application context, or null before the application is created. */
    public static Context getContext() {
        return appContext;
    }
}
