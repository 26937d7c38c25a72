package com.rennonor.alanwalker.offlineterlengkap;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a stream's status like StreamInfoTask, but reports a failure with its cause.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, LoadResult> implements PendingTask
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

    private final TrackResultListener listener;
    private String location;
    private int errorCode;

    public TrackInfoLoader(TrackResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params)
    {
        location = params[0];
        String page;
        try {
            page = StreamInfoTask.fetchStatusPage(location);
        }
        catch (IOException | RuntimeException e) {
            errorCode = -2;
            return null;
        }
        LoadResult result = StreamInfoTask.parse(page);
        if (result == null) {
            // Tags other than the html and body around the status line mean a web page.
            boolean htmlPage = page.replaceAll("(?i)</?(html|body)\\b[^>]*>", "").indexOf('<') >= 0;
            errorCode = htmlPage ? -3 : -1;
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result)
    {
        if (listener != null) {
            if (result != null) {
                listener.onResult(result);
            }
            else {
                listener.onError(location, errorCode);
            }
        }
    }
}
