/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, folder
 * and sound type from extras, copies the audio into the type's public folder, replaces the file's
 * MediaStore row, and points the system default for that type at the new row. Success and failure
 * each end with a toast, posted to the main thread, and a local broadcast whose action tells which
 * happened. All steps share one try block, so the first exception skips the rest.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, registers it in MediaStore
 * and makes it the default sound of that type. The activity has already checked the permissions,
 * the storage and the track type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes the extra keys and the two broadcast actions so they cannot clash with other
     * intents.
     */
    private static final String PREFIX = "com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // Copying comes first because register needs the file's path and name. Any exception,
            // including one from a missing item extra, goes to the error branch.
            File file = copyTrack(item, folder, type);
            // A track without a title is labeled by its copied file name.
            String title = TextUtils.isEmpty(item.title) ? file.getName() : item.title;
            Uri uri = register(file, title, type);
            // The inserted row's URI becomes the system default for this type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            toast(getString(R.string.sound_set, title, typeLabel(type)));
            // Local broadcasts reach only receivers in this app. The DEFAULT category means a
            // receiver's filter must list it for the intent to match.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
        } catch (Exception e) {
            toast(e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT));
        }
    }

    /**
     * Copies an asset (folder/location), a remote file or a local file into the public folder of
     * the type, named after the location's last path segment.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Unknown types land in the ringtones folder; mkdirs does nothing when the folder already
        // exists.
        File dir = Environment.getExternalStoragePublicDirectory(typeDirectory(type));
        dir.mkdirs();
        // Only the last path segment is kept, so "music/a.mp3" becomes "a.mp3". A second track
        // with the same name overwrites the earlier copy.
        File file = new File(dir, Uri.parse(item.location).getLastPathSegment());
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(item.assetPath(folder));
        } else if (item.isRemote()) {
            // The connection is kept so it can be disconnected once the copy ends.
            connection = (HttpURLConnection) new URL(item.location).openConnection();
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(item.location);
        }
        // Both streams are closed even when the copy fails. A partly written file is left in
        // place.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Runs after the streams are closed, whether or not the copy succeeded.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /** Replaces any MediaStore row for the file with a new one flagged for the type. */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        // Chooses the internal or external audio table from the path; a null result falls back to
        // external storage.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag that matches the type is true, so the row is listed under one sound
        // category.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Deleting rows with the same path first means repeated runs leave one row for the file,
        // not duplicates.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // The new row's URI is returned and may be null if the insert is refused.
        return getContentResolver().insert(contentUri, values);
    }

    private static String typeDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // The default branch covers TYPE_RINGTONE and any other value.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private String typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Labels follow the same fallback as the folder, so the toast names the folder
                // actually used.
                return getString(R.string.ringtone);
        }
    }

    /** Toasts must be shown from the main thread; onHandleIntent runs on a worker. */
    private void toast(final String text) {
        // A main-looper Handler is made for each call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
