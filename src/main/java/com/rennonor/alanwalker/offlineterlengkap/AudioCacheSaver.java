/*
 * Persists one registered map on a worker thread, writing a temporary file and then renaming it.
 * It shows a low-importance foreground notification while it works. buildNotification and save are
 * package-level helpers that AudioCacheUpdater reuses.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in the
 * internal files folder, and reports SAVED or ERROR as a local broadcast carrying FILENAME. It is
 * started as a foreground service and stays in the foreground until it is done.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id, so the two services' notifications are kept apart.
     */
    private static final int NOTIFICATION_ID = 0xCAC5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The low-key notification of the cache services, on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        // Notification channels exist from Android O on; creating one whose id already exists is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Writes map to filename through a temporary file, so a failed write keeps the old file. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // A temporary name inside the internal files folder, next to the target file.
        String temp = filename + ".tmp";
        OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE);
        try {
            // writeTo holds the map's lock while it writes, so the saved entries are consistent.
            map.writeTo(out);
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file is left behind and the earlier file under
        // filename is unchanged.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to rename " + temp);
        }
    }

    /** Each start comes from startForegroundService, so each one enters the foreground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent; there is then nothing to save or report.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under that name, which is reported as ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent message = new Intent("com.rennonor.alanwalker.offlineterlengkap.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
