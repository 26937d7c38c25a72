/*
 * Reads the application label and icon resource from the context's ApplicationInfo.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Context;

/**
 * The application's name and icon.
 */
public final class AppInfo {

    /** The application label. */
    public static String getAppName(Context c, int iconResId) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    /**
     * ApplicationInfo.icon is 0 when the manifest sets no icon.
     */
    public static int getIconResId(Context c) {
        return c.getApplicationInfo().icon;
    }
}
