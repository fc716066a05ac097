/*
 * Runs playlist load, expand and save jobs in a service and reports each outcome to the rest of
 * the app. onHandleIntent picks the job from the intent's action, and each job records its
 * progress through setStatus before a local broadcast announces loaded, not loaded, expanded,
 * saved or error. The static currentPlaylist holds the last loaded or expanded playlist for other
 * classes, and AudioService is told about each new playlist directly. A CANCEL intent is acted on
 * in onStartCommand, which flags the running loader or expander so that the worker reports
 * cancellation when the job returns.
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

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step is stored as a status in shared preferences for other components and is reported by local
 * broadcast.
 */
public class Audio619198_PlaylistManager extends IntentService {
    /**
     * Each action string is built from getPrefix(). createLoadIntent uses ACTION_LOAD, and
     * onHandleIntent compares the incoming action against these values, so both sides must use
     * these constants.
     */
    private static final String ACTION_LOAD =
        getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
        getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
        getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
        getPrefix() + "action.CANCEL";

    /**
     * The broadcasts are sent through LocalBroadcastManager only, so receivers must register there
     * for these exact strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys are spelled out in full instead of being built from getPrefix(), so senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_STATUS =
        "com.melvirix.shylat.net.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
        "com.melvirix.shylat.net.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
        "com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
        "com.melvirix.shylat.net.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * readStatus and saveStatus must both use this file and the key "STATUS", or status reads fall
     * back to UNKNOWN.
     */
    private static final String PREFS_NAME =
        "com.melvirix.shylat.net.Audio619198.PlaylistManager";

