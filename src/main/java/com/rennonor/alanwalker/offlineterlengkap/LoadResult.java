/*
 * Holds a stream's online flag, listener counts, bitrate and song title as plain fields filled in
 * place. One shared all-zero instance stands for no status.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * Status of a SHOUTcast stream as read from its server's 7.html page.
 */
public class LoadResult
{
    /**
     * Every caller gets this same object; its fields are public, so writing to one changes the
     * no-status value everywhere.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String streamName = "";

    /**
     * The one result that stands for "no status"; callers compare with it by reference.
     */
    public static LoadResult empty()
    {
        return EMPTY;
    }

    /** The song title the server reports, "" when there is none. */
    public String getStreamName()
    {
        return streamName;
    }
}
