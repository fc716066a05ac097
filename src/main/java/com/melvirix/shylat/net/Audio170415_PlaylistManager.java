/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. Each step writes its progress to a private SharedPreferences status key, which the
 * static helpers read back, and reports outcomes through local broadcasts. The last loaded or
 * expanded playlist sits in a static field that the expand and save actions read, so those actions
 * depend on an earlier load or setCurrentPlaylist call. A cancel intent is intercepted in
 * onStartCommand on the main thread, which flags the running loader or builder and stops the
 * service.
 */
package com.melvirix.shylat.net;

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

public class Audio170415_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix, while extras use EXTRA_PREFIX, a
	 * different string, so receivers must read extras with the EXTRA_ keys.
	 */
	private static final String PREFIX = "com.melvirix.shylat.net.Audio170415.PlaylistManager.";
	/**
	 * readStatus and savePlaylistStatus must open the same preferences file for the status to
	 * round-trip.
	 */
	private static final String PREFS_NAME = "com.melvirix.shylat.net.Audio170415.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.melvirix.shylat.net.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Holds the enum constant's name; readStatus parses it with valueOf, so anything but an exact
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static final String PREF_STATUS = "STATUS";
	
    /**
     * Static, so it outlives each service instance and is what getCurrentPlaylist returns after
     * the service has stopped.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread; loading and saving both reuse this one
     * field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last persisted status; the not-loaded and error broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; as an instance field it starts false each time the service is
     * created.
     */
    private volatile boolean cancelled;
    
    public Audio170415_PlaylistManager() {
        super("Audio170415_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; for example, a stored "EXPANDING" yields
     * EXPANDING.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True for LOADING or EXPANDING; FRESH, STALE and every error state give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers supply the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left untouched so an in-flight save is not marked cancelled;
     * only pending or running jobs are flagged.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isPending()) || (loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
 
        super.onDestroy();
    }

    /**
     * Dispatches on the action: load reads a file and broadcasts it, expand builds a new playlist
     * from four string-array resources, save writes the current playlist to a file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    	    String action = intent.getAction();
    	
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so status readers see the
                // attempt even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the extra is absent; createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Checked after loading because a cancel from onStartCommand can land during
                    // the load; a cancelled load ends with CANCELLED_LOADING on the error
                    // broadcast.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return; 
                    }
                    // A null here means stale, not found, an IO error, or a loader that reported
                    // failure, in which last case the status is still LOADING.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
    	    } else if (ACTION_EXPAND.equals(action)) {
    	        setStatus(PlaylistStatus.EXPANDING);
    	    
                // Local snapshot so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                Playlist expandedPlaylist = null;

                // Each resource ID defaults to 0 when missing, and getStringArray throws
                // Resources.NotFoundException for an ID of 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                int saveAfterExpanding = 0;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag true the later
                // savePlaylist call ends in ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0;
                }
                
                // Checked before any resource lookup, so a cancel that arrived earlier ends here
                // with CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                	Resources resources = this.getResources();
                    if (resources != null) {
	                    // Stored in the field before building so onStartCommand or onDestroy can
	                    // cancel it; metadata is copied from the source playlist and tracks come
	                    // from four parallel arrays.
	                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	                    if (expander != null) {
	                        expander.description = playlist.description;
	                        expander.version = playlist.version;
	                        expander.author = playlist.author;
	                        expander.category = playlist.category;
	                        expandedPlaylist = expander
	                                .addTracks(
	                                   resources.getStringArray(filesResId), 
	                                   resources.getStringArray(titlesResId),
	                                   resources.getStringArray(descriptionsResId),
	                                   resources.getStringArray(trackTypesResId)
	                                )
	                                .build();
	                    }
                    }
                }
                
                // A builder cancelled during build is reported as cancelled even if build still
                // returned a playlist.
                if ((expander != null) && ((expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                    
                    return;
                }

                // Order on success: status EXPANDED, AudioService notified, broadcast (which also
                // replaces currentPlaylist), then an optional save that moves status to SAVED or
                // ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding != 0) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist validates the playlist and filename and sets SAVING again itself.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* handled in onStartCommand */
            }
        }
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy; the intent is still passed on and later reaches the empty
     * cancel branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Max age 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio170415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Age is measured from the time taken before the load; with a one-day limit of 86,400,000 ms,
     * a timestamp 90,000,000 ms old is STALE and null is returned, as is a timestamp in the
     * future.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns without changing the status, leaving whatever the caller last set.
                if ((loader.isCancelled()) || (loader.hasFailed())) return null;
                
                boolean okToLoadPlaylist = true;
                long ageInMilliseconds = now - loader.timestamp;
                if ((maxAgeInMilliseconds > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeInMilliseconds))) {
                    okToLoadPlaylist = false;
                    setStatus(PlaylistStatus.STALE);
                }
                if (okToLoadPlaylist) {
                    // FRESH is set and AudioService notified here; the caller then broadcasts and
                    // stores the playlist as current.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                        
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,  null);
            }
        }
    }

    private void savePlaylistStatus(String prefKey, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefKey, playlistStatus.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Every status change passes through here, keeping the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePlaylistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receiving a loaded broadcast implies currentPlaylist already holds that playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source as current, so a later save writes the
            // expanded one.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * One broadcast covers all failures and cancellations; EXTRA_STATUS tells them apart, and the
     * filename and ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
