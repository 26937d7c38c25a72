/*
 * Patches one entry of a cache file on a worker thread while showing a foreground notification. It
 * uses the map registered under the name if there is one; otherwise it loads the file, or starts
 * an empty map when the file is missing. The map is saved through AudioCacheSaver.save.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the entry KEY gets
 * PATH, its flag and the DOWNLOADED state, and the file is saved. Reports SAVED (echoing the
 * request extras, AUTOPLAY and AUTOPLAY_INTENT among them) or ERROR as a local broadcast. It is
 * started as a foreground service and stays in the foreground until it is done.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.rennonor.alanwalker.offlineterlengkap.extra.";
    private static final int NOTIFICATION_ID = 0xCAC6;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Each start comes from startForegroundService, so each one enters the foreground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent; there is then nothing to update.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its status listener, if set, hears the
            // DOWNLOADED change.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // The new map has no listeners and the default size limit.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and flag are set before setState, so a listener reacting to DOWNLOADED sees the
            // full entry.
            map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            // This covers read errors other than a missing file, as well as failed saves.
            result = "ERROR";
        }
        Intent message = new Intent("com.rennonor.alanwalker.offlineterlengkap.AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied into the broadcast, for ERROR as well as SAVED.
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
