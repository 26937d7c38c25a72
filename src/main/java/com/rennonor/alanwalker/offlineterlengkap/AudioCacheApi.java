/*
 * Declares the operations a bound client uses on the audio cache, keyed by track URI. Status
 * changes are pushed through StatusListener rather than polled.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.PendingIntent;

/**
 * What bound clients may ask of the audio cache: item lookups and changes, downloads and
 * deletions. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /** Told of every status change of a cache entry. */
    interface StatusListener {
        /**
         * Receives the entry's key and the status it now has.
         */
        void onStatusChange(String key, CacheItem.CacheStatus status);
    }

    String getCacheDirectory();

    /** Never null: an unknown URI gives CacheItem.empty(). */
    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    /** True when the entry holds a downloaded file. */
    boolean isCachedFile(String uri);

    /** The cached file of a URI, or the given file name inside the cache directory. */
    String getCachePath(String uri);

    /** The URI whose cached file is at path, or "". */
    String getCacheKey(String path);

    void setItemState(String uri, CacheItem.CacheStatus state);

    void setItemStateAt(String uri, int location, CacheItem.CacheStatus status);

    void setItemFlag(String uri, boolean flag);

    /** The value is the saved playback position. */
    void setItemValue(String uri, int value);

    boolean startDownload(String uri);

    /**
     * With autoplay set, intentToSend is sent once the file is downloaded.
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intentToSend);

    boolean deleteCache(String uri);

    void cancelDownload(String uri);
}
