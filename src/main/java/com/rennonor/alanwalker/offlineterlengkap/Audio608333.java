/*
 * Runs an audio player screen: a RecyclerView lists the playlist, and control clicks become play,
 * pause, next and previous intents for a bound AudioService. The playlist is built from resource
 * arrays or, when those need expanding, obtained from Audio608333_PlaylistManager through LOAD,
 * EXPAND and SAVE intents whose results return as local broadcasts that replace the `playlist`
 * field. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes persist in shared preferences and are copied onto
 * both the screen's and the service's playlist. Context-menu actions set sounds after permission
 * steps, share text or fetch track info.
 */
package com.rennonor.alanwalker.offlineterlengkap;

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

import java.io.File;
import java.io.IOException;

//-------------------------------------------------------------------------------------------------
// AUDIO ACTIVITY
//

public class Audio608333 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    // Instance state
    int appIconResId = -1;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager. It selects the LOAD and EXPAND path in onCreate, lets onRestart reload or
     * re-expand, and makes onStop save the playlist file. It is saved as "PlaylistIsExpandable",
     * so a screen recreated while the manager is busy keeps the value instead of computing it
     * again.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 if the player is
     * stopped or paused on another playlist, and both paths reset it to false afterwards. onCreate
     * sets it false before building the playlist.
     */
    private boolean playOnRefresh;
    /**
     * Set true when the base class is asked to retain a non-configuration instance, and set back
     * to false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Sound type awaiting permission: 1 for ringtone, 2 for notification, 3 for alarm, or -1 for
     * none. The same number doubles as the permission request code, so onRequestPermissionsResult
     * and onActivityResult can resume the right action. Every refusal, cancel and completion path
     * resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row paired with pendingRequestCode, or -1 when nothing is pending. onActivityResult
     * resumes the storage step only when both fields differ from -1.
     */
    private int pendingTrackIndex = -1;
    
    // Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu state
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it through showRefreshMenu. It is saved as
     * "StartProgressWhenActionReady" so a recreated screen still shows the progress.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * and is saved as "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    
    // Track info state
    boolean showingTrackInfo;
    /**
     * Text for dialog 2, one field per section. applyTrackInfo or the track-info callback fills
     * them, refreshTrackInfoFields copies them into the views and hides any section whose text is
     * null or empty, and onSaveInstanceState stores all of them so a recreated screen shows the
     * same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored by a post after the description is set, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up while progress dialog 3 is visible. It is saved as
     * "GettingTrackInfo", and when restored onCreate passes a max age of 0 to loadPlaylist.
     * onPrepareDialog for dialog 3 reads it to start the lookup, and closes the dialog when it is
     * null.
     */
    AudioItem pendingItem;
    /**
     * Lookup task that is running, if any. It is cancelled with interruption when dialog 3 is
     * cancelled or the screen is destroyed, and cleared when a result arrives.
     */
    PendingTask pendingTask;
    /**
     * Location of the last stream whose lookup returned LoadResult.empty(); a stream with this
     * location skips the network lookup next time. volatile makes a write from one thread visible
     * to reads on another. It is saved under "LastBad7Html", so restoring must use that same key.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2; refreshTrackInfoFields and onSaveInstanceState find the section
     * views and the ScrollView inside it.
     */
    private View trackInfoView;

    // Shared audio
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. A disconnect does not
     * clear it, so callers test it for null and, where the playlist matters, also check
     * isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Set from cacheConnection. Most cache actions fall back to starting AudioCacheService with an
     * intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while registered with broadcastManager: onStart
     * creates and registers it once, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    // MetaData
    private AudioCacheApi metadataTask;
    
    // Parent navigation
    private static boolean enabled = true;
    /**
     * Static helper shared by every instance of this screen, used to answer isParentReachable.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    
    // Layout
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playback
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PodcastMode playerType = PodcastMode.STREAM;
    /**
     * Created on first use and reused, so a new showToast message replaces the text of the toast
     * already showing rather than queuing another one.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved as "StatusText" and restored in onCreate; refreshPlaybackUi and the receiver
     * compare it with the no-track string.
     */
    private String statusText;
    
    // Colors
    private int primaryColor = 0xdfffffff;
    /**
     * Background color for the music controls, taken from the tertiary swatch in
     * onToolbarSwatchReady when that swatch is not Color.WHITE.
     */
    private int toolbarColor;
    /**
     * 0xdfffffff is ARGB white with alpha 0xdf (223 of 255). Both colors are replaced in onCreate
     * through applyToolbarColors(Color.WHITE).
     */
    private int secondaryColor = 0xdfffffff;

    // State
    private boolean serviceBound = false;
    /**
     * serviceBound becomes true only once onServiceConnected has run, while serviceStarted is set
     * as soon as a bind is requested. onStart and playTrack test them to avoid a second
     * bindService while one is pending, and onStop unbinds when either is set, then clears both.
     */
    private boolean serviceStarted = false;
    /**
     * Feature switches for the context menu and the toolbar share item; each matching entry is
     * added, and each matching action runs, only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blinker tick applies to the current-time view; it flips on every
     * tick.
     */
    private boolean titleVisible = false;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it posts onto the main looper; lookup callbacks use it to touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set in onCreate. onStart and onStop register and unregister every receiver through it, so it
     * must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * Display rotation read once in onCreate; it stays -1 until then, or when no default display
     * is returned.
     */
    private int displayRotationValue = -1;

    //------------------------------------------------------------------------------
    // Shared
    //

    private void updateShuffleIndicator(Playlist.ShuffleMode smode)
    {
        // SEQUENTIAL resets the shuffle icon and tints it secondaryColor. SHUFFLE keeps whatever
        // drawable is set and tints it primaryColor. Any other mode resets the icon, tints it
        // secondaryColor and returns early. Nothing happens when the layout lacks the indicator.
        ImageButton sindicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (sindicator != null)
        {
            int color = secondaryColor;
            switch (smode)
            {
                case SEQUENTIAL:
                {
                    sindicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }
                default:
                {
                    sindicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    sindicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
                
            }
            
            sindicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode in order to the screen's playlist, the service's playlist, the indicator
     * and the "PLAYLIST_MODE" preference. Turning shuffle on reorders the screen's playlist and
     * redraws the list. The service's playlist is shuffled too unless it matches the screen's, so
     * a matching list is not reordered a second time here. commit writes synchronously. Menu items
     * pass a null message, so only the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                if ((recyclerView != null) && (recyclerView.getAdapter() != null))
                    recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        
        Playlist currentPlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reuse = (playlist == null) ? false : currentPlaylist.matches(playlist);
                if (!reuse)
                    currentPlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }
    
    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the repeat icon in primaryColor. Any other mode resets to the repeat icon in
     * secondaryColor and returns early. The SRC_IN filter set after the switch replaces any filter
     * set inside it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rmode)
    {
        ImageView rindicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (rindicator != null)
        {
            int color = secondaryColor;
            switch (rmode)
            {
                case OFF:
                {
                    rindicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK:
                {
                    rindicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    rindicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    rindicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default:
                {
                    rindicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    rindicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            
            rindicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the screen's playlist, then updates the
     * indicator and stores the enum name under "REPEAT_MODE", which loadRepeatMode reads back with
     * valueOf. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * Shows an OK and Cancel dialog in which both buttons share one listener, which must tell them
     * apart by the which argument. Dismissing it with back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    /**
     * Builds the share text for an item. With a title, album, artist and year are appended in
     * parentheses, each only when non-empty, and the location follows after a space when
     * isUrlShown is true; for example title "Song", no album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". With no title the location alone is used. The result is always
     * formatted through R.string.listening_to, even for a null item.
     */
    private String describeTrack(AudioItem item)
    {
        // Describe track
        String d = "";
        if (item != null)
        {
            String t = item.title;
            if ((t != null) && (t.length() > 0))
            {
                // Get parts
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                // Add album, artist and year
                if (hasAlbum || hasArtist || hasYear)
                {
                    t += " (";
                    if (hasAlbum)
                    {
                        t += album;
                        if (hasArtist)
                            t += ", " + artist;
                        if (hasYear)
                            t += ", " + year;
                    } else
                    if (hasArtist)
                    {
                        t += artist;
                        if (hasYear)
                            t += ", " + year;
                    } else
                    if (hasYear)
                        t += year;
                    // Example with album "Live" and nothing else: "Song" plus " (" plus "Live"
                    // plus ")" gives "Song (Live)".
                    t += ")";
                }
                
                // Add station source
                if (item.isUrlShown())
                {
                    if (t.length() > 0)
                        t += " ";
                    t += item.location;
                }                
                
                // Copy to output
                d = t;
            } else {
                String s = item.location;
                if ((s != null) && (s.length() > 0))
                    d = item.location;
            }
        }
        
        // Return track description
        return getString(R.string.listening_to, d);
    }

    /**
     * Second step of setting a sound, after write-settings access. type 1, 2 and 3 stand for
     * ringtone, notification and alarm, and are also used as the permission request code. If
     * storage permission is missing, it either explains first with a confirm dialog or asks
     * directly, then returns; the answer arrives in onRequestPermissionsResult. If permission is
     * already held, the sound is set at once and the pending fields cleared.
     */
    private void requestStoragePermissionAndSet(int type, int trackIndex)
    {
        // Set request type and track index
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        
        // Check permission
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Check ack
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Check result
                            switch (which)
                            {
                                // Yes
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Reads the pending code at click time; it still holds type
                                    // unless a refusal path or a newer request has changed it.
                                    ActivityCompat.requestPermissions(Audio608333.this, new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                }

                                // No
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Declining drops the request, so a later permission result or
                                    // settings return has nothing to resume.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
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
                return;
            }

            // OK, go ahead and ask
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.
                WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        
        // Permission granted, set now
        switch (type)
        {
            // 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
            // any other type sets nothing but still clears the pending fields below.
            case 1:
            {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            
            case 2:
            {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            
            case 3:
            {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        
        // Clear request type and track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Uses the same file name that savePlaylistToFile and expandPlaylist write, so the saved
        // playlist is the one that gets loaded.
        Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.action.LOAD",
            null, this, Audio608333_PlaylistManager.class);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILENAME",
            "Audio608333_playlist.json");
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for dialog 2. With no info, or LoadResult.empty(), only the title
     * is set and the stream section stays empty. Otherwise the stream title goes under the track
     * title after a blank line, and status, listener counts and bitrate are joined one per line.
     */
    private void applyTrackInfo(AudioItem item, LoadResult info)
    {
        // Get line separator
        String crlf = System.getProperty("line.separator");

        // Get shoutcast info
        if ((info == null) || (info == LoadResult.empty()))
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Example: title "Song" and stream name "Radio" give "Song", two line separators, then
            // "Radio"; an empty stream name leaves just "Song".
            trackInfoTitle = (info.getStreamName().length() > 0) ?
                item.title + crlf + crlf + info.getStreamName() : item.title;
            // Any non-zero online value counts as online.
            String status = getString((info.online != 0) ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            // Listener counts and bitrate are passed as format arguments to string resources;
            // current and unique listeners share one resource.
            String listeners = getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status + crlf + listeners + crlf +
                peak + crlf + max + crlf + bitrate;
        }

        // Apply other info
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending task and item at once, then posts the dialog work to mainHandler so it
     * runs on the main thread whichever thread calls it. The runnable closes progress dialog 3,
     * fills the fields, resets the scroll and shows dialog 2. When the result is the empty
     * LoadResult, compared by reference, the stream location is remembered as bad so the next
     * request skips the lookup.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                @SuppressWarnings("deprecation")
                public void run()
                {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must already be true here, because refreshTrackInfoFields,
                    // run from onPrepareDialog, does nothing while it is false.
                    showDialog(2);
                    if ((info == LoadResult.empty()) && isNewBadHtml(item.location))
                        lastBadHtml = item.location;
                }
            });
        }
    }

    /**
     * Ignores null or empty messages. The toast is made once with empty text and reused, so rapid
     * messages replace each other rather than stacking.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A swatch of Color.WHITE means none. The primary color then comes from the toolbar theme's
     * foreground, if the theme is set. The secondary color is a dimmed primary when a toolbar theme
     * exists. Transport controls use the primary color; shuffle and repeat use the secondary.
     */
    private void applyToolbarColors(int swatchSecondary)
    {
        // Apply swatch primary
        if (swatchSecondary == Color.WHITE)
        {
            // Initialize primary to match toolbar theme
            int theme = ThemeAttrs.getThemeStyle(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme, which leaves primaryColor at its current
            // value.
            if (theme != 0)
                primaryColor = ThemeAttrs.getStyleColor(ThemeAttrs.getStyle(this, theme));
        } else {
            // Apply swatch secondary to primary
            primaryColor = swatchSecondary;
        }
        // secondaryColor starts as a copy of primaryColor and is replaced by a tint only when the
        // toolbar theme exists.
        secondaryColor = primaryColor;
        
        // Apply secondary to match toolbar theme
        int theme = ThemeAttrs.getThemeStyle(this, R.attr.toolbar_theme);
        if (theme != 0)
            secondaryColor = ThemeAttrs.getTintColor(ThemeAttrs.getStyle(this, theme), primaryColor);
        
        // Apply to transport buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        
        // Apply to other controls
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat receive secondaryColor here, but their next updateShuffleIndicator or
        // updateRepeatIndicator call retints them according to the mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);        
    }

    /**
     * Checks run in a fixed order and each failure shows a long toast and stops: external storage
     * must be mounted, a playlist must exist, the index must be valid, the item must not be a live
     * stream, and a ringtone needs telephony. On success SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type; its outcome is sent back as a
     * broadcast for SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type)
    {
        // Response depends on external storage availability
        if (!isExternalStorageMounted())
        {
            // Toast informative message
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Get our playlist
        if (playlist != null)
        {
            // Get audio item
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
                // Check source
                if (item.type.isStream())
                {
                    // Toast message cannot set streaming source
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Check for phone
                if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == type))
                {
                    // Toast message cannot set ringtone on wifi device
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Start service to set
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                // Toast error
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // Toast error
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the view up once and caches it; later calls only set the text, and nothing happens if
     * the layout lacks the view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);        
    }
   
    /**
     * Marks the row current in the screen's playlist, then reads the item through the adapter;
     * with no adapter or no item nothing plays. The service gets the screen's playlist with
     * startIndex 0 and resume-on-load off, then a play intent carrying TRACK_INDEX. If not yet
     * bound, the same intent is used to bind and onServiceConnected refreshes the UI; otherwise
     * the UI refreshes now. Nothing happens while audioService is null.
     */
    private void playTrack(int index)
    {
        // Set playlist index
        Playlist p = playlist;
        if (p != null)
            p.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : adapter.getItem(index);

        // Play the selected audio
        if (item != null)
        {
            // Play the selected audio
            AudioService service = audioService;
            if (service != null)
            {
                // Set player playlist
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setResumeOnLoad(false);

                // Start audio service with selected track
                Intent intent = new Intent(service.playAction(),
                    null, this, service.getClass());
                intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TRACK_INDEX", index);
                startService(intent);
                
                // Clear title view
                titleView = null;
                
                // Bind to it
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update player and playing track UI
                    refreshPlaybackUi();
                }
            }
        }
    }
    
    /**
     * Same lazy lookup and caching as setTotalTimeText, for the current-time view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; any
     * other value throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Stores the text first so it survives a missing view and can be saved; the view is looked up
     * lazily and cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist in the background. A playlist built from
     * an expander carrying this screen's id, current shuffle and repeat modes and class name is
     * registered as the manager's current playlist, and the intent passes the four track array
     * resource ids plus the file to save to afterwards. Refresh progress shows until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        // Launch playlist manager to expand the playlist in the background
        Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio608333_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio608333/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio608333_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio608333_track_files);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio608333_track_titles);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio608333_track_descriptions);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio608333_track_types);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILENAME",
            "Audio608333_playlist.json");
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            
        // Show refresh progress
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. When the service is connected, a pending autoPlayTrack or playOnRefresh
     * starts playback only if the player is stopped, or paused on a different playlist, so a
     * paused current playlist is not restarted. autoPlayTrack is cleared even when it did not
     * play. With no service both requests stay pending for onServiceConnected.
     */
    private void refreshAdapter()
    {
        // Make sure recycler view exists
        if (recyclerView == null)
            return;

        // Initialize adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio608333));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        // Restore scroll position
        restoreListPosition();
        
        // Autoplay requested track
        if (playlist != null)
        {
            AudioService service = audioService;
            if (service != null)
            {
                // Play requested track
                if (autoPlayTrack >= 0)
                {
                    boolean isCurrent = playlist.isSameAs(service.getPlaylist());
                    // Example: a service paused on this same playlist gives isCurrent true, so the
                    // second test fails, nothing plays and the pause is kept.
                    if (service.isStopped() || (service.isPaused() && !isCurrent))
                        playTrack(autoPlayTrack);
                                            
                    // Clear playback track so we don't play it again
                    autoPlayTrack = -1;

                // Play track
                } else if (playOnRefresh)
                {
                    boolean isCurrent = playlist.isSameAs(service.getPlaylist());
                    if (service.isStopped() || (service.isPaused() && !isCurrent))
                        playTrack(0);
                } else
                    return;

                // Reached only after a request was considered; when neither was pending the method
                // has already returned.
                playOnRefresh = false;
            }
        }
    }

    /**
     * Private preferences file for the shuffle and repeat modes, separate from the per-activity
     * file that holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.rennonor.alanwalker.offlineterlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatMode defaults to OFF whenever a preferences
     * object exists, the playlist and service fallbacks are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else {
                AudioService service = audioService;
                mode = (service != null) ? service.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else {
                AudioService service = audioService;
                mode = (service != null) ? service.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name; setRepeatMode stores mode.name(), which parses back.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        // Likewise for "PLAYLIST_MODE", which setShuffleMode writes as mode.name().
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, which getPreferences names after the
     * activity class, defaulting to row 0, and asks the layout manager to scroll there.
     */
    private void restoreListPosition()
    {
        // Get preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Start scrolling to last known list position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the top fully visible row, or 0 when none is fully visible, plus the playlist's player
     * state and current index. Nothing is saved before the layout manager exists. It runs from
     * onPause and before a refresh, and restoreListPosition reads the row back in refreshAdapter.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Get the first (top) fully visible item and save its index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save index
                    editor.putInt("listIndex", index);

                    // Save player state
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Apply changes
                    editor.commit();
                }
            }
        }
    }

    /*!
     * Determine if the current playlist is being played.
     * \return true if the currently playing playlist is the one current active in the UI.
     * \return false if there is no audio service or active playlist or if these differ.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Determine if the current active playlist is being played
        boolean playing = false;
        AudioService service = audioService;
        if ((service != null) && (playlist != null))
        {
            playing = playlist.isSameAs(service.getPlaylist());
        }
        return playing;
    }
    
    /**
     * Gates the sound actions in onContextItemSelected: false sends the user through
     * requestWriteSettings before the storage step.
     */
    private boolean canWriteSettings()
    {
        // Pre Marshmallow, settings writer permission granted at install
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        
        // Post-Marshmallow, check if user has granted permission
        return Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. Only a device reporting
     * PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and makes setTrackAsSound
     * refuse ringtones.
     */
    private boolean hasTelephony()
    {
        // Get telephony manager
        TelephonyManager telephony =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        // Property of device, not of what permissions we've been granted
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    
    /**
     * Only MEDIA_MOUNTED passes; a read-only mount or absent storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks that the path
     * from getCachePath exists on disk.
     */
    private boolean hasCachedFile(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Registers the screen's playlist as the manager's current playlist before starting the SAVE
     * intent, so the manager writes this object; the PLAYLIST_SAVED broadcast that follows is
     * ignored.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.action.SAVE",
            null, this, Audio608333_PlaylistManager.class);
        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILENAME",
            "Audio608333_playlist.json");
        Audio608333_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service's playlist is not equal to
     * the screen's, it continues only when the service's playlist isSameAs the loaded one, then
     * moves the loaded playlist's selection to the playing track: the service's own index if it
     * still points at that track, else a search by item, then by URL. The service's player state
     * is copied onto the loaded playlist. A service with no playlist just receives the loaded one.
     */
    private void syncPlaylist(Playlist loaded)
    {
        AudioService service = audioService;
        if ((service != null) && (loaded != null))
        {
            Playlist current = service.getPlaylist();
            if (current != null)
            {
                Playlist.validate();
                if (!current.isEqualTo(playlist))
                {
                    if (!current.isSameAs(loaded))
                        return;

                    // Keep the playing track selected in the loaded playlist
                    int index = current.getCurrentIndex();
                    // Example: the service's index is 3 but it plays track X, which sits at row 5
                    // in the loaded list; indexOf finds 5 and that row becomes current. If neither
                    // search finds it, index stays -1 and isValidIndex leaves the selection
                    // unchanged.
                    if ((index == -1) || !AudioItem.isSameTrack(current.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem item = service.getCurrentItem();
                        if (item != null)
                        {
                            index = loaded.indexOf(item);
                            if (index == -1)
                                index = loaded.indexOfUrl(item.location);
                        } else
                            index = -1;
                    }
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                loaded.playerState = service.getState();
            }
            // Also reached when the service has no playlist, so that service gets the loaded one
            // with startIndex reset to 0.
            service.setPlaylist(loaded);
            service.startIndex = 0;
        }
    }

    //------------------------------------------------------------------------------
    // Host
    //
    
    // Title
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio608333_activity_title);
    }
    
    // Type
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // Parent availability
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    // Window color
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    // Classes
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Detail mode
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    // Toolbar
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Content view
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    // Resume
    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Pause
    @Override
    public void onPause()
    {
        // Saving on every pause lets restoreListPosition find the row the user last saw when the
        // list is rebuilt later.
        super.onPause();
        
        // Save current list position
        saveListPosition();
        
        // Not retaining this instance
        retainingInstance = false;
    }

    // Restart
    @Override
    protected void onRestart()
    {
        // Only expandable playlists act on restart. A status of EXPANDED triggers a new expansion,
        // which saves when done; SAVED reloads the file if it is at most one day old; any other
        // status does nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onRestart();
            PlaylistStatus status = Audio608333_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    // Retain instance across configuration changes
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
  
    // Create
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Create base class
        super.onCreate(savedInstanceState);

        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
      
        // Set title
        setToolbarTitle(R.string.Audio608333_activity_title);
        
        // Inflate music controls stub
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls live in a ViewStub that is inflated here, ahead of the button and
        // seek bar lookups below.
        if (musicControlsStub != null)
        {
            // Select music_controls layout resource
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            
            // Set the inflated id to default: -1, otherwise it will take the stub's id
            musicControlsStub.setInflatedId(View.NO_ID);
            
            // Inflate viewStub
            View inflatedView = musicControlsStub.inflate();
            // If inflation yields no view, the stub is hidden rather than left in the layout.
            if (inflatedView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Hook up click handlers to playback buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // The activity is the click listener for every control; onClick dispatches by view id, and
        // a button missing from the layout is skipped.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Create an audio list adapter and link it to a list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler. A fixed size tells RecyclerView that adapter changes
        // do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // Kept in a field so saveListPosition and restoreListPosition can read and set the top
        // row.
        recyclerView.setLayoutManager(layoutManager);
        
        // Initialize app icon resource id
        if (appIconResId == -1)
            appIconResId = AppInfo.getIconResId(this);

        // Initialize state
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, so each key here must match the one used there.
        // A restored pendingItem means a lookup was in progress, which changes the max age passed
        // to loadPlaylist below.
        if (savedInstanceState != null)
        {
            // Use saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for auto playback
        Intent intent = getIntent();
        if (intent != null)
        {
            // Look for auto play of a specific track. A recreated screen keeps only a request that
            // has not played yet, so a playing track is not restarted.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1)
                : savedInstanceState.getInt("AutoPlayTrack", -1);
            
            // Does intent come from an android notification?
            intent.getBooleanExtra("fromNotification", false);
        }
          
        // Use playlist manager for long playlists
        playOnRefresh = false;
        // An unmanaged playlist either loads its saved file with a one-day max age, or is built
        // straight from the resource arrays.
        if (!Audio608333_PlaylistManager.isBusyLoading(this))
        {
            // Initialize the playlist types
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio608333_track_types, R.array.Audio608333_track_files);
            // The load result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
            // latter starts an expansion. The max age is 0 instead of one day while track info is
            // showing or being fetched.
            if (playlistExpandable)
            {
                // Refresh list
                refreshAvailable = true;
                
                // Set the playlist from cache if available
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create a playlist from the current metadata arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio608333/playlist_0";
                Playlist.PlaylistExpander filled = expander.setTracks(this,
                    R.array.Audio608333_track_files, R.array.Audio608333_track_titles,
                    R.array.Audio608333_track_descriptions, R.array.Audio608333_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                // Built directly from the four resource arrays. audioService is still null at this
                // point because binding starts in onStart, so refreshAdapter below only sets the
                // adapter and leaves autoPlayTrack for onServiceConnected.
                playlist = filled.build();
                
                // Initialize the adapter to the filled playlist
                refreshAdapter();
             }
        } else {
            // Check if my instance state has been restored
            if (savedInstanceState == null)
            {
                // Initialize the playlist types
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio608333_track_types, R.array.Audio608333_track_files);
                    
                // Refresh list if expandable
                refreshAvailable = playlistExpandable;
            }
            
            // Show progress while the playlist is being expanded
            if (Audio608333_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // Initialize volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same content layout.
        AdHelper.loadAd(this, adLayout);
        
        // Get display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is captured once, at creation.
        if (display != null)
            displayRotationValue = display.getRotation();
        
        // Apply toolbar colors
        applyToolbarColors(Color.WHITE);
    }

    // Delayed ad load
    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the layout that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Called when a playlist row is clicked
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Called when a context menu for a view is about to be shown
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // If we have a playlist and it has an item for the index
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            // If we have a media item at the index
            AudioItem item = playlist.getItem(index);
            // Each entry uses the action as its group id and the row index as its item id, so
            // onContextItemSelected switches on the group and acts on the row. Track info is
            // offered only for a real item, and the ringtone entry needs telephony as well as its
            // flag.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Add sound checks if enabled on this activity
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    
    // Handle item in context menu selected
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist row set in onCreateContextMenu; -1 marks an entry from
        // elsewhere, which goes straight to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        boolean unhandled = false;
        switch (item.getGroupId())
        {
            // Set selected as a ringtone
            case 1:
            {
                // Each sound action first needs write-settings access: with it the storage step
                // runs now, and without it requestWriteSettings asks and onActivityResult later
                // resumes with the same type and row.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            }
            
            // Set selected as a notification sound
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            }
            
            // Set selected as an alarm sound
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            }
            
            // Share selected
            case 4:
            {
                // Share builds a plain-text ACTION_SEND from the row's description; a missing
                // playlist or item shows a toast and launches nothing.
                Intent intent = null;
                if (shareEnabled)
                {
                    // Get audio item
                    Playlist p = playlist;
                    if (p != null)
                    {
                        AudioItem current = p.getItem(position);
                        if (current != null)
                        {
                            // Describe track
                            String d = describeTrack(current);
        
                            // Describe default
                            if (d.length() == 0)
                                d = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appIconResId));

                            // Create sharing intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, d);
                        } else {
                            // Toast message
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Toast message
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                
                // Launch share chooser
                if (intent != null)
                    startActivity(intent);
                break;
            }
            
            // Track Info
            case 6:
            {
                // Select this audio item
                Playlist p = playlist;
                AudioItem current = (p == null) ? null : p.getItem(position);
                if (current != null)
                {
                    // The item is stored before showDialog(3) because onPrepareDialog for that
                    // dialog reads pendingItem to start the lookup.
                    pendingItem = current;
                    showDialog(3);
                }
                break;
            }
            
            // Download and play
            case 11:
            {
                // Select this audio item
                Playlist p = playlist;
                AudioItem current = (p == null) ? null : p.getItem(position);
                if ((current != null) && current.isRemote() &&
                    !current.type.isStream())
                {
                    // Create completion intent
                    int requestCode = RequestCodes.nextCode();
                    String title = current.title;
                    Intent playIntent = new Intent("com.rennonor.alanwalker.offlineterlengkap.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        playIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PLAYLIST_ID",
                            playlist.id);
                    playIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio608333_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty())
                        playIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TITLE", title);
                    Intent playlistLoadIntent = Audio608333_PlaylistManager.createLoadIntent(this,
                        "Audio608333_playlist.json");
                    playIntent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.nextCode(), playlistLoadIntent, 0));
                    PendingIntent completionIntent = PendingIntent.getService(this,
                        requestCode, playIntent, 0);
                    // A null PendingIntent shows an error toast instead of queuing a download.
                    if (completionIntent != null)
                    {
                        // Download via cache
                        AudioCacheService service = cacheService;
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true starts AudioCacheService and carries the
                        // completion intent.
                        if (service != null)
                        {
                            // Queue item via cache service
                            service.download(current.location, false, true, completionIntent);
                        } else {
                            // Queue item via autoplay service
                            Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", current.location);
                            intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY", true);
                            intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY_INTENT",
                                completionIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }  else {
                        // Toast message
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Play selected
            case 14:
            case 15:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            // Pause selected
            case 16:
            {
                AudioService service = audioService;
                // Pause and stop act only when the service holds this screen's playlist and the
                // row is allowed; both reset startIndex and resume-on-load before sending the
                // action.
                boolean isCurrent = (service != null) && (playlist != null) &&
                    playlist.isSameAs(service.getPlaylist());
                if (isCurrent && playlist.isItemAllowed(position))
                {
                    service.startIndex = 0;
                    service.setResumeOnLoad(false);
                    Intent intent = new Intent(service.pauseAction(),
                        null, this, service.getClass());
                    startService(intent);
                }
                break;
            }
            
            // Stop selected
            case 17:
            {
                AudioService service = audioService;
                boolean isCurrent = (service != null) && (playlist != null) &&
                    playlist.isSameAs(service.getPlaylist());
                if (isCurrent && playlist.isItemAllowed(position))
                {
                    service.startIndex = 0;
                    service.setResumeOnLoad(false);
                    Intent intent = new Intent(service.stopAction(),
                        null, this, service.getClass());
                    startService(intent);
                }
                break;
            }
            
            // Reset selected
            case 18:
            {
                // Reset rewinds a row: when this playlist is playing, the service seeks to 0 and
                // the cached value for the row's location is set to 0; otherwise only the cache
                // value is reset, which needs a bound cache service. The list redraws when either
                // happened.
                boolean updateUi = false;
                AudioService service = audioService;
                if ((service != null) && (playlist != null))
                {
                    AudioCacheService cache = cacheService;
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isItemAllowed(position))
                    {
                        // Stop and rewind the current media item
                        service.startIndex = 0;
                        service.setResumeOnLoad(false);
                        service.seekTo(0);
                        if (cache != null)
                            cache.setItemValue(playlist.getLocation(position), 0);
                        updateUi = true;
                    } else if (cache != null)
                    {
                        // Reset by cache service
                        cache.setItemValue(playlist.getLocation(position), 0);
                        updateUi = true;
                    }
                    if (updateUi)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
 
            // Queue download
            case 12:
            {
                // Select this audio item
                Playlist p = playlist;
                AudioItem current = (p == null) ? null : p.getItem(position);
                if ((current != null) && current.isRemote() &&
                    !current.type.isStream())
                {
                    // Download via cache
                    AudioCacheService service = cacheService;
                    // Queues a background download for remote non-stream items, through the bound
                    // cache service or through a DOWNLOAD intent with AUTOPLAY false.
                    if (service != null)
                    {
                        // Queue item via cache service
                            service.startDownload(current.location);
                    } else {
                        // Queue item via download service
                        Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", current.location);
                        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            
            // Cancel download of selected
            case 13:
            {
                // Cancel download of selected item
                AudioCacheService service = cacheService;
                Playlist p = playlist;
                AudioItem current = (p == null) ? null : p.getItem(position);
                // Cancelling needs a bound cache service and an item; without either nothing
                // happens.
                if ((service != null) && (current != null))
                    service.cancelDownload(current.location);
                break;
            }
            
            // Delete selected
            case 19:
            {
                // Delete selected item from cache
                AudioCacheService service = cacheService;
                Playlist p = playlist;
                AudioItem current = (p == null) ? null : p.getItem(position);
                // Deleting works with or without a bound cache service, falling back to a DELETE
                // intent for the row's location.
                if (current != null)
                {
                    if (service == null)
                    {
                        Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.FROM_URI", current.location);
                        startService(intent);
                    } else
                        service.deleteCache(current.location);
                }
                break;
            }

            default:
            {
                // Only groups without a case are unhandled; every handled group returns true below
                // without consulting the base class.
                unhandled = true;
                break;
            }
        }
        
        // Return handled if we processed it
        return !unhandled || super.onContextItemSelected(item);
    }
 
    // Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get menu inflater and inflate options
        MenuInflater inflater = getMenuInflater();
        // The share action is pinned to the toolbar when enabled and removed otherwise. The
        // refresh item is kept only when refreshAvailable is true, and its reference is stored so
        // showRefreshMenu can expand it; a refresh requested before the menu existed is replayed
        // now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Initialize share icon
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // If not supported, remove refresh
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let super finish it up
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Option item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Check item
        boolean handled = false;
        // A true result stops further handling; ids that leave handled false fall through to the
        // base class.
        switch (item.getItemId())
        {
            // Refresh playlist
            case R.id.refresh:
            {
                // Save current list position
                saveListPosition();
                
                // Launch playlist manager to expand the playlist in the background
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                
                // Handled
                handled = true;
                break;
            }

            // Go to current track
            case R.id.goto_current_track:
            {
                // Report that there is no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Stop audio services
            case R.id.stop:
            {
                // Stop the audio service
                AudioService service = audioService;
                if (service != null)
                {
                    Intent intent = new Intent(service.stopAction(), null,
                        this, service.getClass());
                    startService(intent);
                }

                // Handled
                handled = true;
                break;
            }
            
            // Share current track
            case R.id.share:
            {
                // Initialize description to empty
                String d = "";

                // Get current track description
                AudioService service = audioService;
                // Prefers the service's now-playing text unless it equals the no-track string,
                // then appends the URL when the current item allows it. Without a current service
                // item it describes the playlist's selected row. Empty text falls back to the app
                // name.
                if ((service != null) && service.hasCurrent())
                {
                    // Start with track info
                    String t = service.getNowPlaying();
                    if ((t != null) && (t.length() > 0) && !t.equals(getString(R.string.no_track)))
                        d = getString(R.string.listening_to, t);
    
                    // Add station source
                    AudioItem current = service.getCurrentItem();
                    if ((current != null) && current.isUrlShown())
                    {
                        if (d.length() > 0)
                            d += " ";
                        d += current.location;
                    }
                } else {
                    // Test for a current track
                    Playlist p = playlist;
                    if ((p != null) && (p.getCurrentIndex() != -1))
                        d = describeTrack(p.getCurrentItem());
                }
                
                // Describe default
                if (d.length() == 0)
                    d = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appIconResId));

                // Create sharing intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, d);
                startActivity(shareIntent);
                
                // Handled
                handled = true;
                break;
            }
            
            // Shuffle mode off
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            
            // Shuffle mode on
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            
            // Repeat mode off
            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu need a playlist; without one the item stays
                // unhandled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            
            // Repeat mode on single
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            
            // Repeat mode on all
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        // Also give others a chance
        return handled || super.onOptionsItemSelected(item);
    }

    // Check the current shuffle and repeat modes in the menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update shuffle subitems
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the radio entry that matches getShuffleMode and getRepeatMode, which read
        // preferences first, so the menu agrees with the indicators. ONE_TRACK and ALL_TRACKS map
        // to their own items; any other repeat mode checks the off item.
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int checkItemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                    checkItemId = R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(checkItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        
        // Update repeat subitems
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int checkItemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    }
                    
                    case ALL_TRACKS:
                    {
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subMenuItem = subMenu.findItem(checkItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        
        // Let super finish it up
        return super.onPrepareOptionsMenu(menu);
    }
    
    // Nothing to do when the user leaves
    @Override
    protected void onUserLeaveHint()
    {
    }

    // Saving instances
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call base class
        super.onSaveInstanceState(outState);

        // Save track info state
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // Writes the keys onCreate reads back. pendingItem is stored only when set, so an absent
        // key restores as null. The dialog scroll offset is read from the live ScrollView only
        // while dialog 2 shows; otherwise the key is absent and onCreate defaults it to 0.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Save refresh state
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);

        // Save state type
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Called before onStart or onResume when a instance is being restored from a previously saved one.
    // This bundle is the same one passed to onSaveInstanceState().
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call base class
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Destroy
    @Override
    public void onDestroy()
    {
        // Cancel any pending task
        if (pendingTask != null)
        {
            // Cancels a running lookup so its callback does not act on a destroyed screen. The
            // service reference is dropped here, while unbinding already happened in onStop.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        
        // Release audio service
        audioService = null;
        
        // Call base class
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        // Pass onBackPressed up to parent
        super.onBackPressed();
    }

    //------------------------------------------------------------------------------
    // Playback UI
    //

    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the main thread through the seek bar's post. Each run shows the service
        // position, or 0:00 when it reports -1, and schedules itself again in 1000 ms while
        // playing. The loop ends once playback stops or onStop sets seekBar to null.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    // Update again in one second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connect it stores the service, refreshes the controls, blinks the time if this playlist
     * is paused, and reconciles playlists: a non-empty service playlist that isSameAs the screen's
     * becomes the screen's and adapter's playlist, a service with no or an empty playlist receives
     * the screen's, and a different non-empty playlist is left alone. Pending autoplay then runs,
     * and the indicators are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get audio service
            audioService = (AudioService) ((LocalBinder) service).service.get();
            serviceBound = true;
            
            // Update player and playing track UI
            refreshPlaybackUi();

            // Blink if audio service is paused
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                // Get audio service state
                AudioService.PlayerState state = audioService.getState();
                // A reconnect to a paused player holding this playlist starts the blink, as a
                // Paused broadcast would.
                if ((state == AudioService.PlayerState.Paused) && (titleBlinker != null))
                    titleBlinker.start();
            }
            
            // Update playlist
            if ((playlist != null) && (audioService != null))
            {
                Playlist current = audioService.getPlaylist();
                if ((current != null) && (current.size() != 0))
                {
                    if (playlist.isSameAs(current))
                    {
                        // The screen adopts the service's object, so later shuffle and index
                        // changes act on the playlist that is actually playing.
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }
                
                // Play media on refresh
                if (autoPlayTrack >= 0)
                {
                    // Unlike refreshAdapter, this plays a pending row without checking whether the
                    // player is stopped or paused.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnRefresh = false;
                } else if (playOnRefresh)
                {
                    playTrack(0);
                    playOnRefresh = false;
                }
            }

            // Update shuffle and repeat
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };
 
    /**
     * On connect it selects "audio_cache.dat" as the current cache file, then calls mergeCache
     * with this screen's cache file; a disconnect clears the flag and metadataTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get cache service
            cacheService = (AudioCacheService) ((LocalBinder) service).service.get();
            cacheBound = true;
            
            // Set the cache file
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio608333_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            metadataTask = null;
        }
    };
    
    /**
     * Each tick applies titleVisible to the current-time view and flips it, so the view alternates
     * between visible and invisible while paused; stopTitleBlink stops it and leaves the view
     * visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });    
    
    /**
     * Shows pause instead of play only when playing is true and the service holds this screen's
     * playlist; otherwise play shows. The hidden button uses GONE so it takes no space.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Visibility of play and pause is opposite
        int playVisibility = View.VISIBLE;
        int pauseVisibility = View.GONE;
        if (playing && isCurrentPlaylistPlaying())
        {
            playVisibility = View.GONE;
            pauseVisibility = View.VISIBLE;
        }
        
        // Toggle play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playVisibility);
        
        // Toggle pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(pauseVisibility);
    }
    
    /**
     * Does nothing until the current-time view has been found, because the view must be made
     * visible again after the blink stops.
     */
    private void stopTitleBlink()
    {
        // Stop blinking the current time
        if (titleBlinker != null)
        {
            if (currentTimeView != null)
            {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the controls from the service. With no service or another playlist playing, it
     * disables the seek bar, zeroes both times, shows the no-track title, stops the blink, redraws
     * the list and returns. Otherwise it sets max and position from the service, schedules the
     * progress updater while playing, installs a fresh seek listener and sets the play and pause
     * buttons. seekBar is looked up anew because onStop nulls it.
     */
    private void refreshPlaybackUi()
    {
        // Get playback information
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            
            // Update player information
            seekBar.setEnabled(true);
            if (audioService.hasCurrent())
            {
                // Set max and current position
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached yet, no status is set, or the
                // status is the no-track text, so an error message shown by the receiver survives
                // a refresh while its view is cached.
                if ((titleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlaying());
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int length = audioService.getDuration();
                // A duration of -1 shows 0:00 rather than a formatted negative value.
                setTotalTimeText((length != -1) ? TimeFormatter.format(length) : "0:00");
                
                // Update again in one second
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Clear current position
                seekBar.setProgress(0);
            }
            
            // Hook up the seek bar to the audio service
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                    int progress, boolean fromUser)
                {
                    // A new listener replaces the previous one on every refresh. Only user drags
                    // seek, and only while this playlist is playing; the time text updates either
                    // way.
                    if (fromUser && (audioService != null))
                    {
                        // Seek if playing
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);

                        // Update time string
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Enable playback controls
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    //------------------------------------------------------------------------------
    // Track info
    //
    
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id)
    {
        // Check dialog id
        Dialog dialog;
        // Managed dialogs: onCreateDialog builds a dialog once per id until removeDialog is
        // called, and onPrepareDialog runs before every show. 2 is the track info dialog and 3 the
        // lookup progress dialog; other ids go to the base class.
        switch (id)
        {
            // Track info dialog
            case 2:
            {
                // Create content view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                // Create dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by OK or cancel clears showingTrackInfo, so
                            // refreshTrackInfoFields stops filling views and onSaveInstanceState
                            // stops reading the scroll offset.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            
            // Progress dialog
            case 3:
            {
                // Create progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes dialog 3
                // so the next request creates a fresh one; with no pending task it does nothing
                // more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel any pending task
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                    
                });
                break;
            }
            
            // Others use parent
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        
        return dialog;
    }
    
    /**
     * True for any non-null location other than the one remembered as bad; null gives false, so a
     * null location never starts a stream lookup.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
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
     * Pushes the track info fields into the views of dialog 2 while it is showing.
     */
    void refreshTrackInfoFields()
    {
        // Initialize track info
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Set title
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // A null or empty title shows the no-title string instead of a blank line.
                titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View underline = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section follows the same pattern: heading, underline and text become visible
            // together when the text is non-empty, and all three are GONE otherwise; views missing
            // from the layout are skipped.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Set album
            heading = trackInfoView.findViewById(R.id.album_heading);
            underline = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Set year
            heading = trackInfoView.findViewById(R.id.year_heading);
            underline = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Set shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            underline = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Set description
            heading = trackInfoView.findViewById(R.id.description_heading);
            underline = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore previous scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is restored in a post so it runs after the new text is laid out;
                    // only the description section restores it.
                    if (scrollView != null)
                    {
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
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the scroll position of dialog 2, so the next fill opens at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
        if (trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                scrollView.scrollTo(0, 0);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Call base class
        super.onPrepareDialog(id, dialog);
        
        // Check dialog
        if (id == 2)
        {
            // Dialog 2 is refilled from the fields before every show.
            refreshTrackInfoFields();
        } else
        if (id == 3)
        {
            // Dialog 3 starts the lookup for pendingItem. Streams not known to fail run
            // StreamInfoTask, and those known to fail go straight to showTrackInfo with the empty
            // result. Other items read tags with AssetInfoTask or FileInfoTask depending on
            // isAsset. With no item, removal of the dialog is posted so it runs after this
            // preparation finishes.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                if (item.type.isStream())
                {
                    // Only look up streams not already known to fail
                    if (isNewBadHtml(item.location))
                    {
                        pendingItem = item;
                        PostExecuteListener callback = new PostExecuteListener()
                        {
                            @Override
                            public void onPostExecute(LoadResult info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        pendingTask = loader;
                        loader.execute(new String[] { item.location });
                    } else {
                        // Show track info without stream details
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Read track info from the asset or from the source
                    pendingItem = item;
                    final FileInfoTask.PostExecuteListener callback = new
                        FileInfoTask.PostExecuteListener()
                    {
                        @Override
                        public void onPostExecute(TrackInfo info)
                        {
                            // Audio608333_TrackInfoCallback shows the tags in dialog 2.
                            pendingTask = null;
                            // Pending state is cleared before handing over, so a later cancel of
                            // dialog 3 finds no task to cancel.
                            pendingItem = null;
                            new Audio608333_TrackInfoCallback(Audio608333.this, item).onTrackInfo(info);
                        }
                    };
                    if (item.isAsset())
                    {
                        // Check asset
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        pendingTask = loader;
                        try
                        {
                            // Get source
                            String source = item.location;
    
                            // Check for track folder
                            String folder = playlist.folder;
                            // Example: folder "tracks" and location "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder uses the location alone.
                            // playlist must be non-null here.
                            if ((folder != null) && !"".equals(folder))
                                source = folder + "/" + source;
    
                            // Check for asset at source
                            AssetFileDescriptor afd = getAssets().openFd(source);
    
                            // Read track info from the asset
                            loader.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e)
                        {
                            // If the asset cannot be opened, pending state is cleared and the
                            // callback still runs with null. The progress dialog then
                            // gives way to a basic info dialog instead of hanging.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                            {
                                // Complete without stream details
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        callback.onPostExecute(null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Read track info from the source
                        FileInfoTask loader = new FileInfoTask(callback);
                        pendingTask = loader;
                        loader.execute(new String[] { item.location });
                    }
                }
            } else {
                // No item to look up, close the progress dialog
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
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
    
    //------------------------------------------------------------------------------
    // Callbacks
    //

    // Called when the activity is starting
    @Override
    public void onStart()
    {
        // Call base class
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPodcastMode(this);

        // Start audio service
        if (!serviceBound && !serviceStarted)
        {
            // Bind to audio service
            serviceStarted = true;
            // Binds only if no bind is done or pending; the START action carries player type 0,
            // and BIND_AUTO_CREATE creates the service if needed. serviceStarted is set before the
            // connection arrives asynchronously.
            Intent intent = new Intent("com.rennonor.alanwalker.offlineterlengkap.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for service broadcasts
        if (audioServiceReceiver == null)
        {
            // Receivers go through LocalBroadcastManager, so they hear broadcasts sent inside this
            // app's process; each filter also carries the DEFAULT category.
            IntentFilter filter = new IntentFilter("com.rennonor.alanwalker.offlineterlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register for ringtone broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        // Register for playlist manager broadcasts
        if (playlistReceiver == null)
        {
            // The five actions map to the branches in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        // Update player and playing track UI
        refreshPlaybackUi();
    }

    // Called when activity is stopping
    @Override
    public void onStop()
    {
        // Call base class
        super.onStop();
        
        // Save current playlist
        if (playlistExpandable && !Audio608333_PlaylistManager.isBusySaving(this))
            savePlaylistToFile();
        
        // Cancel any current sync task
        if (cacheSyncTask != null)
        {
            // onStop saves an expandable playlist unless the manager is already saving, then
            // cancels the cache sync, unbinds, unregisters the three receivers, drops cached views
            // and hides refresh progress; onStart sets these up again.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service, also while the connection is still pending
        if (serviceBound || serviceStarted)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        
        // Unregister audio service broadcast receiver
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        // Unregister ringtone receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        // Unregister playlist receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Clean up
        titleView = null;
        // Cached views are dropped so the next start looks them up again; clearing seekBar also
        // ends the progress loop at its next tick.
        seekBar = null;
        
        // Hide refresh progress
        hideRefreshMenu();
    }

    // Toolbar colors ready
    @Override
    protected void onToolbarSwatchReady(int swatchTertiary, int swatchSecondary)
    {
        // Apply music controls background color
        if (swatchTertiary != Color.WHITE)
        {
            // Color.WHITE means no swatch, and the controls keep their background.
            toolbarColor = swatchTertiary;
            // swatchSecondary is passed on to applyToolbarColors below, where Color.WHITE again
            // means falling back to the toolbar theme.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        
        // Apply toolbar colors
        applyToolbarColors(swatchSecondary);
    }
    
    // Click
    @Override
    public void onClick(View v)
    {
        // Check for valid view
        if (v == null)
            return;
        
        // Check id
        final int id = v.getId();
        // Play hands the screen's playlist to the service and plays its current row; pause and
        // stop forward actions; prev and next go to the service only when this playlist is
        // playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (id == R.id.play)
        {
            AudioService service = audioService;
            if (service != null)
            {
                // Set player playlist
                service.setPlaylist(playlist);
                service.startIndex = 0;

                // Start audio service with the current track
                Intent intent = new Intent(service.playAction(),
                    null, this, service.getClass());
                // Example: with no playlist the intent asks for row 0; otherwise it carries the
                // playlist's current index.
                int index = (playlist == null) ? 0 : playlist.getCurrentIndex();
                intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.TRACK_INDEX", index);
                intent.putExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            AudioService service = audioService;
            if (service != null)
            {
                Intent intent = new Intent(service.pauseAction(),
                    null, this, service.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.stop)
        {
            AudioService service = audioService;
            if (service != null)
            {
                Intent intent = new Intent(service.stopAction(),
                    null, this, service.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.prevAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else {
                // Without playback of this playlist, previous only moves the highlighted row and
                // redraws; nothing is sent to the service. Next behaves the same way with a MANUAL
                // advance.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else
        if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.nextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            // Example: a stored ONE_TRACK moves to ALL_TRACKS and toasts the repeating-all
            // message.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                // Repeat mode is off so go to repeat current song
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                
                // Repeat mode is on current song so go to repeat all songs
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                
                // Repeat mode is on all songs so turn repeat off
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // On return from modify system settings
        switch (requestCode)
        {
            // Code 50 is the write-settings screen opened by requestWriteSettings. If access is
            // now granted, the storage step resumes with the saved type and row; otherwise the
            // request is dropped. super runs for every code.
            case 50:
            {
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        
        // Complete with the base class
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * First step for setting a sound when write-settings access is missing. It records type and
     * row, then asks; OK opens the system's manage-write-settings screen for this app with request
     * code 50, and the answer returns through onActivityResult. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(final int requestCode, int trackIndex)
    {
        // Set pending request and track
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        // Dialog button handler
        DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // Yes
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Open the system settings permission screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so the settings screen opens this
                        // app's toggle.
                        intent.setData(Uri.parse("package:com.rennonor.alanwalker.offlineterlengkap"));
                        startActivityForResult(intent, 50);

                        // Result is handled in onActivityResult
                        break;
                    }
                    
                    // No
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        
        // Show dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            dialogClickListener, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Request permission result check
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 come from requestStoragePermissionAndSet. A grant sets the pending row as
        // the matching sound; a refusal or empty result does nothing. Both pending fields are
        // cleared for every code, including codes passed to the base class.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        // Clear request type and track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    // Show refresh progress, or remember to do so once the menu exists
    private void showRefreshMenu()
    {
        // Expands the refresh item's action view when the menu exists; otherwise remembers the
        // request in refreshPending for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else
            refreshPending = true;
    }
    
    private void hideRefreshMenu()
    {
        // Collapses the item if present, and drops any remembered request either way.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    //------------------------------------------------------------------------------
    // Broadcast receivers
    //
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles service broadcasts only while the service holds this screen's playlist, so
         * playback of another playlist does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get intent action
            String action = intent.getAction();

            // Update title if current playlist
            if (isCurrentPlaylistPlaying())
            {
                // Handle state change
                if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.STATE_CHANGED".equals(action))
                {
                    // Update player and playing track UI
                    String name = intent.getStringExtra("com.rennonor.alanwalker.offlineterlengkap.extra.STATE");
                    intent.getIntExtra("com.rennonor.alanwalker.offlineterlengkap.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null or unknown state name, so the service must always
                    // send a PlayerState constant's exact name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);
                    // Preparing shows the now-playing title, the pause button and zeroed time;
                    // Stopped zeroes the controls and blanks a real title; Playing rebuilds the
                    // controls; Paused shows play and starts blinking. The list redraws after any
                    // state.
                    switch (state)
                    {
                        // Update player UI and begin playback
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlaying());
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        
                        // Update player UI
                        case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // Example: status "Song" becomes "", while the no-track text is left
                            // as it is.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        }
                        
                        // Update player UI and begin playback
                        case Playing:
                        {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        }
    
                        // Update player UI
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null)
                                titleBlinker.start();
                            break;
                        }
                    }

                    // Update playlist UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                // Position changed
                } else if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates need the seek bar; before refreshPlaybackUi finds it they
                    // are dropped.
                    if (seekBar != null)
                    {
                        // Get position
                        int position = intent.getIntExtra(
                            "com.rennonor.alanwalker.offlineterlengkap.extra.SEEK_POSITION", 0);

                        // Update seek bar and current time
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                // Now playing text changed
                } else if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Get now playing text
                    String nowPlaying = intent.getStringExtra(
                        "com.rennonor.alanwalker.offlineterlengkap.extra.NOW_PLAYING_TEXT");

                    // Show no track if empty
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                        nowPlaying = getString(R.string.no_track);
                    else if (audioService != null)
                    {
                        // Ignore new title if stopped
                        AudioService.PlayerState state = audioService.getState();
                        // Empty text shows the no-track string. While stopped, a real title is
                        // replaced by "" instead of the new text; for example status "Song" with
                        // state Stopped turns into "".
                        if ((state == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && !statusText.equals(
                                getString(R.string.no_track)))
                            nowPlaying = "";
                    }

                    // Update title
                    setTrackTitle(nowPlaying);
                } else if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                } else if ("com.rennonor.alanwalker.offlineterlengkap.broadcast.ERROR".equals(action))
                {
                    // Display error text
                    String errorText = intent.getStringExtra(
                        "com.rennonor.alanwalker.offlineterlengkap.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorText != null)
                        setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives the results of SetRingtoneService registered in onStart; both actions take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action
            String action = intent.getAction();
            if ("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            } else if ("com.rennonor.alanwalker.offlineterlengkap.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }
    
    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, keep the screen's shuffle and
     * repeat modes, sync it with the service and redraw the list; LOADED also saves it and
     * refreshes the controls. NOT_LOADED starts an expansion, SAVED is ignored, and ERROR hides
     * refresh progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check action
            final String action = intent.getAction();
            if ("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Hand the new playlist to the player if it plays no other playlist
                boolean playing = false;
                AudioService service = audioService;
                if (service != null)
                {
                    Playlist currentPlaylist = service.getPlaylist();
                    // Decided before `playlist` is replaced: the service counts as free when it
                    // has no playlist or holds the previous screen playlist, and only then
                    // receives the new one below.
                    playing = (currentPlaylist == null) ? true : currentPlaylist.isSameAs(playlist);
                }
                
                // Get work space
                Playlist p;
                // Modes are read before replacement so the new playlist inherits them.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                // Get playlist
                p = Audio608333_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // Set new playlist
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    // syncPlaylist runs first so the selection follows the playing track before
                    // the list redraws.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Save the playlist
                    savePlaylistToFile();

                    // Set player playlist
                    if (playing && (audioService != null))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update player and playing track UI
                    refreshPlaybackUi();
                    
                    // Blink if audio service is paused
                    if ((audioService != null) && isCurrentPlaylistPlaying())
                    {
                        // Get audio service state
                        AudioService.PlayerState state = audioService.getState();
                        // Same paused check as on service connection, since a reload may land
                        // while the player is paused.
                        if ((state == AudioService.PlayerState.Paused) && (titleBlinker != null))
                            titleBlinker.start();
                    }
                }
            } else if ("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
                expandPlaylist();
            else if ("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Hand the new playlist to the player if it plays no other playlist
                boolean playing = false;
                AudioService service = audioService;
                if (service != null)
                {
                    Playlist currentPlaylist = service.getPlaylist();
                    playing = (currentPlaylist == null) ? true : currentPlaylist.isSameAs(playlist);
                }

                // Get work space
                Playlist p;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                // Get playlist
                p = Audio608333_PlaylistManager.getCurrentPlaylist();
                // Refresh progress is hidden below even when the manager has no playlist to give.
                if (p != null)
                {
                    // Set new playlist
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set player playlist
                    if (playing && (audioService != null))
                    {
                        // Set new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Stop progress bar
                hideRefreshMenu();
            } else if ("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
                // Nothing to do
            } else if ("com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                // Get error
                String statusName = intent.getStringExtra(
                    "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // See what we know about
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // Stop progress bar
                            hideRefreshMenu();
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }
    
    //------------------------------------------------------------------------------
    // Cache sync task
    //

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background pass that reconciles each playlist row's cache record with the files on disk
         * and with the player, returning whether anything changed so onPostExecute can redraw the
         * list. `activity` must be assigned before execute, because doInBackground dereferences it
         * at once. The raw AsyncTask type passes Object values, with a Boolean as the result.
         */
        Audio608333 activity;

        @Override
        protected Object doInBackground(Object[] unused)
        {
            // Go through the playlist finding cached tracks and make sure they still exist
            Playlist p = activity.playlist;
            boolean updateUi = false;
            if ((p != null) && (activity.cacheService != null))
            {
                // Get cache and network status
                boolean cacheUsable = NetworkChecker.isCacheEnabled();
                boolean networkAvailable = NetworkChecker.isDownloadEnabled();

                // If we have an audio service
                AudioService audio = activity.audioService;
                if (audio != null)
                {
                    // Get current item
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isCurrent ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    // Consider UI changes for each item
                    int count = activity.playlist.size();
                    // Stops early when cancelled; onStop cancels with interruption.
                    for (int position = 0; (position < count) && !isCancelled(); position++)
                    {
                        // Check for item
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null)
                            continue;

                        // See if item is current
                        String urlString = item.location;
                        boolean isThis = item.sameTrackAs(current);

                        // See if we have this in the cache
                        if (activity.cacheService.hasItem(urlString))
                        {
                            // Get the item
                            CacheItem cacheItem = activity.cacheService.
                                getCacheItem(urlString);

                            // Get local file path
                            String fileName = cacheItem.fileName;

                            // Make sure the file still exists
                            if (cacheItem.pinned)
                            {
                                // Clear the flag if the file is gone
                                if (!(cacheUsable && activity.hasCachedFile(fileName)))
                                {
                                    // A pinned record keeps its flag only while caching is usable
                                    // and its file exists; otherwise the flag is cleared and the
                                    // list redraws.
                                    activity.cacheService.setItemFlag(
                                        urlString, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // Flag downloaded files that still exist, reset the others
                                if (cacheUsable && activity.hasCachedFile(fileName))
                                {
                                    activity.cacheService.setItemFlag(
                                        urlString, true);
                                } else {
                                    activity.cacheService.setItemState(
                                        urlString, CacheItem.CacheStatus.NONE);
                                }
                                updateUi = true;
                            }

                            // Compare status
                            CacheItem.CacheStatus status = cacheItem.status;
                            // With network, a QUEUED remote non-stream item restarts its download;
                            // otherwise PLAYING or STREAMING records for any row that is not the
                            // current track become STOPPED.
                            if (networkAvailable && (status == CacheItem.CacheStatus.QUEUED))
                            {
                                // See if we need to queue
                                if (item.isRemote() && !item.type.isStream())
                                    activity.cacheService.startDownload(item.location);
                            } else {
                                // See if we need to stop
                                if ((status == CacheItem.CacheStatus.PLAYING) ||
                                    (status == CacheItem.CacheStatus.STREAMING))
                                {
                                    // Stop if not current
                                    if (!isCurrent || !isThis)
                                    {
                                        activity.cacheService.setItemState(
                                            urlString, CacheItem.CacheStatus.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                        }

                        // Mirror the player state on the current item
                        if (isCurrent && isThis)
                        {
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips to the
                            // next row without marking a change.
                            CacheItem.CacheStatus status;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    status = CacheItem.CacheStatus.STREAMING;
                                else
                                    status = CacheItem.CacheStatus.PLAYING;
                            } else if (activity.audioService.isPaused())
                                status = CacheItem.CacheStatus.PAUSED;
                            else
                                continue;
                            activity.cacheService.setItemState(
                                urlString, status);
                            updateUi = true;
                        }
                    }
                } else {
                    // Consider UI changes for each item
                    int count = activity.playlist.size();
                    // Without an audio service only the file checks run; no player state is
                    // mirrored and no downloads restart.
                    for (int position = 0; (position < count) && !isCancelled();
                        position++)
                    {
                        // Check for item
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null)
                            continue;

                        // See if we have this in the cache
                        String urlString = item.location;
                        if (activity.cacheService.hasItem(urlString))
                        {
                            // Get the item
                            CacheItem cacheItem = activity.cacheService.
                                getCacheItem(urlString);

                            // Get local file path
                            String fileName = cacheItem.fileName;

                            // Make sure the file still exists
                            if (cacheItem.pinned)
                            {
                                // Here pinned records with existing files are skipped, and
                                // unpinned records matter only when DOWNLOADED.
                                if (cacheUsable && activity.hasCachedFile(fileName))
                                    continue;
                                activity.cacheService.setItemFlag(
                                    urlString, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;
                                if (cacheUsable && activity.hasCachedFile(fileName))
                                    activity.cacheService.setItemFlag(
                                        urlString, true);
                                else
                                    activity.cacheService.setItemState(
                                        urlString, CacheItem.CacheStatus.NONE);
                            }

                            // Have UI change
                            updateUi = true;
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Return UI status
            return Boolean.valueOf(updateUi);
        }

        /**
         * Redraws only when the run was not cancelled, reported a change, and the list view still
         * exists.
         */
        @Override
        protected void onPostExecute(Object updateUi)
        {
            // Update adapter if anything changed
            if (!isCancelled() && ((Boolean)updateUi).booleanValue() &&
                activity.recyclerView != null)
            {
                // Notify UI change
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

}
