/*
 * Fetches a SHOUTcast server's 7.html status page off the main thread and turns it into a
 * LoadResult for the PostExecuteListener. doInBackground derives the page URL from the stream
 * location, reads a bounded amount of the reply and parses the comma-separated status line. Any
 * IOException, RuntimeException or line that does not parse becomes LoadResult.empty(), so the
 * listener never sees an exception or a null from parse. onPostExecute runs on the main thread and
 * forwards the result only when a listener was given.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's SHOUTcast status from the 7.html page of its server and hands it to the
 * listener. Any failure delivers LoadResult.empty().
 */
public class StreamInfoTask extends AsyncTask<String, Void, LoadResult> implements PendingTask
{
    // The server answers a browser with the page; other clients get the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    private static final int TIMEOUT_MILLIS = 5000;
    // The page is one short line; this bounds the read should the server send audio anyway.
    private static final int MAX_PAGE_BYTES = 16384;

    private final PostExecuteListener listener;

    public StreamInfoTask(PostExecuteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params)
    {
        try {
            // params[0] is the stream location; calling with no parameter throws
            // ArrayIndexOutOfBoundsException, a RuntimeException, which the catch below also turns
            // into an empty result.
            LoadResult result = parse(fetchStatusPage(params[0]));
            return (result != null) ? result : LoadResult.empty();
        }
        catch (IOException | RuntimeException e) {
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result)
    {
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }

    /**
     * Fetches scheme://host:port/7.html for the stream at location and returns the page.
     */
    private static String fetchStatusPage(String location) throws IOException
    {
        URL streamUrl = new URL(location);
        URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size check comes before each read, so the page can overshoot the cap by less
            // than one buffer: at most 16383 + 4096 = 20479 bytes are kept.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        }
        finally {
            // Runs on success and on every exception, so the connection is released even when the
            // read times out.
            connection.disconnect();
        }
    }

    /**
     * Parses the text of a 7.html page, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE once the tags are stripped. The song title may hold
     * commas. Returns null when the text is not such a line.
     */
    private static LoadResult parse(String page)
    {
        // Tags are stripped before the split, and a limit of 7 keeps any commas in the title
        // inside the last field: "<body>3,1,5,100,4,128,Artist, Song</body>" gives fields[6] =
        // "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than six commas, such as a plain error page, cannot be a status line.
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // online receives the STREAMSTATUS number exactly as sent.
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            // Any of the six leading fields that is not an integer, spaces aside, rejects the
            // whole line.
            return null;
        }
        // The title is trimmed but may be empty.
        result.streamName = fields[6].trim();
        return result;
    }
}
