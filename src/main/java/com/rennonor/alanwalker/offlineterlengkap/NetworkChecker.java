/*
 * Answers whether the network is up, whether external storage is mounted and whether downloads may
 * run, each through the application context.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. They use the application context; without one they answer true,
 * so the work is still attempted.
 */
public final class NetworkChecker {

    public static boolean isConnected() {
        Context c = AudioApp.getContext();
        if (c == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** True when the external storage, which holds the cache, is mounted. */
    public static boolean isCacheEnabled() {
        return AudioApp.getContext() == null || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads need nothing beyond a connection.
     */
    public static boolean isDownloadEnabled() {
        return isConnected();
    }
}
