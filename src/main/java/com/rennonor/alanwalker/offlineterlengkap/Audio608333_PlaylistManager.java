/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading reads a stored header, rejects it as
 * stale by age, then reads the playlist; expanding builds a larger playlist from string-array
 * resources; saving writes a playlist to a named file. The static currentPlaylist links these
 * steps: a successful load or expand sets it, and later expand and save requests work from it.
 * Every status change is also committed to private SharedPreferences, so the static readStatus
 * helpers can tell other components whether work is in progress. A cancel request is acted on in
 * onStartCommand on the main thread, flagging the running store or expander.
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

public class Audio608333_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy can cancel the store or expander
	 * the worker is using.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	static private final String ACTION_PREFIX = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.";

    static private final String ACTION_LOAD = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.action.LOAD";
    static private final String ACTION_EXPAND = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.action.SAVE";
	static private final String ACTION_CANCEL = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.action.CANCEL";

	static private final String BROADCAST_PLAYLIST_LOADED = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager.broadcast.ERROR";

	static private final String EXTRA_FILENAME = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_STATUS = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.STATUS";
	static private final String EXTRA_PLAYLIST_ID = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static private final String EXTRA_FILES_RES_ID = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static private final String PREF_FILENAME = "com.rennonor.alanwalker.offlineterlengkap.Audio608333.PlaylistManager";
	static private final String PREF_STATUS = "STATUS";
	
	static public String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist){
	    currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored value must be an enum name as written by
	 * persistStatus, since valueOf throws for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper){
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREF_STATUS)) {
			stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	static boolean isExpanding(ContextWrapper wrapper){
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy for both loading and saving, matching an expand that can end in a
	 * save.
	 */
	static boolean isBusyLoading(ContextWrapper wrapper){
		PlaylistStatus stat = readStatus(wrapper);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	static boolean isBusySaving(ContextWrapper wrapper){
		PlaylistStatus stat = readStatus(wrapper);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadFromStore.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio608333_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	public Audio608333_PlaylistManager(){
		super("Audio608333_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it waits in the worker queue, which
	 * is how a cancel reaches work already running. The cancel intent is still passed to super and
	 * later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != this.playlistStore) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (null != this.playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	public void onDestroy() {
		// An in-flight load or save is cancelled as the service goes away, unless the status is
		// SAVING.
		if ((this.status != PlaylistStatus.SAVING) && (null != this.playlistStore) && 
				(playlistStore.isLoading() || playlistStore.isSaving())){
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if((null != this.playlistExpander) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String filename = null;
		
		if (null == intent) return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the intent carries no max age;
			// createLoadIntent always sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((null == filename) || ("".equals(filename))) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else {
				playlist = loadFromStore(filename, maxAge);
				// && binds tighter than ||, so this reads: cancelled, or a cancelled store, or a
				// cancelled expander, the last possibly left over from an earlier expand in this
				// instance.
				if (cancelled || (null != this.playlistStore) 
						&& playlistStore.isCancelled() || (null != this.playlistExpander) && playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if ((null != playlist)){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers can fetch the playlist with
					// getCurrentPlaylist; the status stays FRESH as set by loadFromStore.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// EXTRA_STATUS carries the reason set by loadFromStore: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist from an earlier load or expand; without one the request
			// fails at once.
			Playlist fromPlaylist = currentPlaylist;
			if (null == fromPlaylist) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			} else {
				String playlistId = fromPlaylist.id;
				// Each id must name a string-array resource, since expandPlaylist passes it to
				// Resources.getStringArray, which throws Resources.NotFoundException for an
				// unknown id such as the default 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so a save is attempted and then
				// rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) &&  
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, fromPlaylist.id);
					return;
				} else {
					playlist = expandPlaylist(fromPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// Cancellation is checked after expanding, because the expander may be cancelled
				// from onStartCommand while expand runs.
				if ((null != this.playlistExpander) && playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (null != playlist) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out, and the save, if asked
					// for, only starts after receivers are notified.
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);				
					}
					
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			playlist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(playlist,filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		} 
	}
	

    /**
     * Reads the header first so the stored timestamp can be checked before the body is read. With
     * maxAge of one day and a header written two days ago, age exceeds maxAge, so the status
     * becomes STALE and null is returned; a timestamp in the future gives a negative age and is
     * also stale.
     */
    private Playlist loadFromStore(String filename, long maxAge){
    	Playlist playlist = null;
    	
		playlistStore = new Playlist.PlaylistStore();
		if (null != playlistStore) {
			try {
				long now = System.currentTimeMillis();
				this.playlistStore.readHeader(this, filename);
				
				// A cancelled read that did not fail leaves the status at LOADING and returns
				// null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - this.playlistStore.timestamp;
					if ((maxAge > 0L) && ((age < 0) || (age > maxAge))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistStore.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here on the worker thread, before
						// onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				 // Caught before IOException, since FileNotFoundException is a subclass and would
				 // otherwise be reported as ERROR_LOADING.
				 this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				 ioe.printStackTrace();
				 this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    private Playlist expandPlaylist(Playlist fromPlaylist, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
    	Playlist playlist = null;
    	String[] files = null;
    	String[] titles = null;
    	String[] descriptions = null;
    	String[] types = null; 
    	
    	if (null != fromPlaylist) {
    		Resources res = getResources();
        	
        	if (null != res) {
           		// The expander is kept in a field before expanding so a cancel from onStartCommand
           		// can reach it.
           		this.playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id,fromPlaylist.name);
        	    
        		if (null != this.playlistExpander) {
        			files = res.getStringArray(filesResId);
        			titles = res.getStringArray(titlesResId);
        			descriptions = res.getStringArray(descriptionsResId);
        			types = res.getStringArray(typesResId);
        			
        			Playlist.PlaylistExpander expander = this.playlistExpander;
        			// Details, metadata, settings, extras and class name are copied from the
        			// source onto the expander, while the four resource arrays are passed to
        			// expand.
        			expander.details = fromPlaylist.details;
        			expander.metadata = fromPlaylist.metadata;
        			expander.settings = fromPlaylist.settings;
        			expander.extras = fromPlaylist.extras;
        			expander.className = fromPlaylist.className;
        			playlist = expander.expand(files, titles, descriptions, types).build();
        		}
        	}
    	}
    	
    	return playlist;
    }
    
    /**
     * Only a successful write returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
    		this.setStatus(PlaylistStatus.SAVING);
    		this.playlistStore = new Playlist.PlaylistStore(playlist);
	    	if (playlistStore == null) return;
	    		try {
	    			this.playlistStore.writePlaylist(this, filename);
	    			this.setStatus(PlaylistStatus.SAVED);
	    			this.broadcastSaved(filename);
	    			return; 
	    		} catch (IOException ioe) {
	    			ioe.printStackTrace();
	    		}
    	} 
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename,null);
    }
    
    
    
    /**
     * Each status is both kept in the field for broadcasts and committed to SharedPreferences for
     * readStatus.
     */
    private void setStatus(PlaylistStatus stat) {
    	this.status = stat;
    	persistStatus(PREF_STATUS, stat);
    }
    
    private void persistStatus(String name, PlaylistStatus value){
    	SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if ( null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(name,value.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// after this returns sees the new value.
				ed.commit();
			}
		}
    }
    
	/**
	 * The status name tells receivers which failure or cancellation occurred; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();  
		broadcastIntent.setAction(BROADCAST_ERROR);  
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();  
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);  
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

    
}
