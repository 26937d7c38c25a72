/*
 * Runs a music player screen: a track list backed by a Playlist, a control strip with a seek bar,
 * play/pause, previous/next, shuffle and repeat, and a context menu for each track. The activity
 * binds to AudioService and drives it both by direct calls and by intents sent with startService.
 * A separate playlist manager service loads, expands and saves the playlist file and answers with
 * local broadcasts, which PlaylistManagerReceiver handles. AudioServiceReceiver turns player
 * state, position and now-playing broadcasts into UI updates, but only while the service holds a
 * playlist that isSameAs this activity's. The shuffle and repeat choice is kept in a private
 * preference file and pushed into both the activity's playlist and the service's copy. Context
 * menu entries set a track as a ringtone, notification or alarm sound after the needed
 * permissions, manage cached downloads, and open a track info dialog that background metadata
 * tasks fill in.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennonor.alanwalker.offlineterlengkap.Playlist.RepeatMode;
import com.rennonor.alanwalker.offlineterlengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio608339 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable is the only shown method that
     * uses it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    // Activity constants
    private final static String EVENT_KEY = "Audio";

    // Layout
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updateSeekBar
     * and AudioServiceReceiver compare it with the no_track string to decide whether the title may
     * be replaced or blanked. It is saved and restored with the instance state.
     */
    private String statusText;

    // Broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so it exists only
     * while the activity is started; the same holds for the other two receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the private preference file that holds REPEAT_MODE and PLAYLIST_MODE. The list
     * scroll position goes to a different file, the one returned by getPreferences.
     */
    private static final String PREFS_NAME = "com.rennonor.alanwalker.offlineterlengkap.AudioActivity";

    // Options menu fields
    int appIconResId = -1;

    // Pending permission request and the track position it applies to
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this field parks a ringtone, notification or alarm request
     * while a permission dialog or the system settings screen is open. A value of -1 in both means
     * nothing is pending, and every exit path, whether granted, denied or cancelled, resets both
     * to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Recorded from the default display in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index of a track to start once both the playlist and the service are ready, or -1 for none.
     * It comes from the launching intent's AutoPlayTrack extra or from saved state, and
     * onServiceConnected or refreshAdapter, whichever gets there first, consumes it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    // Player UI
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Both colors start at a fixed default; applyToolbarTheme replaces them. primaryColor marks
     * active controls and the "on" states of the shuffle and repeat indicators, and accentColor
     * marks their "off" states.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Created in onCreate. saveListPosition and restoreListPosition use it to persist the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. It can be a different object from the one the service plays;
     * isCurrentPlaylistPlaying compares them with isSameAs, and several paths replace this field
     * with the service's instance when they match.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PodcastMode podcastMode = PodcastMode.STREAM;

    /**
     * Scroll offset of the track info dialog, saved on rotation and replayed by
     * refreshTrackInfoFields. showTrackInfo, showFileInfo and prepareTrackInfoDialog reset it to 0
     * so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text of the track info dialog (id 2). setStreamTrackInfo or
     * showFileInfo fills them, and they are saved and restored with the instance state so the
     * dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata the progress dialog (id 3) is fetching. Non-null while a fetch is
     * pending; saved as a Parcelable so onCreate knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running stream, asset or file metadata task. It is cancelled on destroy and when the
     * progress dialog is cancelled, and set to null as soon as a result arrives.
     */
    PendingTask metadataTask;
    /**
     * Location of the last stream whose lookup returned the empty result. isNewBadHtml compares
     * against it so a second request for the same stream skips the network task. It is volatile
     * because task callbacks and UI code both touch it.
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoader;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * outlive the binding. progressUpdater treats null as the signal to stop its loop.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection callback arrives. onStart checks
     * it so a second bind is not issued while the first is still pending, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceStarted = false;
    /**
     * Set when cacheConnection connects. Context menu actions call it directly when present and
     * otherwise fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;


    /**
     * Callback for the playback service binding requested in onStart and playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get the audio service (via the binder).
            audioService = (AudioService) ((LocalBinder) binder).service.get();

            // The flag must be set before updateSeekBar and playTrack below, since playTrack binds
            // again when it still reads false.
            serviceBound = true;
            // The seek bar can only show real position and duration once the service reference
            // exists, so it is refreshed right after connecting.
            updateSeekBar();


            // If the audio player is paused, make sure it is still blinking.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Reconciles playlists. If the service has none or an empty one it takes this
            // activity's playlist. If it already holds one isSameAs ours, the activity adopts the
            // service's instance so both sides share current index and player state, and the
            // adapter is pointed at it. A different non-empty playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                    }
                    else {
                        if (playlist.isSameAs(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.startIndex = 0;
                            audioService.setResumeOnLoad(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }

                    // An explicit track request wins over the generic autoplay flag, and both are
                    // cleared so a later reconnect does not start playback again. Unlike
                    // refreshAdapter, no player state check is made here.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // make sure shuffle/repeat state is properly indicated
            updateShuffleIndicator(currentShuffleMode());
            // Indicators are redrawn after the service is known, because currentRepeatMode and
            // currentShuffleMode can fall back to the service's modes.
            updateRepeatIndicator(currentRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callback for a binding to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get the audio cache service (via the binder).
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();

            // cacheBound mirrors the connection state; audioCacheService keeps its reference after
            // a disconnect.
            cacheBound = true;

            // Set the name of the main cache file and read the activity's cache into it.
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            // setCurrentFile must run first, since the merge reads the screen's own cache file
            // into whichever file is current.
            audioCacheService.mergeCache(MUSIC_CACHE_FILENAME);

        }


        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Dropping the loader on disconnect keeps it from referring to a service that is gone.
            pendingLoader = null;
        }
    };

    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    // Player UI fields
    private SeekBar seekBar;
    /**
     * The text views and buttons below are looked up lazily by their setters and cached; onStop
     * clears trackTitleView and seekBar so they are found again after restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * playTrack and onStop set this to null on purpose so the next setTrackTitle looks the view up
     * again, and updateSeekBar treats null as a reason to rewrite the title.
     */
    private TextView trackTitleView;
    
    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * A single Toast reused by showToast, so a new message replaces the old text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Title blink manager.
     */
    private TitleBlinker blinkTask = new TitleBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the elapsed-time label. blinkState starts false, so the first run
            // hides the label and sets the flag to true, the second shows it again, and so on
            // while TitleBlinker keeps calling.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Phase of the blink toggle; stopBlink forces the label visible regardless of this value.
     */
    private boolean blinkState = false;
    /**
     * Background pass over the playlist that reconciles cache records; onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask syncTask;
    /**
     * Handler used to post UI updates.
     */
    private final Handler handler = new Handler();

    /**
     * True when a refresh progress display was requested before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshMenu.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Set for expandable playlists and
     * saved in the instance state.
     */
    private boolean refreshActionNeeded;

    /**
     * The three sound flags gate both the context menu entries and the handlers in
     * onContextItemSelected.
     */
    private boolean alarmSoundEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean ringtoneEnabled = true;

    /**
     * True when the track resources describe a playlist the manager service can expand. It gates
     * saving in onStop, reloading in onRestart and the refresh item.
     */
    private boolean playlistExpandable;

    /**
     * Gates the Share context menu entry and its handler.
     */
    private boolean shareEnabled = true;

    /**
     * When true the share item is forced into the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean shareActionVisible = true;

    /**
     * The refresh item from the inflated menu, or null before the menu exists or when refresh is
     * not offered. showRefreshMenu and hideRefreshMenu null-check it for that reason.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;


    /**
     * Runnable that updates the SeekBar widget and audio clip position indicator every second.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Do nothing if the activity is getting destroyed.
            if (audioService == null) {
                // onDestroy nulls the service, so a tick still queued after destruction ends the
                // loop here.
                return;
            }

            // onStop nulls seekBar, which also stops the loop while the screen is not visible.
            if (seekBar != null) {
                // A position of -1 means the service has none to report; the label then shows
                // "0:00".
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }


                // The next tick is queued only while the service reports playing, so a pause or
                // stop ends the loop; updateSeekBar or a Playing broadcast starts it again.
                if (audioService.isPlaying()) {
                    // Repeat this again in one second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for a track and formats it through the listening_to string. With a title,
     * any non-empty artist, album and year go in parentheses, separated by commas: title "Intro"
     * and album "Live" give "Intro (Live)", and adding artist "Band" gives "Intro (Band, Live)".
     * The location is appended after a space when isUrlShown is true. Without a title only the
     * location is used, and a null item yields the format applied to "".
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Each part is kept only if non-null and non-empty, so an empty album never leaves
                // a stray comma.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }
                // The location is added only for items that allow their URL to be shown; without a
                // title the location branch below applies whatever isUrlShown says.
                if (item.isUrlShown()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.location;
                }
            }
            else {
                // With no title, the location becomes the whole description; a missing location
                // leaves it empty.
                String loc = item.location;
                if (loc != null && loc.length() > 0) {
                    description = item.location;
                }
            }
        }

        // Wrapping happens even when the description is empty, so callers get the formatted string
        // rather than "".
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     * Callers pass either one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Sends the LOAD action to the playlist manager service; the max age tells it how old a
        // saved file may be before it is treated as not loadable.
        Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.action.LOAD", null,
                this, Audio608339_PlaylistManager.class);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fills the track info fields from the stream metadata of the item.
    private void setStreamTrackInfo(AudioItem item, LoadResult trackInfo)
    {
        // The empty result is compared by identity with the shared LoadResult.empty() instance,
        // the same object onPrepareDialog passes when it skips a lookup.
        if (trackInfo != null && trackInfo != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // The stream name, when present, goes under the item title after a blank line;
            // otherwise the title stands alone.
            trackInfoTitle = (trackInfo.getStreamName().length() > 0) ? item.title + newLine + newLine + trackInfo.getStreamName() : item.title;
            // The stream status block has five lines: online or offline from the non-zero online
            // flag, current and unique listeners, peak listeners, max listeners, and bitrate, each
            // from its own format string.
            trackInfoShoutcast = ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Streams carry no tag fields here, so artist, album and year are blanked and the dialog
        // hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a bound service and a new playlist. Both callers assign the
        // new playlist to the playlist field first, so the two are the same object when this runs.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Static validation call made before any playlist comparison.
                Playlist.validate();
                // If the service already plays a playlist equal to this one, no index mapping is
                // needed; only the player state is copied.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist is left untouched: the method
                    // returns before handing anything over.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if the item there is the
                    // service's current track; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by its location URL.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: a reloaded playlist where the current track moved from row
                            // 2 to row 5. indexOf finds 5, which becomes the new current index so
                            // playback stays on the same track.
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(currentItem.location);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range is not applied, and the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied so the list rows show playing or paused correctly for
                // the new playlist object.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding the new playlist here, and startIndex is reset to
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * From API 23 on, writing system settings such as the ringtone needs a separate user grant;
     * earlier versions treat it as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns the lowercase event key plus "_event", which gives "audio_event".
     */
    private static String eventName()
    {
        return EVENT_KEY.toLowerCase() + "_event";
    }


    /**
     * Rebuilds the playlist from the bundled track resources in the manager service. The answer
     * arrives as PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING, both handled in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio608339_PlaylistManager.class);

        // The expander sets no tracks here; the intent below carries the resource ids of the
        // files, titles, descriptions and types for the service to read.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio608339/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();

        expander.className = getClass().getName();

        // The built playlist is handed over through a static slot on the manager before
        // startService, so the service finds it when the intent arrives.
        Audio608339_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608339_track_files);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608339_track_titles);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608339_track_descriptions);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608339_track_types);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the service to save the expanded playlist, which is why the PLAYLIST_EXPANDED
        // branch of the receiver does not call savePlaylist.
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress on the refresh item; hideRefreshMenu runs when the expansion ends or
        // fails.
        showRefreshMenu();
    }

    /**
     * Points the list at the current playlist and, when the service is connected, starts any
     * requested autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with the row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608339));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied after every adapter change, so a reload keeps the
        // list where the user left it.
        restoreListPosition();

        // Autoplay waits until both the playlist and the service exist; otherwise the request is
        // kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. In any other state the request is dropped, and the requested index is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // Same rule as the explicit index above, but starting from track 0.
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was requested, so the flag reset below is skipped.
                return;
            }
            // Reached only after a request was handled, whether or not playback actually started,
            // so the request does not fire again.
            autoPlayPending = false;
        }
    }

    /**
     * After the base class's delayed ad load, the ad is placed into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }


    /**
     * Private preference file named by PREFS_NAME, separate from the file used for the list
     * position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: stored preference, then the activity's playlist, then the service, then
     * OFF.
     */
    private RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        // savedRepeatMode returns OFF when nothing is stored, so this fallback chain runs only
        // when getPrefs returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as currentRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode()
    {
        ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    private RepeatMode savedRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Stored as the enum constant name; Enum.valueOf throws IllegalArgumentException if
            // the stored text matches no constant.
            String name = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private ShuffleMode savedShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Stored under PLAYLIST_MODE by setShuffleMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 if none was
     * stored.
     */
    private void restoreListPosition()
    {
        // getPreferences uses a file private to this activity, separate from PREFS_NAME.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int firstVisible = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the player state and current track when a playlist
     * exists; called from onPause and before a refresh expansion.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) means no row is completely visible, for example while the list is
            // empty; it is stored as 0 so restore lands at the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    ed.commit();
                }
            }
        }
    }


    /**
     * Starts playback of one track: marks it current in the activity's playlist, hands the
     * playlist to the service and sends the service's play action with the index. It needs
     * recyclerView from onCreate, and nothing is sent without an adapter item or a service.
     */
    private void playTrack(int currentIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }

        // The item is checked through the adapter, so an index the adapter cannot resolve stops
        // here after the playlist index has already been set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(currentIndex) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist, so playing a row also switches the service over
            // from any other playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);
            // Play goes through startService so the service is started, not only bound, and can
            // keep running after this activity unbinds.
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, currentIndex);

            startService(intent);

            // reset this since it may have changed
            trackTitleView = null;

            // If playback was requested before the binding finished, binding here makes
            // onServiceConnected run and refresh the UI; otherwise the seek bar is refreshed at
            // once.
            if (!serviceBound) {
                serviceStarted = true; // ensure service won't be killed
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Parks the request, then asks the user to allow writing system settings. On OK the system
     * settings screen for this package opens, and onActivityResult resumes the request through
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        // type is one of the REQUEST_CODE_* values, not a RingtoneManager type.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the settings page for this one app rather
                                // than the general list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.rennonor.alanwalker.offlineterlengkap"));
                                Audio608339.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_RINGTONE_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the parked request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * A device without a phone radio reports PHONE_TYPE_NONE and cannot use a ringtone; a missing
     * TelephonyManager is treated as able.
     */
    private boolean canSetRingtone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands one playlist item to SetRingtoneService to install as the given RingtoneManager sound
     * type. Each failed precondition shows its own toast: no mounted external storage, no
     * playlist, no item at the position, a live stream, or a ringtone on a device without a phone
     * radio.
     */
    private void setAsSound(final int position, final int type)
    {
        // External storage must be mounted; isExternalStorageMounted rejects read-only mounts.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Streams have no file to copy, so they cannot become a sound.
                    if (!item.type.isStream()) {
                        // Only ringtones need a phone radio; notification and alarm sounds are
                        // allowed on any device.
                        if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist's folder and the sound
                            // type; its result arrives as a RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the sound request at once when storage write permission is granted. Otherwise it asks
     * for the permission with the request code as the code, so onRequestPermissionsResult can tell
     * which sound type to set.
     */
    private void requestRingtonePermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code does
        // nothing here but still clears the parked request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_SOUND_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            // After an earlier denial a rationale dialog comes first; the first request goes
            // straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial, a rationale dialog comes first. OK asks again, using
                // the code parked in pendingRequestCode.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio608339.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The pending fields stay set until onRequestPermissionsResult uses and clears
                // them.
                ActivityCompat.requestPermissions(
                        this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }


    /**
     * One listener serves both buttons, so callers switch on the which value to tell OK from
     * Cancel; dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this))
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }


    /**
     * Expands the refresh item's action view while an expansion runs. If the menu does not exist
     * yet the request is remembered in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always drops any pending request.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is rejected.
        return Environment.MEDIA_MOUNTED.equals(state);
    }



    /**
     * Updates the SeekBar control with the elapsed time and duration.
     */
    private void updateSeekBar()
    {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service holds this activity's playlist; otherwise it
            // is disabled and everything is reset to the no-track state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrent()) {

                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten from the service only when no title view is cached,
                    // no status text exists, or the status is the no_track text, so an error
                    // message or stream text already shown is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlaying());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service reports no position; the bar and label fall back to 0
                    // and "0:00". Duration -1 is handled the same way below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }


                    // If the audio clip is playing, start updating the SeekBar widget every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // and broadcasts also fire this callback, and seeking on those would feed
                        // back into the player.
                        if (fromUser) {
                            // Seek to position indicated by the seek bar
                            if (audioService != null) {
                                // Dragging while another playlist plays moves only the label and
                                // leaves the player alone.
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // audioService is non-null in this branch, which the enclosing check guarantees.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // No player for this playlist: controls go to their idle state and the list is
                // redrawn so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Relies on recyclerView set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Draws the repeat indicator for a mode: OFF shows the plain icon in the accent color,
     * ONE_TRACK the repeat-one icon in the primary color, and ALL_TRACKS the plain icon in the
     * primary color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the activity's playlist, the
     * indicator and the REPEAT_MODE preference. It then shows the toast if one is given; menu
     * selections pass null so no toast appears.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            // Each target is updated only if present, so the preference is still saved while the
            // service is unbound.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Writes the activity's playlist to PLAYLIST_FILENAME through the manager service; the static
     * slot is filled before the intent is sent so the service reads this playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.action.SAVE", null,
                this, Audio608339_PlaylistManager.class);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Overwrites any playlist the manager held, including one stored by expandPlaylist.
        Audio608339_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Empty or null messages are ignored. The toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only recolors the button in the primary color and keeps its current drawable;
     * SEQUENTIAL and any other value restore the shuffle icon in the accent color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the PLAYLIST_MODE preference. Switching to SHUFFLE reorders the playlists; switching to
     * SEQUENTIAL only records the mode here.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The list is redrawn after shuffling because the row order changed.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        // The service's playlist is updated separately because it can be a different object from
        // the activity's.
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's copy is shuffled again only when it does not match the activity's
            // playlist, or when there is no activity playlist; a match skips the second shuffle.
            if (mode == ShuffleMode.SHUFFLE && ((playlist != null) ? !currentPlaylist.matches(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The label view is looked up on first use and then cached.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the title survives
     * until a view exists.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the blink cycle; TitleBlinker runs the toggle defined above.
     */
    private void startBlink()
    {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stopping needs the label view so it can be made visible again; a blink stopped mid-cycle
     * would otherwise leave the time hidden.
     */
    private void stopBlink()
    {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Derives the player colors from the toolbar swatch and paints the controls. White is a
     * sentinel meaning "take the color from the toolbar_theme style"; any other color becomes
     * primaryColor as given.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        int theme;

        if (swatchColor == Color.WHITE) {
            theme = ThemeAttrs.getThemeStyle(this, R.attr.toolbar_theme);
            // A zero theme means the attribute is not set, and primaryColor keeps its previous
            // value.
            if (theme != 0) {
                swatchColor = ThemeAttrs.getStyleColor(ThemeAttrs.getStyle(this, theme));
                primaryColor = swatchColor;
            }

        }
        else {
            primaryColor = swatchColor;
        }

        // The accent defaults to the primary color and is replaced by the theme's tint color when
        // a toolbar theme exists.
        accentColor = primaryColor;

        theme = ThemeAttrs.getThemeStyle(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeAttrs.getTintColor(ThemeAttrs.getStyle(this, theme), primaryColor);
        }

        // Play, pause, previous, next, title and time labels take the primary color; the shuffle
        // and repeat indicators take the accent color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts.
     */
    private String soundTypeLabel(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three sound types are valid; setAsSound, the only shown caller, is
                // invoked with these types.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Shows pause while this playlist is playing and play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: playing=true but the service is on another playlist gives false, so the play
        // button shows, matching the seek bar being disabled.
        boolean playingCurrentList = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the toolbar and overflow items. Items not marked handled here are passed to the base
     * class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {

            // Share text prefers what the service reports as now playing, then the activity's
            // current track, then the app name, in that order.
            case R.id.share:
                String shareString = "";
                // The service's text is skipped when it is the no_track placeholder; the current
                // item's location is still appended if its URL may be shown.
                if (audioService != null && audioService.hasCurrent()) {
                    String nowPlaying = audioService.getNowPlaying();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShown()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a playing service, the activity's current track is described as long
                    // as the playlist has a current index.
                    shareString = describeTrack(playlist.getCurrentItem());
                }

                // Last fallback so the share sheet never receives empty text.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareString);

                startActivity(intent);
                handled = true;
                break;

            // The two shuffle cases leave handled false, so the base class also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices are applied only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Sends the stop action only with a service, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.stopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position first so it can be restored when the expanded playlist
            // arrives, then starts the expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Handled only by telling the user there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Items not handled above go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * True whenever the service's playlist isSameAs this activity's, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on each start so a change made elsewhere takes effect when the screen returns.
        podcastMode = PodcastPreferences.getPodcastMode(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceStarted) {
            // Marked started before binding so a second onStart or a playTrack call does not bind
            // again while the connection is pending.
            serviceStarted = true;
            // Binding with BIND_AUTO_CREATE creates the service if it is not running; player type
            // 0 is sent as an extra with the START action.
            Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers.
        if (audioServiceReceiver == null) {
            // The player broadcasts that AudioServiceReceiver handles. They are registered with
            // LocalBroadcastManager, so only broadcasts from inside this process arrive.
            IntentFilter filter = new IntentFilter("com.rennonor.alanwalker.offlineterlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ring-tone service results: success and error.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results for load, not-loaded, save, expand and error; every one needs the
        // receiver registered before a load or expand started in onCreate can answer.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever the service was doing while the screen was
        // stopped.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // If necessary, save the playlist.
        if (playlistExpandable && !Audio608339_PlaylistManager.isBusySaving(this)) {
            // Skipped while the manager is already saving, so two saves do not overlap.
            savePlaylist();
        }

        // A running cache sync is cancelled; onPostExecute checks isCancelled and will not redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service, also while the connection is still pending.
        if (serviceBound || serviceStarted) {
            // Unbinding also covers a bind still in progress, since serviceStarted is set before
            // the connection arrives.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }


        // Unregister broadcast receivers.
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, which lets onStart create and register a
            // fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up fields that should not be retained while stopped.
        trackTitleView = null;
        // Cleared so the next updateSeekBar looks the views up again.
        seekBar = null;
        // Ends any refresh progress display; a new request after restart starts from a clean
        // state.
        hideRefreshMenu();
    }

    /**
     * Handles events triggered when the user clicks on an item in the list of audio tracks.
     *
     * @param position track list position clicked by the user.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Record when the user selects a track to play.
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles events triggered when the user clicks to open the context menu on an item
     * in the list of audio tracks.
     *
     * @param menu the menu to which menu entries should be added.
     * @param position track list position that the user clicked when opening the context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid row. Each entry stores the row position as its item
        // id and the action as its group id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one the header uses
                // the generic title.
                menu.add(Audio608339.ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio; notification, alarm and share depend
            // only on their flags.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(Audio608339.ITEM_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(Audio608339.ITEM_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(Audio608339.ITEM_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Audio608339.ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles events triggered when the user selects an entry of the context menu on an item
     * in the list of audio tracks.
     *
     * @param item the menu item that the user selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set by onCreateContextMenu, and the group id selects
        // the action.
        int position = item.getItemId();
        // -1 marks an item not created by this screen's menu, so it goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // Download is offered only for remote, non-stream tracks. It uses the bound cache
            // service directly, or starts AudioCacheService with a DOWNLOAD intent when not bound.
            case ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(FROM_URI_EXTRA, audioItem.location);
                            // Autoplay is off, so the file is only cached.
                            downloadIntent.putExtra(AUTOPLAY_EXTRA, false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.startDownload(audioItem.location);
                        }
                    }
                }
                break;

            // Downloads a remote track and plays it when the download finishes, even if this
            // activity is gone by then.
            case ITEM_PLAY_AFTER_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // Two codes are taken from RequestCodes, one for the play intent and one
                        // for the playlist load intent, so the two PendingIntents stay distinct
                        // and neither replaces the other.
                        int requestCode = RequestCodes.nextCode();

                        Playlist currentPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        // The play intent carries everything the service needs to rebuild context
                        // on its own: the track index, player type, playlist id, manager action
                        // prefix, title, and a pending intent that reloads the playlist file.
                        Intent audioIntent = new Intent("com.rennonor.alanwalker.offlineterlengkap.audio.action.PLAY", null,
                                this, AudioService.class);
                        audioIntent.putExtra(TRACK_INDEX_EXTRA, position);
                        audioIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
                        }
                        // The prefix lets the service address this screen's playlist manager.
                        audioIntent.putExtra(PLAYLIST_MANAGER_PREFIX_EXTRA, Audio608339_PlaylistManager.getActionPrefix());

                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            audioIntent.putExtra(TITLE_EXTRA, audioTitle);
                        }
                        // Wrapped as a PendingIntent so the service can trigger the playlist load
                        // later.
                        Intent loadIntent = Audio608339_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, RequestCodes.nextCode(),
                                loadIntent, 0);
                        audioIntent.putExtra(PLAYLIST_LOAD_INTENT_EXTRA, pendingPlaylistLoadIntent);  // intent to load the playlist
                        // The cache service fires this once the download completes.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                        if (pendingIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise an intent starts the service with the autoplay intent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.location, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent(ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(FROM_URI_EXTRA, audioItem.location);
                                cacheServiceIntent.putExtra(AUTOPLAY_EXTRA, true);
                                cacheServiceIntent.putExtra(AUTOPLAY_INTENT_EXTRA, pendingIntent);

                                startService(cacheServiceIntent);
                            }

                            // Record when the user selects a track to play after download.
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case ITEM_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.location);
                    }
                }
                break;

            // Deleting falls back to a DELETE intent when the cache service is not bound.
            case ITEM_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(FROM_URI_EXTRA, audioItem.location);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.location);
                        }
                    }
                }
                break;

            // Play and queue both start the track at once through playTrack.
            case ITEM_PLAY:
            case ITEM_QUEUE:

                playTrack(position);

                // Record when the user selects a track to play/queue.
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Resets a track's saved playback value to 0. If it belongs to the playing playlist
            // and is allowed, the player also seeks to the start.
            case ITEM_RESET:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());

                    // The cache value is reset in both branches; the seek happens only for the
                    // playing playlist.
                    if (sameAsCurrent && playlist.isItemAllowed(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getLocation(position), 0);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        // Without a playing match only the cache value can be reset, and only if
                        // the cache service is bound.
                        audioCacheService.setItemValue(playlist.getLocation(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Pause and stop are sent only when the service plays this playlist and the row is
            // allowed. The intent carries no track index, so it acts on the service's current
            // track.
            case ITEM_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    boolean allowed = (sameAsCurrent) ? playlist.isItemAllowed(position) : false;
                    if (sameAsCurrent && allowed) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        intent = new Intent(audioService.pauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ITEM_STOP:
                if (audioService != null && playlist != null) {
                    boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    boolean allowed = (sameAsCurrent) ? playlist.isItemAllowed(position) : false;
                    if (sameAsCurrent && allowed) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        intent = new Intent(audioService.stopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Opens the progress dialog (id 3); onPrepareDialog starts the metadata lookup for
            // pendingItem.
            case ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Write-settings access is checked first; without it the user is sent to the settings
            // screen, and the storage permission step follows from onActivityResult.
            case ITEM_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    } else  {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case ITEM_SET_AS_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
                    } else  {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                }
                break;

            case ITEM_SET_AS_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
                    } else  {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
                    }
                }
                break;

            // Shares the chosen row's description, falling back to the app name, through the
            // system share sheet; missing items or playlists show a toast instead.
            case ITEM_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareString = describeTrack(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // intent stays null on the error paths, so nothing is launched there.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Groups not listed here go to the base class; handled ones return true below.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Handles clicks on the player's control buttons.
     *
     * @param v the clicked view.
     */
    @Override
    public void onClick(View v)
    {
        // Dispatches clicks from the control strip by view id.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the playlist and plays its current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null,
                        this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                startService(intent);

                // Record when the user taps the player's play button.
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next drive the service only when it plays this playlist. Otherwise they
            // just move the activity's own current index and redraw the list, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.prevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.nextAction(), null,
                        this, audioService.getClass());
                startService(intent);

            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode currentShuffleMode
            // resolves.
            if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each.
            RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Activity initialization.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is expected to set the content view (see setContentView) so the lookups
        // below find the views.
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio608339_activity_title);

        // Inflate the controls for the music player.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control strip is a ViewStub in the main layout; it is inflated here, and hidden if
        // inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Control handlers

        if (playButton == null) {
            // Every control routes its clicks to onClick on this activity.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, which lets RecyclerView skip some layout
        // passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; share text uses it to get the app name.
        if (appIconResId == -1) {
            appIconResId = AppInfo.getIconResId(this);
        }

        // True when a metadata fetch or track info dialog was active before recreation; it selects
        // the max age passed to loadPlaylist below.
        boolean gettingMetadata;
        if (savedInstanceState != null) {
            gettingMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingMetadata;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was still running, which counts the same
            // as showing the dialog.
            if (pendingItem != null) {
                gettingMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text so it does not flash the default before the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingMetadata = false;
        }

        // Check for intent extras that request a track to be played.
        Intent intent = getIntent();
        // A fresh launch reads the index from the intent extra; a recreated screen keeps only a
        // request that has not played yet.
        if (intent != null) {
            // -1 when the extra is missing. A recreated screen keeps only a request that has not
            // played yet, so a playing track is not restarted.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1)
                    : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set false here; a shown path that sets it true is not part of this method.
        autoPlayPending = false;

        // If the manager is still loading from an earlier instance, no new load is sent; the
        // registered receiver will get its answer.
        if (!Audio608339_PlaylistManager.isBusyLoading(this)) {
            // Expandable playlists come from the manager service and its saved file. Other
            // playlists are built in memory from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio608339_track_types, R.array.Audio608339_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A normal start reloads a saved playlist that is at most a day old.
                // While track info is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingMetadata ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable playlists skip the manager entirely and are built synchronously
                // with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio608339/playlist_1";
                expander = expander.setTracks(this, R.array.Audio608339_track_files, R.array.Audio608339_track_titles, R.array.Audio608339_track_descriptions, R.array.Audio608339_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                // The playlist is ready at once, so the adapter is filled without waiting for a
                // broadcast.
                refreshAdapter();
            }
        }
        else {
            // waiting for loading to complete
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values restored
                // above are kept.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio608339_track_types, R.array.Audio608339_track_files);
            }
            // If an expansion is already running, its progress is shown again.
            if (Audio608339_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the current rotation of the device
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White is the sentinel that makes applyToolbarTheme take its colors from the toolbar
        // theme; onToolbarSwatchReady applies the real swatch later.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Called by the base class to supply the layout that holds the list and the music_controls
     * stub.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, passing "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A non-white background tints the control strip to match the toolbar. The text color then
     * drives applyToolbarTheme, where white again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and player state are saved whenever the screen leaves the
        // foreground.
        saveListPosition();

        // Pairs with onRetainCustomNonConfigurationInstance, which sets it true during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * An EXPANDED status triggers another expansion. A SAVED status triggers a reload with a one-day
     * limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            // The manager's last recorded status decides what a returning screen reloads.
            PlaylistStatus status = Audio608339_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Builds the options menu from audio_list_options_menu and adjusts the share and refresh
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an always-visible action with its icon, or removed when the
        // share action is hidden.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible; its reference is stored for
        // showRefreshMenu and hideRefreshMenu.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (progressPending) {
                showRefreshMenu();
            }
        }
        else {
            // With no refresh action the stored reference is dropped as well, so later show and
            // hide calls only toggle progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries always
     * follow the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; anything else checks "on".
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = currentRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the metadata task keeps its callback from posting dialog work to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Nulling the service ends the progress updater loop at its next tick.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The request code is the REQUEST_CODE_* value requestRingtonePermission used, and
     * pendingTrackIndex still holds the chosen row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION: {
                // An empty result array means the request was interrupted, and it is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves everything onCreate reads back: track info state, autoplay request, title text,
     * refresh flags and the expandable flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a metadata fetch is pending; its presence tells onCreate a fetch was in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Saved so a request that has not played yet survives recreation; a consumed one is -1.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Continues a sound request after the user returns from the write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_RINGTONE_PERMISSION) {
            // The grant is re-checked directly rather than read from resultCode; with it the
            // parked request proceeds to the storage permission step.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else  {
                // Still no access: the parked request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The two analytics methods return the activity type and the screen title.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio608339_activity_title);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog used while metadata loads.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so refreshTrackInfoFields, prepareTrackInfoDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, which stops
                                // refreshTrackInfoFields and keeps the dialog from being treated
                                // as open after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            break;

            // Indeterminate progress shown while a metadata task runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and drops the pending item; removing the
                // dialog makes the next showDialog build a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Empties every track info field and resets the saved scroll position.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Pushes the track info fields into the views of dialog 2 while it is showing. Each section is
     * shown only when its text is non-empty. The title falls back to track_has_no_title.
     */
    void refreshTrackInfoFields()
    {
        // Fields are pushed only while dialog 2 is marked as showing and its view exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title; the other sections are
                    // hidden instead when empty.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Without a description view the method returns before restoring the
                        // scroll offset.
                        return;
                    }
                    // The scroll offset is restored only when a description exists, since only
                    // then can the content need scrolling.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting delays the scroll until after layout; scrolling now would act on
                        // content not yet measured.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Resets the scroll position of dialog 2, so the next fill opens at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Dialog 2 gets its fields filled; dialog 3 starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            refreshTrackInfoFields();
        }
        else if (id == 3) {
            // A local copy is captured because the callbacks below run later, after pendingItem
            // may have changed.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Streams are queried with StreamInfoTask, while local and remote files read their
                // tags through asset or file tasks.
                if (item.type.isStream()) {
                    // A stream whose location equals lastBadHtml skips the network task and shows
                    // the empty result at once; a null location also takes that path.
                    if (isNewBadHtml(item.location)) {
                        pendingItem = item;

                        PostExecuteListener listener = new PostExecuteListener()
                        {
                            @Override
                            public void onPostExecute(final LoadResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };

                        // The task is stored so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(item.location);
                    }
                    else {
                        // Shows the dialog with only the item's own title and description.
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    // File and asset tasks report through the same listener, which clears the
                    // fetch state and posts the dialog switch to the UI thread.
                    pendingItem = item;

                    FileInfoTask.PostExecuteListener listener = new FileInfoTask.PostExecuteListener()
                    {
                        @Override
                        public void onPostExecute(final TrackInfo result)
                        {
                            // Dismiss the progress dialog that we put up while getting the file metadata.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Removing dialog 3 and showing dialog 2 happen together in one
                                // posted runnable, so the progress dialog is gone before the info
                                // appears.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showFileInfo(item, result);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through AssetManager; other items are read by path or URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String fileName = item.location;
                            // The playlist's folder, when non-empty, is prefixed to the asset
                            // name: folder "music" and file "a.mp3" give "music/a.mp3".
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset, and also for a
                            // compressed one, which it cannot map.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            // On failure the info dialog still opens, with empty tag fields.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showFileInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files go to FileInfoTask with the item's location.
                        FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(item.location);
                    }
                }
            }
            else {
                // No item to look up, so the progress dialog is removed; the removal is posted so
                // it runs after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    // Launch or update the track info dialog box.
    void showTrackInfo(final AudioItem item, final LoadResult trackInfo)
    {
        // Dismiss the progress dialog that we put up while getting the stream metadata.
        metadataTask = null;
        // Cleared right away so a cancel arriving before the posted runnable runs finds no task.
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted because this can be called from a task callback; the
            // handler was created with the activity and runs on its thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Fills the info fields and resets the scroll offset before showing dialog 2,
                    // whose onPrepareDialog reads them.
                    setStreamTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result for a new location records it, so the next request for the
                    // same stream skips the network lookup.
                    if (trackInfo == LoadResult.empty() && isNewBadHtml(item.location)) {
                        lastBadHtml = item.location;
                    }
                }
            });
        }
    }

    // Shows the track info dialog with the file metadata read for the item.
    private void showFileInfo(AudioItem item, TrackInfo fileInfo)
    {
        // A null fileInfo, as after an asset open failure, leaves artist, album and year empty and
        // the dialog hides those sections.
        trackInfoTitle = item.title;
        trackInfoArtist = (fileInfo != null) ? fileInfo.artist : "";
        trackInfoAlbum = (fileInfo != null) ? fileInfo.album : "";
        trackInfoYear = (fileInfo != null) ? fileInfo.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        // The flag must be set before showDialog, because refreshTrackInfoFields does nothing
        // while it is false.
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * True for a non-null location different from the last one that gave an empty stream result;
     * null counts as not new.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Handles results from the playlist manager service for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
                String action = intent.getAction();
                // A loaded playlist replaces the activity's playlist but keeps the user's current
                // shuffle and repeat modes.
                if ("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                        // Worked out before the playlist field is replaced. It is true when the
                        // service has no playlist or holds one isSameAs the old playlist, and
                        // false when there is no service, which keeps the setPlaylist call below
                        // safe.
                        boolean sameAsCurrent = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
                        RepeatMode currentRepeatMode = currentRepeatMode();
                        ShuffleMode currentShuffleMode = currentShuffleMode();

                        // The manager hands the result over through its static slot rather than in
                        // the intent.
                        Playlist loadedPlaylist = Audio608339_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                                playlist = loadedPlaylist;
                                playlist.repeatMode = currentRepeatMode;
                                playlist.shuffleMode = currentShuffleMode;
                                // Syncing first carries the service's current track index and
                                // player state into the new object before the list is drawn.
                                syncServicePlaylist(playlist);
                                refreshAdapter();
                                updateShuffleIndicator(currentShuffleMode());
                                updateRepeatIndicator(currentRepeatMode());
                                // Saved right away so the file holds the modes just applied.
                                savePlaylist();

                                // A service that was on the old version of this playlist, or on
                                // none, is switched to the new object.
                                if (sameAsCurrent) {
                                        audioService.setPlaylist(playlist);
                                        audioService.startIndex = 0;
                                }
                                updateSeekBar();

                                // If the audio player is paused, make sure it is still blinking.
                                if (audioService != null && isCurrentPlaylistPlaying()
                                        && audioService.getState() == AudioService.PlayerState.Paused) {
                                        startBlink();
                                }
                        }
                }
                else if ("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                        // No usable saved file: the playlist is rebuilt from the bundled
                        // resources.
                        expandPlaylist();
                }
                else if ("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same replacement as PLAYLIST_LOADED, without savePlaylist, since the
                        // expand request already asked the service to save.
                        boolean sameAsCurrent = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
                        RepeatMode currentRepeatMode = currentRepeatMode();
                        ShuffleMode currentShuffleMode = currentShuffleMode();

                        Playlist loadedPlaylist = Audio608339_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                                playlist = loadedPlaylist;

                                playlist.repeatMode = currentRepeatMode;
                                playlist.shuffleMode = currentShuffleMode;
                                syncServicePlaylist(playlist);
                                refreshAdapter();
                                updateShuffleIndicator(currentShuffleMode());
                                updateRepeatIndicator(currentRepeatMode());

                                if (sameAsCurrent) {
                                        audioService.setPlaylist(playlist);
                                        audioService.startIndex = 0;
                                }
                        }
                        // Ends the refresh progress even when the manager returned no playlist.
                        hideRefreshMenu();
                }
                else if ("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                }
                else if ("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The status travels as an enum constant name; valueOf throws
                        // IllegalArgumentException on a name that matches no constant.
                        String statusName = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                                // Only a failed expansion needs a reaction here: the refresh
                                // progress is stopped.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                switch (status) {
                                        case ERROR_EXPANDING:
                                                hideRefreshMenu();
                                                break;
                                        default:
                                                break;
                                }
                        }
                }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
                String action = intent.getAction();
                if (!"com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                        "com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.ERROR".equals(action);
                }
        }
    }

    /**
     * Turns player broadcasts into UI updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
                String action = intent.getAction();

                // Broadcasts about another playlist are ignored, so this screen's controls do not
                // reflect someone else's playback.
                if (!isCurrentPlaylistPlaying()) {
                        return;
                }

                // The new state arrives as a PlayerState constant name in the STATE extra.
                if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.STATE_CHANGED".equals(action)) {
                        String stateName = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.STATE");
                        intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                        switch (state) {
                                // Stopped resets the bar, label and buttons and blanks a real
                                // title while keeping the no_track text.
                                case Stopped:
                                        if (seekBar == null) {
                                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                                        }
                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        }
                                        setCurrentTime("0:00");
                                        updatePlayPauseButtons(false);
                                        stopBlink();
                                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                                setTrackTitle("");
                                        }
                                        break;

                                // Preparing shows the now-playing text and the pause button before
                                // audio starts, with the position at zero.
                                case Preparing:

                                        if (audioService != null) {
                                                setTrackTitle(audioService.getNowPlaying());
                                        }

                                        updatePlayPauseButtons(true);
                                        stopBlink();

                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        }
                                        setCurrentTime("0:00");
                                        break;

                                // Playing runs a full updateSeekBar, which sets duration and
                                // starts the one-second updater.
                                case Playing:
                                        updateSeekBar();
                                        updatePlayPauseButtons(true);
                                        stopBlink();
                                        break;

                                // Paused keeps the position and makes the time label blink.
                                case Paused:
                                        updatePlayPauseButtons(false);
                                        // The audio clip is paused. Make the audio clip title blink.
                                        startBlink();
                                        break;

                                default:
                                        break;
                        }

                        // Update the view so we can see the player state
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                                adapter.notifyDataSetChanged();
                        }
                }
                else if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                        // Ignored until updateSeekBar has found the bar.
                        if (seekBar != null) {
                                // The position arrives in the SEEK_POSITION extra, 0 if absent.
                                int position = intent.getIntExtra("com.rennonor.alanwalker.offlineterlengkap.extra.SEEK_POSITION", 0);
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                        }
                }
                else if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty now-playing text becomes the no_track placeholder.
                        String nowPlaying = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.NOW_PLAYING_TEXT");
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.no_track);
                        }
                        else {
                                // While stopped, a real text is blanked instead of shown, unless
                                // the title already shows the no_track text.
                                if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                                nowPlaying = "";
                                        }
                                }
                        }
                        setTrackTitle(nowPlaying);
                }
                else if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.ERROR".equals(action)) {
                        // A null error message leaves the title unchanged.
                        String errorText = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.ERROR_MESSAGE");
                        if (errorText != null) {
                                setTrackTitle(errorText);
                        }
                }
        }
    }

    /**
     * Background pass that makes the cache records match reality for every playlist item. The
     * activity field must be set before execute, since doInBackground dereferences it. The Boolean
     * result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio608339 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... values)
        {
            // Set whenever a record is changed, so onPostExecute knows to redraw the list.
            boolean changed = false;
            // Both the playlist and a bound cache service are required; otherwise nothing is
            // checked.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Read once per pass, so the whole pass uses the same cache and download settings.
                boolean cacheUsable = NetworkChecker.isCacheEnabled();
                boolean allowCacheDownloads = NetworkChecker.isDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, play markers are reconciled too; the else branch below only
                    // checks the cached files.
                    boolean sameAsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist the empty item stands in for the
                    // current track.
                    AudioItem currentItem = (sameAsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.location;
                            boolean isSameTrack = item.sameTrackAs(currentItem);
                            // Only items the cache already knows are checked; the play marking
                            // further down applies to every item.
                            if (activity.audioCacheService.hasItem(url)) {

                                // Get current cache item details.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Unpin the item unless the cache is usable and the cached file exists.
                                if (cacheItem.pinned) {
                                    // A pinned item loses its pin if caching is off, it has no
                                    // file name, or its file is gone.
                                    if (!cacheUsable || activity.audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                        || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }

                                // A downloaded item is pinned if its file is still usable,
                                // otherwise it is set back to "not cached".
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // An unpinned download is pinned when its file is still
                                    // usable; otherwise it goes back to NONE. Either way the
                                    // record changes.
                                    if (!cacheUsable || activity.audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                        || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }

                                // Status as read at the start of this item's check.
                                CacheItem.CacheStatus status = cacheItem.status;


                                // Restart queued downloads if cache downloads are allowed.
                                if (allowCacheDownloads && status == CacheItem.CacheStatus.QUEUED) {

                                    // Restart the download.
                                    if (item.isRemote() && !item.type.isStream()) {
                                        // Queued downloads restart only for remote, non-stream
                                        // items.
                                        activity.audioCacheService.startDownload(item.location);
                                    }
                                }

                                // Otherwise, if the item is playing, unmark it if it is no longer
                                // playing.
                                else if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING marker is cleared to STOPPED unless
                                    // the item is the service's current track on this playlist.
                                    if (!sameAsCurrent || !isSameTrack) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this audio is currently playing or paused in the
                            // media player, then make sure its label in the file
                            // list is marked accordingly.
                            if (sameAsCurrent && isSameTrack) {
                                // The current track is marked STREAMING or PLAYING while it plays,
                                // or PAUSED while paused; a stopped current track is left as it
                                // is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;

                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and file checks run; play markers are left
                    // untouched.
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.location;
                            if (activity.audioCacheService.hasItem(url)) {

                                // Get current cache item details.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Unpin the item unless the cache is usable and the cached file exists.
                                if (cacheItem.pinned) {
                                    if (!cacheUsable || activity.audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                        || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }

                                // A downloaded item is pinned if its file is still usable,
                                // otherwise it is set back to "not cached".
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (!cacheUsable || activity.audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                        || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned to onPostExecute on the UI thread.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task or an unchanged pass does not redraw; the list view may also be
            // gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    // Context menu groups.
    private static final int ITEM_SET_AS_RINGTONE = 1;
    /**
     * Context menu group ids; onCreateContextMenu stores them as group ids and
     * onContextItemSelected switches on them.
     */
    private static final int ITEM_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int ITEM_SET_AS_ALARM_SOUND = 3;
    private static final int ITEM_SHARE = 4;
    private static final int ITEM_TRACK_INFO = 6;
    private static final int ITEM_PLAY_AFTER_DOWNLOAD = 11;
    private static final int ITEM_DOWNLOAD = 12;
    private static final int ITEM_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_PLAY = 14;
    private static final int ITEM_QUEUE = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_RESET = 18;
    private static final int ITEM_DELETE_FROM_CACHE = 19;

    // Permission request codes.
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    /**
     * Used both as permission request codes and as the values parked in pendingRequestCode.
     */
    private static final int REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_SOUND_PERMISSION = 3;

    // Activity request codes.
    private static final int REQUEST_CODE_WRITE_SETTINGS_RINGTONE_PERMISSION = 50;

    /**
     * Extras and actions understood by AudioService and AudioCacheService.
     */
    private static final String TRACK_INDEX_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.PLAYER_TYPE";
    private static final String TITLE_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.TITLE";
    private static final String PLAYLIST_ID_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Carries a PendingIntent that reloads the playlist file.
     */
    private static final String PLAYLIST_LOAD_INTENT_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.PLAYLIST_LOAD_INTENT";
    private static final String FROM_URI_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY_INTENT";

    /**
     * Actions sent to AudioCacheService when it is not bound.
     */
    private static final String ACTION_DOWNLOAD = "com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.DELETE";

    /**
     * File used by every load, save and expand request of this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio608339_playlist.json";

    // Name of the main audio cache file.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Set in onCreate; several methods call getAdapter on it without a null check and rely on
     * that.
     */
    protected RecyclerView recyclerView;

    /**
     * This screen's own cache file, merged into CACHE_FILENAME when the cache service connects.
     */
    private final static String MUSIC_CACHE_FILENAME = "Audio608339_cache.dat";

    /**
     * True while the track info dialog is on screen; saved so a recreated activity keeps the
     * dialog state.
     */
    boolean showingTrackInfo;

    /**
     * Content view of dialog 2, set in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * When true, track 0 plays once the playlist and the service are ready; cleared after use.
     */
    private boolean autoPlayPending;
}
