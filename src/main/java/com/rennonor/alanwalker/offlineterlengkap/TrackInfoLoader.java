/*
 * Only nests TrackResultListener, which pairs a success callback taking a LoadResult with an error
 * callback carrying the failed location and a negative code.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * Holds the listener of a stream status fetch that reports a failure with its cause.
 */
public class TrackInfoLoader
{
    public interface TrackResultListener
    {
        void onResult(LoadResult result);

        /**
         * html is the stream location that failed. code is -1 when the page is not a 7.html
         * status line, -2 when the network or connection failed, -3 when the server sent an HTML
         * page instead of the status.
         */
        void onError(String html, int code);
    }
}
