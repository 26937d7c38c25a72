/*
 * Reads podcast settings from the default shared preferences.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String PODCAST_MODE = "PodcastMode";

    /** The saved podcast mode, STREAM when none is saved. */
    public static PodcastMode getPodcastMode(Context c) {
        String mode = PreferenceManager.getDefaultSharedPreferences(c).getString(PODCAST_MODE, PodcastMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the saved name matches no mode.
        return PodcastMode.valueOf(mode);
    }
}
