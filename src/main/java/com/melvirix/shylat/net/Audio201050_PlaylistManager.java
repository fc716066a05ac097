/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static is/readStatus helpers can report progress without
 * a service instance. The static loadedPlaylist connects the steps: a successful load stores it,
 * expand reads it and replaces it with the expanded copy, and save writes it to a file. A cancel
 * request runs on the main thread in onStartCommand and sets volatile flags, which the worker
 * checks after loading and around expanding.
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

public class Audio201050_PlaylistManager extends IntentService {
  /**
   * Every ACTION_ constant below, including the broadcast actions, begins with this prefix. The
   * EXTRA_ keys use a different prefix.
   */
  private static final String ACTION_PREFIX =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.";

  /**
   * Request actions dispatched in onHandleIntent. CANCEL is also intercepted earlier, in
   * onStartCommand.
   */
  private static final String ACTION_LOAD =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.action.CANCEL";

  /**
   * Result actions, each sent through the local broadcaster with CATEGORY_DEFAULT.
   */
  private static final String ACTION_PLAYLIST_LOADED =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME =
    "com.melvirix.shylat.net.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    "com.melvirix.shylat.net.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.melvirix.shylat.net.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
    "com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Name of the preferences file. PREF_STATUS holds a PlaylistStatus constant's name() in it.
   */
  private static final String PREF_BASE_NAME =
    "com.melvirix.shylat.net.Audio201050.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Default maximum age used when a LOAD intent carries no max-age extra.
   */
  private static final long DAY = 86400000L; // millisecs

  /**
   * Static, so it outlives each service instance and stays readable through getLoadedPlaylist
   * after the service stops.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a cancel request. Once it is true, later load and expand requests on this instance
   * report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  /**
   * Broadcasts read this field for EXTRA_STATUS, so setStatus must run before each broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio201050_PlaylistManager() {
    super("Audio201050_PlaylistManager");
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any age
   * is accepted.
   */
  static Intent loadIntent(Context context, String filename) {
    Intent intent = new Intent(context, Audio201050_PlaylistManager.class);
    intent.setAction(ACTION_LOAD);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return(intent);
  }

