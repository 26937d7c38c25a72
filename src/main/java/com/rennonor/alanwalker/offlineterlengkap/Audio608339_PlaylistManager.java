/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each request moves a PlaylistStatus through
 * setStatus, which keeps it both in a field and in private SharedPreferences, so the static
 * readStatus helpers can answer from any context without binding to the service. The static
 * currentPlaylist hands results between requests: a successful load or expand stores its playlist
 * there, and later expand and save requests read it back. Cancel intents are caught in
 * onStartCommand on the main thread, where they set flags that the worker checks after its
 * blocking calls.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio608339_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager";
    /**
     * The only preference key this class writes; its value is the enum constant's name, read back
     * with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys lack the Audio608339 segment that the action names carry, so senders and
     * receivers must use these constants rather than building keys from getActionPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class clears the flag, so once set it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelRequested;
    /**
     * Static so the playlist outlives the service instance, which can be destroyed between queued
     * requests.
     */
    private static Playlist currentPlaylist;

    public Audio608339_PlaylistManager() {
        super("Audio608339_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is read
     * whatever its timestamp; without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio608339_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (playlistStore != null) {

            try {
                long now = System.currentTimeMillis();
                // Only the header is read first, so the timestamp can be checked before the body
                // is read.
                playlistStore.readHeader(this, filename);
                // A failed header read returns null as ERROR_LOADING. A cancelled read is
                // reported as CANCELLED_LOADING by the caller.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    playlist = null;
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    // Example: maxAge 86400000 (one day) and a timestamp two days old give an age
                    // of 172800000, which exceeds maxAge, so the result is STALE; a timestamp in
                    // the future gives a negative age and is also STALE.
                    long playlistAge = now - playlistStore.timestamp;

                    // a stored playlist older than maxAge (when maxAge is set) is not used
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {

                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains(KEY_STATUS)) {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // constant name of PlaylistStatus.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename counts as a failure without creating a
        // store.
        boolean saveFailed = ((playlist == null) || (filename == null) ||
                "".equals(filename));

        if (!saveFailed) {

            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore != null) {

                try {
                    playlistStore.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveFailed = true;
                }

            }
        }

        // One branch serves both early rejection and a write IOException; the status is set before
        // broadcastError because that method copies the status field into the broadcast.
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable because setStatus is only
                // reached from onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field at send time, so callers must call setStatus before this
        // method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy for both loading and saving, since an expand request can end in a
     * save.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusySaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the store is left alone, so a write in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {

            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day are treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A load counts as cancelled if the cancel flag is set or the store or
                    // expander reports cancellation; a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read.
                    boolean isLoadCancelled = (cancelRequested ||
                            ((playlistStore != null) && (playlistStore.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    );

                    if (!isLoadCancelled) {

                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }

                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }

                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

                else {
                    // A null or empty filename skips loading and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or by
                // setCurrentPlaylist; if none is set, ERROR_EXPANDING is reported with no id.
                Playlist playlistToExpand = Audio608339_PlaylistManager.currentPlaylist;

                if (playlistToExpand != null) {

                    final String playlistId = playlistToExpand.id;

                    // Each resource id defaults to 0 when its extra is missing; getStringArray
                    // throws Resources.NotFoundException for an id that names no string array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For a null filename "".equals returns false, so the flag alone decides;
                    // savePlaylist then rejects the null name with ERROR_SAVING and an error
                    // broadcast.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // avoids the expansion work.
                    boolean isExpandCancelled = cancelRequested;

                    if (isExpandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    else {

                        if (playlistToExpand != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                                if (playlistExpander != null) {

                                    final String[] trackFilenames = resources
                                            .getStringArray(filesResId);

                                    final String[] titles = resources
                                            .getStringArray(titlesResId);

                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);

                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);

                                    // These fields are copied from the source playlist so the
                                    // built playlist keeps them alongside the new tracks.
                                    playlistExpander.details = playlistToExpand.details;
                                    playlistExpander.settings = playlistToExpand.settings;
                                    playlistExpander.metadata = playlistToExpand.metadata;
                                    playlistExpander.extras = playlistToExpand.extras;
                                    playlistExpander.className = playlistToExpand.className;

                                    expandedPlaylist = playlistExpander
                                            .expand(trackFilenames, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked again after expand returns, because a cancel from onStartCommand can
                    // arrive while expansion runs; in that case CANCELLED_EXPANDING is reported
                    // even if a playlist was built.
                    isExpandCancelled = ((playlistExpander != null) && (playlistExpander.isCancelled()));

                    if (isExpandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast, which also stores the
                        // result in currentPlaylist; the save uses expandedPlaylist directly.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; if no current playlist exists,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio608339_PlaylistManager.currentPlaylist,
                        filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver that calls getCurrentPlaylist gets the playlist
            // named by the id in this broadcast.
            Audio608339_PlaylistManager.currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio608339_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell why nothing was loaded, for example STALE versus
        // NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request.
        final String action = ((intent != null) ? intent.getAction() : null);

        if ((action != null) && ACTION_CANCEL.equals(action)) {
            cancelRequested = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels any expander still pending or running.
            stopSelf();
        }

        // The superclass still queues the cancel intent; onHandleIntent ignores it, since the
        // flags are already set.
        return super.onStartCommand(intent, flags, startId);
    }


}
