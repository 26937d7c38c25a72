/*
 * Holds the cache state of one remote track: its status, whether a downloaded file belongs to it,
 * that file's name and a saved playback position; copy gives a separate entry with the same
 * values.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * One entry of an AudioCacheMap: the state of a remote track and its downloaded file, if any.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while a downloaded file belongs to the entry. */
    public boolean pinned;
    /** Base name of the cached file inside the cache directory, or "". */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The saved playback position. */
    public int value;

    /** A fresh entry with status NONE and no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        // The fields are primitives, an enum and an immutable String, so this field copy shares
        // nothing that can change.
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.status = status;
        item.value = value;
        return item;
    }
}