    // Volatiles to hold data shared across threads.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are assigned on the worker thread by each load, save and expansion. onStartCommand and
     * onDestroy read them on the main thread to cancel the job in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written by onStartCommand on the main thread. The worker checks it after each load and
     * before each expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance, which stops once its queue drains. The load
     * and expand broadcasts set it, as does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate and used by every send method, so no broadcast can go out before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio619198_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio619198_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, so only this service receives it, and the LOAD
        // action selects the load branch in onHandleIntent.
        Intent playlistLoadIntent = new Intent(Audio619198_PlaylistManager.ACTION_LOAD,
                null, context, Audio619198_PlaylistManager.class);
        playlistLoadIntent.putExtra(Audio619198_PlaylistManager.EXTRA_FILENAME, filename);
        playlistLoadIntent.putExtra(Audio619198_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return playlistLoadIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. Only a successful load sets FRESH. On cancel or failure the status is left as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        // The loader is stored in the field before loading starts, so a cancel that arrives during
        // the load can flag it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the load. A timestamp
                // in the future also counts as stale. Example: maxAge 86400000 with a timestamp 25
                // h old gives age 90000000, which is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed.
                    // Leave loadedPlaylist null.
                } else if (maxAge > 0 && ((now - loader.timestamp < 0) ||
                    (now - loader.timestamp > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    // Leave loadedPlaylist null.
                } else {
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller checks for cancellation, so it can
                    // receive a playlist that is later reported as cancelled.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error. This catch
                // must come before the IOException one, because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // When the load was not cancelled, a null return ends in sendPlaylistNotLoaded. Its
        // EXTRA_STATUS then reads STALE, NOT_FOUND or ERROR_LOADING, or LOADING after a silent
        // failure.
        return loadedPlaylist;
    }

    /**
     * Reads the status last committed by this service. This can be a finished state from a run
     * that has already ended, and it is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // MODE_PRIVATE limits the preference file to this app.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The only caller passes the key "STATUS", which readStatus also uses.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Works from stored preferences, so any component can call it without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so the manager exists by the
        // time a job sends its first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving, because savePlaylist reuses the loader field for the save.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending())) {
            // The loader is cancelled by setting its state field directly rather than through a
            // method call.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion that is still running or pending is stopped through the builder's own
        // cancel method.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the stored status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING stays the stored status until a later step in this branch overwrites it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit. createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null name and an empty name both give ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after the load, so a cancel from onStartCommand overrides a finished
                    // result. cancelled is only ever set to true, so once cancelled, every later
                    // intent to this instance reports cancellation. A cancelled expander left from
                    // an earlier EXPAND also lands here.
                    if (cancelled == true || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (loadedPlaylist != null) {
                        sendPlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        // If the loader failed without an exception, the status sent is still
                        // LOADING.
                        sendPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current playlist's metadata plus tracks from four
                // string-array resources. An absent id extra defaults to 0, and getStringArray
                // then throws Resources.NotFoundException.
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources = null;
                Playlist expandedPlaylist = null;
                // Read once, so a setCurrentPlaylist call during the expansion does not change
                // which playlist is expanded.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String id = current.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that is already pending is caught before any resources are read.
                    // This path returns early and never creates a new expander.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, current.id);
                        return;
                    } else if (current != null &&
                        (resources = getResources()) != null) {
                        // The expanded playlist keeps the current playlist's id and name, and its
                        // version, source id, description and category are taken over below.
                        expander = new Playlist.PlaylistBuilder(current.id,
                                current.name);
                        if (expander != null) {
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titleArray = resources.getStringArray(titlesResId);
                            String[] descriptionArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                            expander.version = current.version;
                            expander.sourceId = current.sourceId;
                            expander.description = current.description;
                            expander.category = current.category;
                            expandedPlaylist = expander.addTracks(fileArray, titleArray, descriptionArray,
                                trackTypeArray).build();
                        }
                    }
                    // This is checked after the build, so a cancel that arrives during the build
                    // wins. The built playlist is then dropped and is neither broadcast nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService and the broadcast receivers are
                        // told, so a status read on receipt sees it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVING.
                        if (save == true) {
                            // The file name used here is the one carried by this EXPAND intent.
                            // The resulting status is SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                    }
                } else {
                    // No playlist has been loaded that could be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and stored again inside savePlaylist, so the status marks
                // the job even when the name check then fails.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current. With no current playlist this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches a loader or
     * expander that the worker thread is still busy with. The cancel intent is still queued by
     * super and is ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every incoming intent. Only CANCEL is acted on here, and every intent
        // still goes on to the queue through super.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is set first, so the worker sees the cancel even when no loader or expander
            // exists yet.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id asks to stop the whole service, not just this request.
            // onDestroy then cancels any loader or expander that is still active.
            stopSelf();
        }
        // super queues the intent for onHandleIntent and returns the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty name, fails before any loader is made, and the error
        // broadcast carries the name as it was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, which onDestroy and the cancel path check.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // When the save returns normally, SAVED is stored before the saved broadcast,
                    // which carries only the file name.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The error broadcast's EXTRA_STATUS will read ERROR_SAVING.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * Returns whatever the last load, the last expansion or setCurrentPlaylist left in the field.
     * It is null until one of them runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The field is read once when an EXPAND job starts, so replacing it while that job is still
     * queued changes which playlist the job expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The volatile field serves this instance and the preference serves other components. It is
     * set before each broadcast so EXTRA_STATUS carries the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * A null playlist sends nothing; the only caller passes a non-null one.
     */
    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadIntent = new Intent();
            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting, so receivers that call getCurrentPlaylist get this
            // playlist.
            currentPlaylist = playlist;
            // The playlist id goes with the file name, so receivers can tell which playlist
            // currentPlaylist now holds.
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadIntent);
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The volatile field supplies the extra, so it carries the status most recently stored by
        // this job's steps.
        loadIntent.putExtra(EXTRA_STATUS, status.name());
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadIntent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandIntent = new Intent();
            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This replaces the loaded playlist, so later EXPAND and SAVE intents work on the
            // expanded one.
            currentPlaylist = playlist;
            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandIntent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Every failure path ends here. Receivers tell the cases apart by EXTRA_STATUS, because the
     * file name and the playlist id may each be missing.
     */
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out rather than stored as null extras.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Called from static initializers, so it must not depend on instance state.
     */
    public static String getPrefix() {
        // The trailing dot joins the prefix to the suffixes, so "action.LOAD" becomes the prefix
        // followed by action.LOAD. The extra keys use a different base that lacks "Audio619198".
        return "com.melvirix.shylat.net.Audio619198.PlaylistManager.";
    }
}
