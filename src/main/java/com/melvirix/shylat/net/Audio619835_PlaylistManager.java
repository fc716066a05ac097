/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * volatile field and to shared preferences, so other components can poll progress through the
 * static getters without a service instance. LOAD reads a file through a loader, checks its age
 * and keeps the result in lastPlaylist. EXPAND rebuilds that playlist with tracks from four
 * string-array resources and may then save it. SAVE writes lastPlaylist. CANCEL is caught in
 * onStartCommand on the main thread, where it flags and cancels the running loader or builder.
 */
package com.melvirix.shylat.net;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results by local broadcasts.
 */
public class Audio619835_PlaylistManager extends IntentService {

    /**
     * Shared by the action strings and the broadcast strings and exposed by getActionPrefix so
     * receivers can match broadcasts; the extras use the separate EXTRA_PREFIX instead.
     */
    private static final String ACTION_PREFIX = "com.melvirix.shylat.net.Audio619835.PlaylistManager.";

    /** Prefix of the intent extras */
    private static final String EXTRA_PREFIX = "com.melvirix.shylat.net.PlaylistManager.";

    /** Name of the shared preferences that hold the status */
    private static final String PREFS_NAME = "com.melvirix.shylat.net.Audio619835.PlaylistManager";

    /** Actions this IntentService can handle */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * These actions are dispatched in onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Broadcasts that this IntentService can send */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED carry the playlist id, PLAYLIST_NOT_LOADED and ERROR
     * carry the status name, and PLAYLIST_SAVED carries only the filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Parameters */

    public static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * String-array resource ids read by EXPAND; an absent extra becomes 0.
     */
    public static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When absent from a LOAD intent, onHandleIntent uses one day (24*60*60*1000 = 86,400,000 ms);
     * createLoadIntent sets 0, which accepts a file of any age.
     */
    public static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives a single service instance; it is written by successful LOAD
     * and EXPAND handling and by setLastPlaylist, and read by EXPAND, SAVE and getLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread; loader is also replaced by the
     * saving loader during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared afterwards, so later LOAD and EXPAND requests handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager localBroadcastManager;

    public Audio619835_PlaylistManager() {
        super("Audio619835_PlaylistManager");
    }

