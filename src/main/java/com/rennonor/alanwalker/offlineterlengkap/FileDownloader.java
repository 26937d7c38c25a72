/*
 * Downloads a remote file to a local path in a queued background service. Each request carries the
 * source URI, target path and a timestamp, and its extras are echoed on every broadcast so
 * receivers can match replies to requests. Data goes first to a ".part" file that is renamed only
 * when complete. A cancel records a time per URI in a map shared by the main thread and the
 * worker, which the download checks between reads.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * CANCEL takes effect when it arrives, in onStartCommand.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL =
            "com.rennonor.alanwalker.offlineterlengkap.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.rennonor.alanwalker.offlineterlengkap.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    /**
     * At most five redirects are followed; the response after the fifth is returned as it is.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * The latest cancel time per URI. A download of that URI requested at or before it is
     * dropped, or stopped if it is running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel is recorded at once instead of waiting in the queue
     * behind the download it stops. It is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without its own timestamp uses the current time, which covers every
                // request already made for that URI.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        Long cancelTime = (uri != null) ? cancelTimes.get(uri) : null;
        // A request without a timestamp counts as 0, so any recorded cancel drops it. Example:
        // request at 100, cancel at 150 gives cancelled; a new request at 200 runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents carry an action and were handled in onStartCommand; only intents without
        // an action are download requests.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        if (isCancelled(intent)) {
            send(reply("CANCELLED", intent));
            return;
        }
        send(reply("DOWNLOADING", intent));

        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Writing to a side file means the target only appears once the download is complete.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Without the OVERWRITE extra an existing target is kept and the request reported as
            // an error.
            if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                throw new IOException("File already exists: " + target);
            }
            connection = open(new URL(intent.getStringExtra(EXTRA_FROM_URI)),
                    intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // A redirect chain that stopped on a 3xx, such as after MAX_REDIRECTS, also ends here.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters after ";" are dropped and the type lowercased, so "Audio/MPEG; charset=x"
            // is compared as "audio/mpeg".
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type: " + type);
            }

            if (copy(connection, temp, intent)) {
                if (!temp.renameTo(target)) {
                    // A failed rename goes to the catch below, which deletes the part file.
                    throw new IOException("Unable to rename " + temp + " to " + target);
                }
                send(reply("DOWNLOADED", intent));
            } else {
                temp.delete();
                send(reply("CANCELLED", intent));
            }
        } catch (IOException e) {
            // Any IO failure, including the checks above, removes the partial file; the message
            // falls back to the exception's text.
            temp.delete();
            send(reply("ERROR", intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A GET that follows redirects, also between http and https, which HttpURLConnection does
     * not do by itself.
     */
    private static HttpURLConnection open(URL url, String accept) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Automatic following is off so that the Location header can be read and followed
            // here.
            connection.setInstanceFollowRedirects(false);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A non-3xx status, a 3xx without Location, or the redirect limit ends the loop with
            // the open connection.
            if (code < 300 || code >= 400 || location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    /**
     * Writes the body to file, sending PROGRESS about once a second and at the end. Returns
     * false, leaving the file incomplete, when a cancel arrived meanwhile.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        // getContentLength is -1 when unknown, so total is then 0.
        long total = Math.max(0, connection.getContentLength());
        long done = 0;
        long lastProgress = System.currentTimeMillis();
        byte[] buffer = new byte[16 * 1024];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Cancel is checked once per buffer of up to 16 KiB, so a cancel stops the copy
                // within one read.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                // Example: 800 ms after the last report nothing is sent; at 1000 ms a report goes
                // out and the clock restarts.
                if (System.currentTimeMillis() - lastProgress >= 1000) {
                    lastProgress = System.currentTimeMillis();
                    broadcastProgress(request, done, total);
                }
            }
        } finally {
            // Both streams are closed even when the loop returns early or a write fails.
            out.close();
            in.close();
        }
        // A final report carries the full byte count whatever the timing.
        broadcastProgress(request, done, total);
        // A cancel that arrived after the last read still turns the result into CANCELLED.
        return !isCancelled(request);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        send(reply("PROGRESS", request).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
    }

    /** Every broadcast echoes all request extras, AUDIO_CACHE_FILENAME and FROM_URI among them. */
    private static Intent reply(String name, Intent request) {
        // The reply's action is BROADCAST_PREFIX plus name, and putExtras copies every request
        // extra into it.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
