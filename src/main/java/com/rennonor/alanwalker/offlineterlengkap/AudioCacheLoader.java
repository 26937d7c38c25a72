/*
 * Loads a saved cache map on the IntentService worker thread and hands it to AudioCacheService. It
 * then tells local listeners the outcome, echoing the file name and the caller's MERGE_AND_DELETE
 * flag so the receiver can decide what to do with the loaded map.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the internal files folder, registers the map with
 * AudioCacheService under the file name, and reports LOADED, FILE_NOT_FOUND or ERROR as a local
 * broadcast carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same key string as AudioCacheSaver's, so one extra name serves both services.
     */
    private static final String EXTRA_FILENAME = "com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.rennonor.alanwalker.offlineterlengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the map saved under filename; throws FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is missing, which callers treat
        // differently from other read errors.
        InputStream in = context.openFileInput(filename);
        try {
            // The loaded map is capped at the service's default size, so a larger file loses its
            // least recently used entries while being read.
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent; there is then no file name to report.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // Registered before LOADED goes out, so the service finds the map by name.
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result becomes the action suffix, e.g. "...AudioCacheLoader.broadcast.LOADED".
        Intent message = new Intent("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when the request did not carry it.
        message.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
