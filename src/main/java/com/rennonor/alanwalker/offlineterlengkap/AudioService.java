/*
 * Plays a Playlist track by track through one MediaPlayer at a time, driven by action intents and
 * by calls from a bound screen. The service and the screen share one Playlist object, so its
 * current index and player state are seen by both. A PLAY for a playlist it does not hold waits
 * until a playlist manager delivers that playlist through onPlaylistLoaded, which posts to the
 * main thread. Each track goes Preparing, then Playing in onPrepared; completion advances the
 * list, and failures skip ahead until every track has failed. Changes go out as local broadcasts,
 * and the foreground notification follows the state.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist a player screen hands over, through MediaPlayer. It is driven
 * by the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents, keeps the playlist's current index and
 * player state, reports through local broadcasts and runs in the foreground with a notification
 * while a track is preparing or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState mirrors the state into the held playlist's playerState.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.rennonor.alanwalker.offlineterlengkap.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, set in onCreate and cleared in onDestroy; read on the main thread. */
    private static AudioService instance;

    /**
     * Consecutive tracks that failed to play. The screens reset it on every hand-over; a good
     * start resets it too, and failures stop skipping ahead once the whole list has failed.
     */
    public int startIndex;

    /**
     * Bound to the main looper, so the position updates run on the same thread as onStartCommand
     * and the playlist deliveries.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track loaded in the player and the playlist it was started from. */
    private AudioItem currentItem;
    private Playlist currentItemPlaylist;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Taken from the latest intent that carried it and echoed in every state broadcast.
     */
    private int playerType;
    /**
     * When true, a playlist adopted while the service holds none starts playing at its current
     * track.
     */
    private boolean resumeOnLoad;

    /** A PLAY for a playlist the service does not hold waits here until that playlist is loaded. */
    private String pendingPlaylistId;
    /**
     * Track index for the waiting PLAY; -1 means the playlist's current track, as in play.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reschedules itself every second only while Playing; setState removes it on every change, so
     * at most one chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O onward; low importance keeps the ongoing
        // notification from making a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            // A null intent or one without an action does nothing.
            return START_NOT_STICKY;
        }
        // Defaults to the previous value, so intents without the extra keep the last player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming a playlist other than the held one waits for it; a PLAY without an id,
            // or naming the held one, plays at once and drops any earlier wait.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
            else {
                pendingPlaylistId = null;
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous moves the shared index first, and playCurrent then restarts whatever
                // track is current, even one already playing.
                playlist.previous();
                playCurrent();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A false from next means there is no track to go to, which ends playback.
                if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent();
                }
                else {
                    stop();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the updater first matters: once releasePlayer nulls the player, a pending run
        // would read its position while the state still says Playing.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        // Clears the static reference only if it still points here, so a newer instance's onCreate
        // is not undone.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Called by a playlist manager on its worker thread when it has read a playlist file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist, true);
    }

    /** Called by a playlist manager on its worker thread with the playlist it has just expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist, false);
    }

    private static void deliver(final Playlist playlist, final boolean loaded) {
        // Playlist managers call from worker threads; posting moves the work to the main thread,
        // and instance is read when the task runs, so a delivery after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && playlist != null) {
                    instance.playlistArrived(playlist, loaded);
                }
            }
        });
    }

    /**
     * A loaded playlist that a waiting PLAY asked for is adopted and its track played. Otherwise a
     * playlist is adopted only when the service holds none, and then resumed if so requested.
     */
    private void playlistArrived(Playlist arrived, boolean loaded) {
        // Only a loaded playlist can satisfy a wait. Example: waiting for "A" while holding "B", a
        // loaded "A" is adopted and played at pendingTrackIndex, while an expanded "A" is ignored
        // because a playlist is already held.
        boolean wanted = loaded && pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id);
        if (!wanted && playlist != null) {
            return;
        }
        setPlaylist(arrived);
        if (wanted) {
            pendingPlaylistId = null;
            play(pendingTrackIndex);
        }
        else if (resumeOnLoad) {
            // -1 plays the playlist's own current index, or its first track.
            play(-1);
        }
    }

    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (loadIntent != null) {
            try {
                // The PendingIntent asks another component to load the playlist; the result
                // arrives later through onPlaylistLoaded.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // With the wait cleared, a later load of that playlist is adopted only if the
                // service holds none.
                pendingPlaylistId = null;
            }
        }
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the given object itself, so the screen and the service share one current index. */
    public void setPlaylist(Playlist p) {
        // The dropped playlist is marked Stopped so a screen still holding it does not show this
        // service's state.
        if (playlist != null && playlist != p) {
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = p;
        if (p != null) {
            // The adopted playlist takes over the service's current state; its index is left as it
            // was.
            p.playerState = state;
        }
    }

    public void setResumeOnLoad(boolean resume) {
        resumeOnLoad = resume;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrent() {
        return currentItem != null;
    }

    /** The current track's title (its location when untitled), or "" when there is no track. */
    public String getNowPlaying() {
        if (currentItem == null) {
            return "";
        }
        // TextUtils.isEmpty treats null and "" alike, so an untitled track shows its location.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.location : currentItem.title;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    /** The play position in ms, or -1 when no track is playing or paused. */
    public int getPosition() {
        return hasPosition() ? player.getCurrentPosition() : -1;
    }

    /** The track length in ms, or -1 when no track is playing or paused. */
    public int getDuration() {
        return hasPosition() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasPosition()) {
            player.seekTo(millis);
            // The seek completes asynchronously, so the player may still report the old position.
            sendPosition(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean hasPosition() {
        // Preparing and Stopped are excluded, so position and duration are only read from a player
        // that has finished preparing.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /**
     * Plays the track at index, or the current track for -1 (the first when there is none). The
     * track already loaded from this playlist is resumed when paused and left alone when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a fresh playlist with current index -1 plays index 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // The shared index moves even when the track turns out to be the one already loaded.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Comparing playlist and track, not just the index, keeps a PLAY for the running track
        // from restarting it; a Preparing track is also left to finish.
        if (state != PlayerState.Stopped && playlist.isSameAs(currentItemPlaylist)
                && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    private void playCurrent() {
        // Callers make sure playlist is non-null; a null current item stops playback.
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            startTrack(item);
        }
        else {
            stop();
        }
    }

    /** Loads item into a new MediaPlayer and prepares it asynchronously; onPrepared starts it. */
    private void startTrack(AudioItem item) {
        // Releasing the previous player first keeps a single MediaPlayer alive.
        releasePlayer();
        // Set before the data source, so a failure message from trackFailed names this track.
        currentItem = item;
        currentItemPlaylist = playlist;
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are packed inside the APK, so the start offset and length select the
                // file; try-with-resources closes the descriptor once the player has taken its
                // source.
                try (AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else {
                player.setDataSource(item.location);
            }
        } catch (IOException | RuntimeException e) {
            trackFailed();
            return;
        }
        // Screens see Preparing and the new title before prepareAsync, whose result arrives
        // through onPrepared or onError.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlaying();
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has since been replaced is ignored.
        if (mp != player) {
            return;
        }
        // A good start resets the failure count used by trackFailed.
        startIndex = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // No next track with reason COMPLETED stops the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * Reports the failed track and goes on to the next one, or stops once every track of the
     * list has failed in a row or there is no next track.
     */
    private void trackFailed() {
        // Built before advancing, so the message names the failed track.
        String message = "Unable to play " + getNowPlaying();
        startIndex++;
        // Example with three tracks that all fail: startIndex goes 1, then 2, then 3, and the
        // third failure stops because 3 is not below the size.
        if (playlist != null && startIndex < playlist.size() && playlist.next(Playlist.AdvanceReason.ERROR)) {
            sendError(message);
            playCurrent();
        }
        else {
            stop();
            sendError(message);
        }
    }

    private void pause() {
        // Only a playing track is paused; a pause during Preparing is ignored and the track still
        // starts in onPrepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the track makes getNowPlaying return "", which the broadcast below sends to the
        // screens.
        currentItem = null;
        setState(PlayerState.Stopped);
        sendNowPlaying();
        // stopSelf ends the started service; a bound screen keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the service and its playlist, broadcasts it, runs the position
     * updates while playing, and holds the foreground notification while preparing or playing.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);

        // Removing before posting keeps a single update chain when Playing is set twice.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            // Calling startForeground again while in the foreground replaces the notification,
            // which refreshes its text with the new title.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else {
            stopForeground(true);
        }
    }

    /** The now-playing notification; tapping it opens the screen that owns the playlist. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlaying())
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Without a class name the notification has no tap action.
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent().setClassName(this, playlist.className)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent updated to the
            // latest target; SINGLE_TOP with CLEAR_TOP brings back an existing screen instead of
            // stacking a new one.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlaying() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlaying());
        send(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside the app's own process.
        broadcastManager.sendBroadcast(intent);
    }
}
