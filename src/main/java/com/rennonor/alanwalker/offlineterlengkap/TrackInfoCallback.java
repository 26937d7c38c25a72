/*
 * Single-method callback that hands back a TrackInfo, or null.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * Receives the tags read from a track; trackInfo is null when none could be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