  /**
   * Reads the persisted status, so the answer reflects the last status written by any instance,
   * including one from an earlier run.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return(readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    // EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
    return((playlistStatus == PlaylistStatus.LOADING) ||
           (playlistStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return((playlistStatus == PlaylistStatus.SAVING) ||
           (playlistStatus == PlaylistStatus.EXPANDING));
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever written. Enum valueOf throws IllegalArgumentException
   * if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREF_BASE_NAME, Context.MODE_PRIVATE);
    if((null != prefs) && prefs.contains(PREF_STATUS)) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return(playlistStatus);
  }

  /**
   * A null playlist or a null or empty filename ends with ERROR_SAVING and no write. Otherwise the
   * status goes SAVING, then SAVED or ERROR_SAVING. Assigning the saver to store lets cancel reach
   * it, while onDestroy spares it because the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if((null == playlist) || (null == filename) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    if(null == (store = new Playlist.PlaylistLoader(playlist))) return; // fail silently
    try {
      store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch(IOException io) {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  public static String getActionPrefix() {
    return(ACTION_PREFIX);
  }

  /**
   * Sets the field first and then persists it. commit() writes synchronously, so readStatus sees
   * the new value once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    writeStatus(PREF_STATUS, status);
  }

  private void writeStatus(final String key, final PlaylistStatus status) {
    SharedPreferences prefs =
      getSharedPreferences(PREF_BASE_NAME, Context.MODE_PRIVATE);
    if(null == prefs) return; // fail silently

    SharedPreferences.Editor editor = prefs.edit();
    if(null == editor) return; // fail silently

    editor.putString(key, status.name());
    editor.commit();
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcaster =
      LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a pending or running loader unless a save is in progress, so a started save can
   * finish. An active expander is cancelled in every case.
   */
  @Override public void onDestroy() {
    if(status != PlaylistStatus.SAVING &&
       store != null &&
       (store.isPending() || store.isRunning())) {
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if(expander != null &&
       (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
   * is still busy with an earlier request. The cancel intent is still passed to super, and
   * onHandleIntent then ignores it.
   */
  public @Override int onStartCommand(final Intent intent,
      final int flags, final int startId) {
    if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if(store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if(expander != null) expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   *
   * @param intent The value passed to {@link
   *               Context#startService(Intent)}.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to DAY only when the extra is absent. loadIntent always supplies 0.
        long maxAgeMillis =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY);

        if((null == filename) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation is checked after the load returns. A playlist loaded meanwhile is dropped:
        // it is not broadcast and does not become loadedPlaylist.
        if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          // A null result is reported with the status loadPlaylist left behind: STALE, NOT_FOUND,
          // ERROR_LOADING, or still LOADING when the loader reported failure without throwing.
          if(playlist != null) {
            broadcastLoaded(filename, playlist);
          } else {
            broadcastNotLoaded(filename);
          }
        }
      } else if(ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // This local shadows the static field, which broadcastExpanded later overwrites.
        Playlist loadedPlaylist = getLoadedPlaylist();

        if(null == loadedPlaylist) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String originalPlaylistID = loadedPlaylist.id;

        // Each missing ID defaults to 0. No resource has ID 0, so getStringArray throws for it,
        // which means all four extras must be supplied.
        int filesResID =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResID =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResID =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int typesResID =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        String filename =
          intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, because "".equals(null) is false. savePlaylist then
        // rejects it with ERROR_SAVING.
        boolean save = (!"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist expandedPlaylist = null;

        // Checked before any resources are read, so an earlier cancel skips the work entirely.
        if(cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistID);
          return;
        } else if(loadedPlaylist != null) {
          Resources resources = getResources();

          if(resources != null) {
            // The builder keeps the original id and name and copies the remaining metadata. Tracks
            // come from the four arrays, taken in parallel.
            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

            if(null != expander) {
              String[] files = resources.getStringArray(filesResID);
              String[] titles = resources.getStringArray(titlesResID);
              String[] descriptions = resources.getStringArray(descriptionsResID);
              String[] types = resources.getStringArray(typesResID);

              expander.description = loadedPlaylist.description;
              expander.sourceId = loadedPlaylist.sourceId;
              expander.author  = loadedPlaylist.author;
              expander.image  = loadedPlaylist.image;

              expandedPlaylist =
                  expander.addTracks(files, titles, descriptions, types).build();
            }
          }
        }

        // Catches a cancel from onStartCommand or onDestroy that arrived during addTracks or
        // build.
        if(expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistID);
        } else if(expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first. broadcastExpanded then replaces the static loadedPlaylist,
          // so the later save writes the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastExpanded(originalPlaylistID, expandedPlaylist);

          // Saving runs after EXPANDED has been broadcast, so the final status becomes SAVED or
          // ERROR_SAVING.
          if(save) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylistID);
        }
      } else if(ACTION_SAVE.equals(action)) {
        // Saves whatever is currently stored in loadedPlaylist. Without a prior load or expand,
        // the request ends with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getLoadedPlaylist();

        String filename =
          intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else if(ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * now is taken before the read, so age is measured from the time of the request. For example,
   * with maxAge 86400000 and a timestamp two days old, age is 172800000, which exceeds the limit
   * and gives STALE. A timestamp in the future gives a negative age and is also STALE.
   * FileNotFoundException is caught ahead of its IOException superclass so a missing file gets
   * NOT_FOUND.
   */
  private Playlist loadPlaylist(String filename,
      final long maxAgeMillisecs) {
    Playlist p = null;

    if(null == (store = new Playlist.PlaylistLoader())) return(null);

    try {
      final long now = System.currentTimeMillis();

      store.load(this, filename);
      if(!store.isCancelled() && !store.hasFailed()) {
        long age = now - store.timestamp; // millisecs

        if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return(null);
        }

        p = store.getPlaylist(this);
        // The static loadedPlaylist is not set here. It is set in broadcastLoaded, and only when
        // the load was not cancelled.
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(p);
      }
    } catch(FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch(IOException io) {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return(p);
  }

  /**
   * Sends only the id. Receivers fetch the playlist itself through getLoadedPlaylist, which is why
   * the field is set before sending.
   */
  private void broadcastExpanded(String originalPlaylistID,
      Playlist expandedPlaylist) {
    if(null == expandedPlaylist) return; // fail silently here

    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedPlaylist = expandedPlaylist;

    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Like broadcastExpanded, this stores the playlist statically and sends only the filename and
   * id.
   */
  private void broadcastLoaded(String filename, Playlist playlist) {
    if(null == playlist) return; // fail silently here

    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedPlaylist = playlist;

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    broadcaster.sendBroadcast(intent);
  }

  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Lets receivers tell a stale playlist from a missing file or a read error.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * The status names which operation failed. Filename and id extras are added only when they are
   * non-null. For example, expand errors carry only the id.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if(filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if(playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }

    broadcaster.sendBroadcast(intent);
  }
}
