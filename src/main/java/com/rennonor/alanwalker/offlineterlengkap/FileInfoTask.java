/*
 * Reads the artist, album and year tags of one audio location on a background thread and hands
 * them to a listener on the main thread. doInBackground picks the setDataSource overload by the
 * location's scheme, then calls readTags. It releases the retriever in finally, even after the
 * return value is computed. onPostExecute only forwards the result.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a file path or an http(s) URL. The listener gets
 * null when they cannot be read.
 */
public class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements PendingTask
{
    public interface PostExecuteListener
    {
        void onPostExecute(TrackInfo result);
    }

    private final PostExecuteListener listener;

    public FileInfoTask(PostExecuteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        // Only the first parameter is read, so execute must be given at least one location.
        String location = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote URLs use the overload that takes request headers, here an empty map.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(location);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result)
    {
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the source lacks, so any of the three fields may
        // be null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        }
        catch (IOException | RuntimeException e) {
            // Nothing more to free.
        }
    }
}
