/*
 * Keeps one current AudioCacheMap, named by currentFile, and drives the helper services that
 * download audio into it and that save, load and update named maps, exchanging results with them
 * through in-process broadcasts. Callers use the AudioCacheApi methods or start the service with
 * the SAVE_CACHE, LOAD_CACHE, DOWNLOAD or DELETE actions. Downloads go to FileDownloader;
 * FileDownloaderReceiver applies its replies to the current map, or forwards them to
 * AudioCacheUpdater when they belong to another file. Maps are kept in a static registry keyed by
 * file name, and savingFileName and loadingFileName stop the same save or load from starting
 * twice. A foreground notification is held while tracked downloads are outstanding, and the
 * current map is saved, if it changed, when the last hold is released and on destroy.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages audio downloads and the audio cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the file the current map belongs to, empty until setCurrentFile or a load switches
     * it. Each download request carries it as AUDIO_CACHE_FILENAME, so the downloader's replies
     * can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * Name of a load to start once the running save replies; the saver receiver and startLoader
     * clear it. Empty means no load is waiting.
     */
    private String pendingLoadFile = "";
    /**
     * URIs of downloads this service is tracking. The ArraySet is created on the first add and set
     * back to null when it empties, so isQueued treats null and empty alike.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of outstanding foreground holds. Each download started here adds one through
     * showForegroundNotification, and each completion, cancel or error for a tracked URI removes
     * one in releaseForeground.
     */
    private int foregroundCount;

    /**
     * Registry of maps by file name. It is static, so every instance of the service shares it and
     * static code can reach it; registerCache creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * hasChangedSinceSave compares these two times. lastChangeTime moves on every status change
     * and after a load; lastSaveTime moves only on a SAVED reply for the file being saved, to the
     * time that save was started, so changes made while the saver runs still count as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Name of the save awaiting its reply, or empty. startSaver refuses a second save of the same
     * name, and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Name of the plain load awaiting its reply, or empty, with the same role for startLoader and
     * the loader receiver. Merge loads started by mergeCache never set it.
     */
    private String loadingFileName;

    /**
     * Optional extra listener; statusChangeListener forwards each status change to it after
     * broadcasting the change.
     */
    private AudioCacheApi.StatusListener statusListener;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Obtained in onCreate. Every broadcast here is sent and received through it, so the messages
     * stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Returns the same 1024 that this class passes to each AudioCacheMap it creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the id audio_cache must match the
        // one getNotificationBuilder uses. Low importance, with lights, vibration and badge off,
        // keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Field initializers run in textual order, so currentCache was built with deleteListener
        // already set but before statusChangeListener existed, and the status listener has to be
        // attached here. A null map or AudioCacheMap.EMPTY_CACHE is replaced with a new map.
        if (currentCache == null|| currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(1024, deleteListener);
        }
        currentCache.statusListener = statusChangeListener;

        // Each helper's reply actions get their own receiver, registered once per instance with
        // the local broadcast manager, so only broadcasts sent inside this process reach it.
        // onDestroy unregisters all four.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.alanwalker.offlineterlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save counts as running when the saver receiver is registered; the loader
                // receiver below does the same for loads.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.alanwalker.offlineterlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so no reply from a helper started from
        // this point on reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName lets the final save below pass startSaver's duplicate check,
            // even if a save of the current file had not replied yet.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only if a status change or load came after the last completed save.
        this.saveCurrentCache();

        // The map can stay reachable through the static registry after this service is gone, so
        // this instance's listeners are detached from it.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so the
        // action is read directly.
        final String action = intent.getAction();
        if (action.equals("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.START")){
            // Nothing to start
        } else if (action.equals("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a status change or load came after
            // the last completed save.
            final boolean ifChanged = intent.getBooleanExtra("com.rennonor.alanwalker.offlineterlengkap.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
            // Same fallback as for saving. startLoader ignores a null or empty name, and also a
            // name that is already loading.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
                startLoader(filename);
            } else {
                startLoader(filename);
            }
        } else if (action.equals("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.DOWNLOAD")) {
            // The extras go straight to download, which returns false when FROM_URI is missing.
            String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.rennonor.alanwalker.offlineterlengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY", false);
            final PendingIntent intentToSend = intent.getParcelableExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, intentToSend);
        } else if (action.equals("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI");
            deleteCache(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call adds a hold but reuses one notification id, so several downloads replace a single
     * notification instead of stacking; releaseForeground gives the holds back.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sends a download finished for another file's map to AudioCacheUpdater as a SET_DOWNLOADED
     * request. Nothing is sent if the file name, URI or path is null or empty. The downloader
     * reply's extras are copied first, so its autoplay extras travel with the request, and the
     * three named extras are then written over them.
     */
    private void sendDownloadedToUpdater(String cacheFilename, String uri, String path, Intent intent) {
        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            Intent toUpdater = new Intent(
                    "com.rennonor.alanwalker.offlineterlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    this.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                toUpdater.putExtras(intent.getExtras());
            }
            toUpdater.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            toUpdater.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.KEY", uri);
            toUpdater.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PATH", path);
            // ContextCompat uses startForegroundService from Android O on and plain startService
            // before that.
            android.support.v4.content.ContextCompat.startForegroundService(this, toUpdater);
        }
    }

    /**
     * Registers a map under a file name, or removes the entry when the map is null; a null or
     * empty name changes nothing. ConcurrentHashMap rejects null values, and a null map here
     * removes the entry instead.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCache ( String filename ) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records that a file has been merged away or was missing, in the private preferences file
     * AudioCacheService under notfound_ plus the name. isNotFound reads the same key and
     * mergeCache skips names that carry it. apply updates memory at once and writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for a named map unless the name is empty, the map is null, or a save
     * of that name has not replied yet. The map is registered first because the saver intent
     * carries only the file name. Example: a save starts at 1000 ms, a change comes at 1500 ms and
     * SAVED arrives at 2000 ms; lastSaveTime becomes 1000, and 1500 > 1000 still reports unsaved
     * changes.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !(filename.equals(savingFileName))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saveIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading; the loader receiver
     * clears loadingFileName when the reply comes. A pendingLoadFile with the same name is
     * cleared, since this load covers it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !(filename.equals(loadingFileName))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME", filename);
            loadingFileName = filename;
            this.startService(loadIntent);
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Makes the map registered under filename current and records filename as currentFile. If no
     * map is registered, a new empty one is created, registered and filled by starting the loader,
     * and mergeCurrent is not used. If a map is registered and mergeCurrent is set, the current
     * map's entries are merged into it, provided it is a different object.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(1024, deleteListener);
            currentCache.statusListener = statusChangeListener;
            registerCache ( filename, currentCache );
            startLoader(filename);
        } else {
            // A registered map can outlive an earlier instance whose onDestroy detached its
            // listeners, so this instance's listeners are attached again.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;

            if (mergeCurrent) {
                if (currentCache != null && (cache != currentCache)) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFile = filename;
    }

    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Applies a finished merge load. The map registered under filename absorbs the current map's
     * entries, becomes current and is registered under currentFile, so currentFile keeps its name
     * and gains the loaded entries. The source file is then deleted in the background, marked not
     * found and dropped from the registry. Returns false, and changes nothing, when filename is
     * empty, equals currentFile or has no registered map.
     */
    private boolean mergeLoadedCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusChangeListener;

                    if (cache != currentCache && currentCache != null) {
                        cache.mergeFrom(currentCache);
                    }
                    currentCache = cache;
                    registerCache ( currentFile, currentCache );
                }

                // getFileStreamPath resolves the name in the directory used by openFileOutput. The
                // delete result is not used.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                        }
                    });
                    task.execute(path);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the loader to read another saved file with MERGE_AND_DELETE, so the LOADED reply goes
     * to mergeLoadedCache instead of switching maps. Names marked not found, and the current file
     * itself, are skipped. Because loadingFileName is not set, this load neither blocks a plain
     * load nor is blocked by one. Example: with currentFile main, mergeCache(old) merges old into
     * main, deletes old and marks it, so a second mergeCache(old) does nothing.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME", filename);
            loadIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.MERGE_AND_DELETE", true);
            this.startService(loadIntent);
        }
    }

    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed, still subject to
     * startSaver's checks.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Registers the current map under its own name before saving it, so the registry still holds
     * that map after setCurrentFile switches away.
     */
    private void persistCurrentCache() {
        registerCache ( currentFile, currentCache );
        saveCache(currentFile);
    }

    /**
     * When no file is current yet, the map built so far is merged into the new file's registered
     * map, if one exists, so entries gathered before any file was chosen are kept. Otherwise the
     * old map is registered and saved under its own name, and the switch happens without merging.
     * With a null current map, both steps are skipped and the switch happens directly.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) { // must have a filename
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    return;  // nothing to do
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                persistCurrentCache();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Adding a URI that is already present keeps a single entry, so one removal clears it.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The set is dropped once it is empty, so isQueued's null check covers the empty case.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isQueued(String uri) {
        return pendingDownloads != null && (uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Gives back one foreground hold. The count is clamped at zero, so a release with no hold left
     * cannot go negative. At zero the current map is saved if it changed and the notification is
     * removed. Example: two downloads raise the count to 2; the first completion lowers it to 1
     * and the notification stays; the second reaches 0 and stops the foreground state.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    // region AudioCacheApi

    @Override
    public final String getCacheDirectory() {
        // The read methods below answer from the current map. When there is none they return an
        // empty string, CacheItem.empty() or false.
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isCachedFile(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getCachePath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    @Override
    public final String getCacheKey(String path) {
        if (currentCache != null) {
            return currentCache.getKey(path);
        }
        return "";
    }

    @Override
    public final void setItemState(String uri, CacheItem.CacheStatus state) {
        // The setters change the current map only, and do nothing when there is none.
        if (currentCache != null) {
            currentCache.setState ( uri, state );
        }
    }

    @Override
    public final void setItemStateAt(String uri, int location, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStateAt ( uri, location, status);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag ( uri, flag);
        }
    }

    @Override
    public final void setItemValue(String uri, int value) {
        if (currentCache != null) {
            currentCache.setValue(uri, value);
        }
    }

    @Override
    public final boolean startDownload ( String uri ) {
        // Download with no overwrite, no autoplay and no intent to send.
        return download ( uri, false, false, null );

    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intentToSend) {
        // Returns true when the URI is already tracked, already cached with its file present, or
        // queued now. Returns false when there is no map, the URI is empty or the network check
        // fails. A tracked URI returns before any other check, so a second call never starts a
        // second download.
        if (isQueued(uri)) {  // already queued or downloading
            return true;
        }
        if (currentCache == null) {
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            return false;
        }

        // Without overwrite, a cached entry whose file still exists is marked READY and reported
        // as ALREADY_IN_CACHE instead of being downloaded again. If the file is gone, the download
        // goes ahead.
        if (!overwrite && currentCache.isCached(uri)) {
            String path = currentCache.getPath(uri);
            File f = new File(path);
            if (f.exists()) {
                currentCache.setState(uri, CacheItem.CacheStatus.READY);
                this.broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        if (!NetworkChecker.isConnected()) {
            return false;
        }

        currentCache.setState(uri, CacheItem.CacheStatus.QUEUED);

        File cachefolder = new File ( currentCache.getDirectory() );
        cachefolder.mkdirs(); // in case it doesn't exist

        // A new path is generated and stored in the map on every download, and the downloader is
        // sent the stored path.
        final String path = currentCache.generatePath( uri );
        currentCache.setPath(uri, path);

        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", uri);
        download.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH", currentCache.getPath(uri));
        download.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY", autoplay);
        download.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
        download.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (intentToSend != null) {
            download.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY_INTENT", intentToSend);
        }
        // The overwrite argument only decides whether the cached shortcut above is taken; the
        // downloader itself is always sent OVERWRITE false.
        download.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.OVERWRITE", false);
        // Tells the downloader to refuse responses of type text/html.
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        download.putStringArrayListExtra("com.rennonor.alanwalker.offlineterlengkap.extra.UNACCEPTABLE_MIME_TYPES", list);
        // The foreground hold is taken before the downloader starts. The matching release comes
        // from the downloader's DOWNLOADED, CANCELLED or ERROR reply, or from the updater's reply.
        this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        this.startService(download);

        // Once tracked, the URI makes isQueued short-circuit repeated calls until a reply removes
        // it.
        addPendingDownload(uri);
        return true;
    }

    @Override
    public final boolean deleteCache(final String uri) {

        // Returns true for any cached URI, even when its path is empty and nothing is done, and
        // false when there is no map, the URI is empty or the entry is not cached. An existing
        // file is removed by a FileDeleteTask. On success the task's callback clears the flag,
        // sets READY and broadcasts DELETED; on failure it broadcasts an error. If the file is
        // already gone, the entry is reset at once and nothing is broadcast.
        if (currentCache == null) {
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            return false;
        }

        if (currentCache.isCached(uri)) {
            final String path = currentCache.getPath(uri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                currentCache.setFlag(uri, false);
                                currentCache.setState(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    currentCache.setFlag(uri, false);
                    currentCache.setState(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void cancelDownload ( String uri ) {
        // Only a QUEUED or DOWNLOADING entry is cancelled, and nothing changes here. The
        // downloader's CANCELLED reply later sets the state and gives back the foreground hold,
        // and the request carries the current file name so that reply matches this map.
        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheStatus state = currentCache.getState(uri);
                if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent cancel = new Intent("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.action.CANCEL", null,
                            this.getApplicationContext(), FileDownloader.class);
                    cancel.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", uri);
                    cancel.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                    cancel.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                    this.startService(cancel);
                }
            }
        }
    }

    // endregion


    // region file cache broadcast event notification
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Turns the map's own delete results into DELETED or error broadcasts. It is declared
        // above currentCache, so it is already set when that field's initializer passes it to the
        // map.
        @Override
        public void onDeleted ( String key, String path, boolean result ) {
            if (result) {
                broadcastDeleted ( key, path );
            } else {
                broadcastErrorMessage ( key, getString(R.string.unable_to_delete_file, path ) );
            }
        }
    };

    /**
     * Initial map, with no file name. Its status listener is attached in onCreate, because
     * statusChangeListener is declared below and is still null at this point.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteListener);

    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener () {
        // Each status change from the map is stamped into lastChangeTime, which keeps
        // hasChangedSinceSave true until a save started after it completes. The change is then
        // broadcast as STATUS_CHANGE and passed to statusListener, if one is set.
        @Override
        public void onStatusChange ( String key, CacheItem.CacheStatus state ) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange ( key, state );

            if (statusListener != null) {
                statusListener.onStatusChange ( key, state );
            }
        }
    };

    final void broadcastDownloaded(String key, String path) {
        // Broadcasts about an entry carry the DEFAULT category, with FROM_URI holding its key and
        // TO_PATH its file path.
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.DOWNLOADED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", key);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastMessage);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.DELETED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", key);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastMessage);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", key);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastMessage);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.CANCELLED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastMessage);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.LOADED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastMessage);
    }

    final void broadcastError () {
        // The generic error sends an empty FILE and no ERROR_MESSAGE, unlike
        // broadcastErrorMessage.
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.ERROR");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastMessage);
    }

    final void broadcastErrorMessage(String key, String error) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.ERROR");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.ERROR_MESSAGE", error);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastMessage);
    }

    void broadcastStatusChange(String key, CacheItem.CacheStatus state) {
        // The status is sent as the enum constant's name, so a receiver can turn it back with
        // CacheStatus.valueOf. The state must not be null, since its name() is read.
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.STATUS_CHANGE");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.STATUS", state.name());
        broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastMessage);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change only the text and progress on the same
        // builder. setOnlyAlertOnce keeps those updates from alerting again, and the channel id
        // matches the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    static String getBaseName(String path) {
        // Returns the part after the last forward slash, and tries a backslash only when there is
        // no forward slash. Example: /files/cache/song.mp3 gives song.mp3, a\b.mp3 gives b.mp3, a
        // path ending in a slash gives an empty string, and a name with neither separator comes
        // back whole.
        if (path == null) {
            return "";
        }

        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }

        if (pos >= 0) {
            return path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Applies FileDownloader replies. A reply belongs to the current map when its
     * AUDIO_CACHE_FILENAME equals currentFile; otherwise it still updates the current map if that
     * map contains the URI. Only DOWNLOADED acts on URIs outside the current map, by forwarding
     * them to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUDIO_CACHE_FILENAME");
            // A download request records currentFile as it was when the download started, so after
            // setCurrentFile switches files, replies for earlier downloads no longer match.
            boolean processCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFile));

            // Handle the broadcast from FileDownloader
            if ("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (processCurrentCache || currentCache.contains(uri))) {
                    final String path = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH");
                    currentCache.setState(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding the URI makes download() treat it as already queued until a later
                    // reply removes it.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean releaseForeground = false;
                    if (processCurrentCache || currentCache.contains(uri)) {
                        final String path = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH");
                        currentCache.setFlag(uri, true);
                        currentCache.setState(uri, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY", false);
                        // With AUTOPLAY, the caller's PendingIntent is sent once the file is in
                        // place. A cancelled PendingIntent is ignored.
                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The release decision is made before removePendingDownload, because
                        // isQueued would be false afterwards.
                        releaseForeground = processCurrentCache || isQueued(uri);
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                    }
                    if (releaseForeground) {
                        releaseForeground();
                    }
                    // Downloads for another file's map go to AudioCacheUpdater, and
                    // AudioCacheUpdaterReceiver handles its reply. This also happens when the
                    // current map contains the URI.
                    if (!processCurrentCache) {
                        final String path = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH");
                        sendDownloadedToUpdater(cacheFilename, uri, path, intent);
                    }
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (processCurrentCache || currentCache.contains(uri))) {
                    // Progress refreshes the foreground notification by posting under the same id,
                    // with the target file's base name and the byte counts, which default to 0
                    // when absent.
                    final long progress = intent.getLongExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH");
                    final String progressText = (path != null ? getBaseName(path) : "");
                    Notification notification = getNotificationBuilder().setContentText(progressText)
                            .setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (processCurrentCache || currentCache.contains(uri))) {
                    currentCache.setState(uri, CacheItem.CacheStatus.CANCELLED);
                    // A foreground hold is given back only for a reply on the current file, or for
                    // a URI still tracked here.
                    if (processCurrentCache || isQueued(uri)) {
                        removePendingDownload(uri);
                        releaseForeground();
                    }
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (processCurrentCache || currentCache.contains(uri))) {
                    currentCache.setState(uri, CacheItem.CacheStatus.ERROR);
                    final String message = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the URI; without one, the
                    // generic error broadcast is sent.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(uri, message);
                    } else {
                        broadcastError();
                    }
                    if (processCurrentCache || isQueued(uri)) {
                        removePendingDownload(uri);
                        releaseForeground();
                    }
                }
            }
        }

        /**
         * Relays the downloader's DOWNLOADING reply as this service's own DOWNLOADING broadcast.
         */
        void broadcastDownloading(String key, String path) {
            Intent broadcastMessage = new Intent();
            broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.DOWNLOADING");
            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", key);
            broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(broadcastMessage);
        }

    }

    /**
     * Handles AudioCacheSaver replies only for the name in savingFileName, so replies for any
     * other save are ignored. Each handled reply clears savingFileName, which allows the next save
     * of that name, and starts any waiting pendingLoadFile load. Only SAVED moves lastSaveTime, so
     * after CANCELLED or ERROR the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }

        void broadcastSaved(String filename) {
            Intent broadcastMessage = new Intent();
            broadcastMessage.setAction("com.rennonor.alanwalker.offlineterlengkap.AudioCache.broadcast.SAVED");
            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastMessage.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(broadcastMessage);
        }

    }

    /**
     * Handles AudioCacheLoader replies. A reply carrying MERGE_AND_DELETE comes from mergeCache
     * and is kept apart from plain loads: it is merged on LOADED, marked not found on
     * FILE_NOT_FOUND and ignored on ERROR. CANCELLED checks only loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.alanwalker.offlineterlengkap.extra.MERGE_AND_DELETE", false);
                    // A merge counts as a change, so the next save that checks for changes will
                    // write the merged map.
                    if (mergeAndDelete) {
                        if (mergeLoadedCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer current is not applied, but no longer
                        // blocks later loads of that file.
                        if (filename.equals(currentFile)) {
                            // The map registered for the file becomes current again, and the map
                            // used while loading is merged into it if it is a different object.
                            // The load then counts as a change.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.alanwalker.offlineterlengkap.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is marked, so mergeCache will not ask for it again. A
                // missing file for a plain load is reported as an error, and the current map stays
                // in use.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.alanwalker.offlineterlengkap.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater replies, keyed by the KEY extra rather than a file name. SAVED
     * sends the autoplay PendingIntent if one was requested and always broadcasts DOWNLOADED. Each
     * action untracks a URI still tracked here and gives back its foreground hold, which settles
     * downloads for other files that FileDownloaderReceiver left tracked because the current map
     * did not contain them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isQueued(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        removePendingDownload(uri);
                        releaseForeground();
                    }
                }
            }

            if ("com.rennonor.alanwalker.offlineterlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        removePendingDownload(uri);
                        releaseForeground();
                    }
                }
            }
        }

    }
    // endregion

}
