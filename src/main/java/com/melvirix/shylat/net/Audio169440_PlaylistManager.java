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
 * Loads, expands and saves playlists in the background. Being an
 * {@link IntentService}, it handles one request at a time on a worker thread.
 * <p>
 * The current status is kept in shared preferences. Results are sent as local
 * broadcasts:
 *    broadcast.PLAYLIST_LOADED with the extras FILENAME and PLAYLIST_ID
 *    broadcast.PLAYLIST_NOT_LOADED with the extras STATUS and FILENAME
 *    broadcast.PLAYLIST_EXPANDED with the extra PLAYLIST_ID
 *    broadcast.PLAYLIST_SAVED with the extra FILENAME
 * <p>
 * If an error occurs, a broadcast message is sent with the action
 *    broadcast.ERROR
 * and the extras
 *    extra.STATUS (String)
 *    extra.FILENAME (String), if known
 *    extra.PLAYLIST_ID (String), if known
 * <p>
 * The caller should register a BroadcastReceiver to receive these broadcast
 * messages.
 */
public class Audio169440_PlaylistManager extends IntentService {
	/** Prefix of the actions, the broadcasts and the shared preferences file. */
	private static final String PREFIX = "com.melvirix.shylat.net.Audio169440.PlaylistManager.";

	/**
	 * Starts this service to load a playlist. Interaction with the playlist
	 * should be done via broadcast receivers.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * Starts this service to save the current playlist. Interaction with the
	 * playlist should be done via broadcast receivers. Requests are queued, so a
	 * save started while expanding runs after the expanding is finished.
	 */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * Starts this service to create an expanded playlist from the current one,
	 * optionally saving it afterwards.
	 */
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * Cancels a load, save or expand currently being done. Interaction with the
	 * playlist should be done via broadcast receivers.
	 */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Broadcast when a playlist is loaded into memory. The extras returned are
	 * {@link #EXTRA_FILENAME} (String) and {@link #EXTRA_PLAYLIST_ID} (String).
	 */
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast when a playlist is saved. The extra returned is
	 * {@link #EXTRA_FILENAME} (String).
	 */
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast when a playlist expansion is complete. The extra returned is
	 * {@link #EXTRA_PLAYLIST_ID} (String).
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast when an error occurs. The extras returned are
	 * {@link #EXTRA_STATUS} (String), {@link #EXTRA_FILENAME} (String),
	 * {@link #EXTRA_PLAYLIST_ID} (String).
	 */
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Broadcast when a playlist is not loaded. The extras returned are
	 * {@link #EXTRA_STATUS} (String) and {@link #EXTRA_FILENAME} (String).
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** The shared preferences file used. */
	private static final String PREFS = PREFIX;

	/**
	 * The key to use in shared preferences for storing the current playlist
	 * status.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/** The (file)name of the playlist being loaded or saved. */
	public static final String EXTRA_FILENAME = "com.melvirix.shylat.net.PlaylistManager.extra.FILENAME";

	/** The unique ID of the playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.melvirix.shylat.net.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An extra indicating the status of the playlist manager, as returned by
	 * certain broadcast messages.
	 */
	public static final String EXTRA_STATUS = "com.melvirix.shylat.net.PlaylistManager.extra.STATUS";

	/**
	 * Extra for the {@link #ACTION_EXPAND} intent which contains the resource ID
	 * for the array of file names of songs to use when expanding the playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for the {@link #ACTION_EXPAND} intent which contains the resource ID
	 * for the array of song titles to use when expanding the playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for the {@link #ACTION_EXPAND} intent which contains the resource ID
	 * for the array of song descriptions to use when expanding the playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for the {@link #ACTION_EXPAND} intent which contains the resource ID
	 * for the array of track types to use when expanding the playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An indicator to be used after an expansion if we need to save the expanded
	 * playlist to disk.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The maximum age of a playlist in milliseconds when trying to load it.
	 * Defaults to 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The default value for EXTRA_MAX_AGE_MILLISECS, one day, in milliseconds.
	 */
	private static final long MAX_AGE_DEFAULT = 86400000; // 1000 * 60 * 60 * 24

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/**
	 * The object that loads and saves playlist files. Set anew for each load or
	 * save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The object that creates expanded playlists. Set anew for each expand
	 * operation.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/** Set when an {@link #ACTION_CANCEL} request has arrived. */
	private volatile boolean cancelled;

	/** A broadcast manager for sending the result broadcasts. */
	private LocalBroadcastManager broadcastManager;

	/** Indicates the current status of the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Constructor. Names the worker thread after this class. */
	public Audio169440_PlaylistManager() {
		// IntentService runs every queued request on one worker thread named by this string.
		super("Audio169440_PlaylistManager");
	}

	/**
	 * Creates an intent to start this service with the action
	 * {@link #ACTION_LOAD}, allowing a playlist of any age.
	 * @param context a context for creating the intent.
	 * @param filename the file name of the playlist file.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing the service class makes this an explicit intent for this service only.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio169440_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off; intents without this extra get MAX_AGE_DEFAULT instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from storage, updating the status on certain types of
	 * errors.
	 * @param filename the (file)name of the playlist file.
	 * @param maxAge the maximum allowed age of the playlist, in milliseconds. A
	 * value of 0 or less will allow a playlist of any age to be used.
	 * @return the playlist loaded into memory if it was successful, or null
	 * otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null when the file is stale, missing, unreadable, or the loader was cancelled or
		// failed.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		// If the loader was cancelled or failed, the status is left unchanged, so it remains
		// LOADING.
		if (loader != null) {
			try {
				// Taken before the load so that the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = (now - loader.timestamp);
					// Only a positive maxAge is checked, and a timestamp in the future counts as
					// stale. With the default 86400000, a file written 25 hours ago has age
					// 90000000 and is reported STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						// The status becomes FRESH before AudioService is told, so it already
						// reads FRESH if AudioService checks it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the status of the playlist manager from shared preferences.
	 * @param context a context for giving us access to the shared preferences
	 * we use. Can be either an activity or an application context.
	 * @return the status, or UNKNOWN if it couldn't be obtained.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a constant, so
			// renaming a constant breaks values already stored.
			status = PlaylistStatus.valueOf(settings.getString(
				PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns a string that can be used as a prefix for constant fields.
	 * @return the prefix string.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist the new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives this service instance and is shared with
		// every caller in the process.
		currentPlaylist = playlist;
	}

	/**
	 * Saves a song playlist to disk. A broadcast is sent out when the save
	 * operation completes, indicating success or failure.
	 * @param playlist the playlist to save.
	 * @param filename the name to save the playlist with.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			// With a null filename, the error broadcast carries no FILENAME extra.
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the current status of the playlist and stores it in shared
	 * preferences. This does not broadcast any changes.
	 * @param status the new status.
	 */
	private void updateStatus(PlaylistStatus status) {
		// broadcastError reads this field, so the status must be updated before any error is
		// broadcast.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	/**
	 * Broadcasts a message indicating that the playlist has been saved.
	 * @param filename the file name that the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves an enumeration value to shared preferences.
	 * @param key key to use.
	 * @param value the value.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings =
			getSharedPreferences(PREFS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a general error message. This is done when loading, expanding
	 * or saving fails or is cancelled. The intent has the extras
	 * {@link #EXTRA_STATUS}, and possibly {@link #EXTRA_FILENAME} and
	 * {@link #EXTRA_PLAYLIST_ID}.
	 * @param filename the filename of the playlist.
	 * @param playlistId the unique ID of the playlist.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always present; the filename and ID are added only when they are not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether or not the playlist is currently expanding.
	 * @param context a context for obtaining information from shared
	 * preferences.
	 * @return true if we're expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the playlist is currently loading or expanding.
	 * @param context a context for obtaining information from shared
	 * preferences.
	 * @return true if we're either loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the playlist is currently saving or expanding.
	 * @param context a context for obtaining information from shared
	 * preferences.
	 * @return true if we're either saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	};

	@Override
	public void onDestroy() {
		// While the status is SAVING, a running save is not marked cancelled and is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the queued load, expand, save and cancel requests on the worker
	 * thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each request resets the status before its work, so the stored value describes the
			// latest request.
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
				Playlist playlist = null;
				// A null or empty filename fails at once without creating a loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel arriving during the load is seen here through the flag set by
				// onStartCommand or the loader's state.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader was
					// cancelled or failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a playlist already loaded or set; without one it fails with no
				// IDs in the broadcast.
				Playlist primary = currentPlaylist;
				String playlistId = null;
				if (primary != null) {
					playlistId = primary.id;
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// resource IDs of the string arrays describing the tracks
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, primary.id);
					return;
				} else if (primary != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(primary.id, primary.name);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the primary playlist's ID, name and
							// other fields; only the tracks are added.
							expander.description = primary.description;
							expander.category = primary.category;
							expander.author = primary.author;
							expander.comment = primary.comment;
							playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after building because onStartCommand can cancel the builder while
				// addTracks runs.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on the same worker thread, after the EXPANDED broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this request runs; a null playlist
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while the worker
		// may still be busy, so a cancel can reach a running load or expansion.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
