/*
 * Extracts three tags from an asset slice on a background thread, using FileInfoTask's shared
 * reading and release helpers. It delivers the result, or null, to a FileInfoTask listener on the
 * UI thread.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset, then closes its descriptor. The listener
 * gets null when they cannot be read.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements PendingTask
{
    /**
     * May be null; the result is then dropped.
     */
    private final FileInfoTask.PostExecuteListener listener;

    public AssetInfoTask(FileInfoTask.PostExecuteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is used, so execute must be given at least one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's slice of the packaged file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            // A data source that cannot be opened or parsed ends up here as a RuntimeException and
            // gives null.
            return null;
        }
        finally {
            // The finally block runs on success and on failure, so the descriptor belongs to this
            // task and must not be reused after execute.
            FileInfoTask.release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                // The tags are read; nothing more to do.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result)
    {
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }
}
