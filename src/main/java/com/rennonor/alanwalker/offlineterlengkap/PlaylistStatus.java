/*
 * Lists the stages of loading, expanding and saving a playlist, with the outcome of each.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * The state of a playlist manager's last request. The names are persisted and broadcast, and read
 * back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