    /** Build load intent using action and parameters.
     *
     * @param context
     * @param filename
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this service class explicitly, so the intent is delivered only here.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio619835_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Load playlist from file, unless the file is older than the specified max age.
     * Set playlist status to indicate result.
     * @param filename file containing the playlist
     * @param maxAge maximum age of a playlist in milliseconds
     * @return playlist or null if failed
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        // A new loader for each load, kept in the field so a CANCEL or onDestroy can mark it
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return p;
        }
        try {
            // Taken before loading, so age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader reports cancelled or failed without an exception, no status is set
            // here and null is returned, so the status stays as the caller left it.
            if ( ! loader.isCancelled() && ! loader.hasFailed() ) {
                // Example: a timestamp 1,000 ms before now with maxAge 86,400,000 gives age 1,000
                // and is accepted; a timestamp later than now gives a negative age, accepted only
                // when maxAge is 0 or less.
                long age = now - loader.timestamp;
                if ( (maxAge <= 0) || ((age >= 0) && (age <= maxAge)) ) { // a max age of 0 or less accepts any age
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(p);
                }
                else {
                    // The playlist is discarded, so the caller sends PLAYLIST_NOT_LOADED with
                    // status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /** Get status persisted in shared preferences.
     *
     * @param contextWrapper
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the preferences or the key are absent; otherwise valueOf turns
        // the name written by persistStatus back into the constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null) {
            if ( prefs.contains("STATUS") ) {
                status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
            }
        }
        return status;
    }

    /** Get action prefix for IntentService action strings.
     *
     * @return prefix string
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Update Playlist _Manager reference to last loaded playlist.
     * @param playlist
     */
    static void setLastPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE requests will use.
        lastPlaylist = playlist;
    }

    /** Save playlist to file. Set status to indicate if file saved successfully or failure.
     * savePlaylist
     * @param p (Playlist)
     * @param filename
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, a null filename or an empty one ends the save with ERROR_SAVING and an
        // error broadcast carrying no playlist id.
        if ( (p == null) || (filename == null) || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved; onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if ( loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /** Set status, and persist in shared preferences.
     * setStatus
     * @param status (PlaylistStatus)
     */

    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads the status from it.
        this.status = status;
        persistStatus("STATUS", status);
    }

    /** broadcastPlaylistSaved
     * @param filename
     */

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Persist PlaylistStatus in preferences storage, so it can be retrieved by all activities and services.
     *
     * @param key
     * @param status
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus called from elsewhere sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /** broadcastError
     * @param filename
     * @param playlist_id
     */

    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field value, so each caller sets the failing status before calling
        // here.
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Retrieve playlist that was last loaded.
     *
     * @return playlist last loaded or null
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /** Check if expanding.
     * isExpanding
     * @param contextWrapper
     * @return true if the persisted status is EXPANDING
     */

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, not the field, so it works from any component.
        return (getStatus(contextWrapper)==PlaylistStatus.EXPANDING);
    }

    /** Check if loading.
     * loading
     * @param contextWrapper
     * @return true if the persisted status is LOADING or EXPANDING
     */

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
        return ((status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING));
    }

    /** Check if saving.
     * isSavingOrExpanding
     * @param contextWrapper
     * @return true if the persisted status is SAVING or EXPANDING
     */

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING));
    }

    /** onCreate
     * Initialises local _Broadcast _Manager.
     */

    @Override
    public void onCreate() {
        super.onCreate();

        /** Get LocalBroadcastManager instance */
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** onDestroy
     * Cancel loading or expanding when service is stopped.
     */

    @Override
    public void onDestroy() {
        /** Saving is not interrupted */
        if (status != PlaylistStatus.SAVING) {
            // A loader that is running or pending is cancelled by setting its state directly; this
            // is skipped while saving so a save is not interrupted, whereas the expander below is
            // cancelled whatever the status.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** onHandleIntent
     *
     * @param intent
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent can receive a null intent when the service is restarted by the system.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so even an invalid request passes
            // through LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PARAM_FILENAME);
            long max_age_millisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 24*60*60*1000L);
            Playlist p = null;
            if ( (filename == null) || "".equals(filename) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            p = loadPlaylist(filename, max_age_millisecs);
            // Cancellation is detected from the service flag, the loader's state or the expander's
            // state.
            if (!(cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled()))) {
                if (p != null) {
                    /** broadcastPlaylistLoaded */
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist changes only after a load that succeeded and was not
                        // cancelled.
                        lastPlaylist = p;
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, p.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
            // p is null here after a STALE, NOT_FOUND or ERROR_LOADING result, or after a
            // cancelled or failed loader with the status still LOADING; that status goes out with
            // the broadcast.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PARAM_STATUS, status.name());
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    else {
        // Overwrites whatever status loadPlaylist set, so a cancelled load always reports
        // CANCELLED_LOADING.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
    }
}
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on lastPlaylist, so a LOAD or setLastPlaylist must come first; the
            // IntentService queue runs requests in arrival order.
            Playlist pl = lastPlaylist;
            String pl_id = "";
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            pl_id = pl.id;
            final int files_res_id = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(PARAM_FILENAME);
            // Example: a null filename passes the empty-string test, so with the flag set
            // save_afterwards is true and savePlaylist then ends with ERROR_SAVING.
            boolean save_afterwards =
                    ! "".equals(filename)
                            && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
            // Checked before building so a pending CANCEL skips the resource work.
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                pl = null;
                return;
            }
            else if (pl == null) {
                pl = null;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                    if (expander != null) {
                        // A resource id of 0 is not a valid resource, so all four id extras must
                        // be supplied for getStringArray to succeed.
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);
                        Playlist.PlaylistBuilder builder = expander;
                        // Metadata is copied from the loaded playlist; the tracks come only from
                        // the resource arrays.
                        builder.description = pl.description;
                        builder.version = pl.version;
                        builder.language = pl.language;
                        builder.author = pl.author;

                        /** add the tracks from the resource arrays and build the expanded playlist */
                        pl = builder.addTracks(files, titles, descriptions, track_types).build();
                    }
                    else {
                        pl = null;
                    }
                }
                else {
                    pl = null;
                }
            }
            // The builder may have been cancelled during build by onStartCommand or onDestroy, and
            // that takes precedence over a built result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl_id);
                return;
            }
            else if (pl != null) {
                // The expanded playlist replaces lastPlaylist after AudioService is told and
                // before the broadcast; an optional save then moves the status on to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(pl);
                if (pl != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = pl;
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, pl.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        if ( save_afterwards ) {
                    savePlaylist(pl, filename);
        }
        return;
    }
    else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, pl_id);
    }
}
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again after validating, or ERROR_SAVING if lastPlaylist or
            // the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist pl = lastPlaylist;
            String filename = intent.getStringExtra(PARAM_FILENAME);
            savePlaylist(pl, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
    }
}


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so a CANCEL can stop work already in
        // progress instead of waiting behind it in the queue; stopSelf leads to onDestroy, and the
        // super call still queues this intent, which onHandleIntent ignores.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled=true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
