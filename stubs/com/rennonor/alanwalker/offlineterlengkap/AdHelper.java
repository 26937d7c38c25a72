package com.rennonor.alanwalker.offlineterlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad.
 */
public class AdHelper
{
    /**
     * Would load an ad into the container (which may be null); the stand-in leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout container)
    {
    }

    /**
     * Would refresh the ad when the activity restarts; the stand-in does nothing.
     */
    public static void onRestart()
    {
    }
}
