/*
 * Shows an audio playlist in a RecyclerView beneath player controls and drives playback by sending
 * intents to AudioService, which onStart binds and onStop unbinds along with AudioCacheService.
 * The playlist is built from resource arrays in onCreate or, when expandable, loaded and expanded
 * by Audio169437_PlaylistManager, whose results arrive as local broadcasts and are then shared
 * with the service. Player state returns through AudioServiceReceiver broadcasts and a one-second
 * progress poller. Shuffle and repeat modes live in shared preferences, and setting a track as a
 * sound first passes write-settings and storage permission steps.
 */
package com.melvirix.shylat.net;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * An activity that plays a playlist of audio items
 *
 * @see AudioService
 * @see AudioItem
 * @see Playlist
 */

public class Audio169437
extends AndromoActivity
implements View.OnClickListener,
		   PlaylistAdapter.ItemClickListener,
		   PlaylistAdapter.ItemContextMenuListener
{

	private static boolean enabled = true;

	// shared over all instances
	private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();

	// player views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Background color for the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady only when that color is not -1.
	 */
	private int controlsColor;
	private String statusText; // remembered separately because the textView might not be up to date

	// track info dialog
	private View trackInfoView;
	/* package */ int trackInfoScrollY;

	// state variables
	/* package */ boolean showingTrackInfo;
	/**
	 * Texts shown by the track info dialog. setTrackInfo or the track info callback fills them,
	 * onPrepareDialog draws them, and they are written to the instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/* package */ volatile String lastBadUri;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefreshAction
	 * removes that item; startRefreshAnimation checks it before changing the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested while no refresh item existed yet;
	 * onCreateOptionsMenu starts the animation once the item is created, and the flag is saved
	 * across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for a fresh start that did not come from a notification. It asks for track 0 to be
	 * played once both the playlist and the service are available, and is then cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the playlist comes from Audio169437_PlaylistManager instead of being built directly;
	 * it also decides whether onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;

	// Set to true in onRetainCustomNonConfigurationInstance, false in onPause.
	private boolean retainingInstance;

	// Request code constants
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	// dialog ids
	/* package */ static final int ID_TRACK_INFO = 2;
	/* package */ static final int ID_GET_ORDINARY_TRACK_INFO = 3;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * Each receiver is created and registered in onStart, then unregistered and set to null in
	 * onStop, so a null value means it is not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Local broadcast manager used to communicate with the audio service */
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means nothing is pending. pendingTrackIndex holds the chosen track's playlist index.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast already on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Starting values are replaced by applyThemeColors from onCreate. The active color tints the
	 * playback controls and enabled mode indicators; the inactive color tints indicators that are
	 * off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * bindRequested is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStop unbinds in either case, including a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * The activity's playlist. It can be replaced by the service's instance when the service
	 * already holds the same playlist, or by the manager's instance after a load or expand
	 * broadcast.
	 */
	private Playlist playlist;

	/**
	 * Feature switches. The first four gate the ringtone, notification, alarm and share entries of
	 * the item context menu; the last gates the share action of the options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Started by the cache connection each time it connects, and cancelled in onStop so its loop
	 * stops early.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and kept in
	 * the instance state.
	 */
	private boolean needRefreshAction;

	// cache service
	private boolean cacheBound;

	// audio service
	private AudioService audioService;
	/**
	 * Both references come from the binders of the service connections. audioCacheService is null
	 * until the cache service connects and after onStop, and several callers then fall back to
	 * intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	// on/off state of the blinking time display
	private boolean blinkState = false;

	/**
	 * Created with the activity and tied to the looper of the thread that created it. Dialog
	 * changes from the track info callbacks are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 means it could not be read.
	 */
	private int rotation = -1;

	/**
	 * Also saved in the instance state while a track info fetch is running, so onCreate can tell
	 * that the dialog was in progress.
	 */
	AudioItem contextItem; // current item for context menu dialog
	/* package */ InfoFetchTask currentInfoTask;

	/**
	 * Index from the "AutoPlayTrack" extra, or -1 for none. refreshPlaylistView or the service
	 * connection consumes it once and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private AudioCache pendingRequest;

	/* package */ int appNameResId = -1;

	/**
	 * Blinks the time display
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view between visible and invisible, so repeated runs make
			// the current time flash while playback is paused.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/*
	 * Creates the share text for an item: the title with its details, or the
	 * source if there is no title.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds the text in one of three shapes: the title with details in parentheses, the title
		// followed by the source URI for remote items, or just the URI when there is no title.
		// With no item, or with neither title nor URI, an empty string is passed to the
		// listening_to format.
		String s = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				// We have a title. If we have any details, add them in parentheses.
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// Details are joined with ", " in artist, album, year order, skipping missing
				// ones. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; with
				// only album "LP" it gives "Song (LP)".
				if (haveArtist || haveAlbum || haveYear) {
					String details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}
					}
					// Here if we do NOT have an artist.
					else if (!haveAlbum) {
						// Neither artist nor album, so only the year can go in the parentheses, as
						// in "Song (1999)".
						if (haveYear) {
							details += year;
						}
					}
					// Here if we have an album but no artist.
					else {
						details += album;
						if (haveYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}

				// A remote item gets its source URI after a space, so "Song (A)" becomes "Song (A)
				// " followed by the URI.
				if (item.isRemote()) {
					s = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else {
					s = title;
				}
			}
			else {
				// Without a title the source URI alone is used; an empty or null URI leaves the
				// text empty.
				final String source = item.uri;
				if ((source != null) && (source.length() > 0)) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Lower-cases "Audio" and adds a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		final String EVENT = "Audio";
		return EVENT.toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.melvirix.shylat.net.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Resumes a ringtone, notification or alarm request after the user returns from the system
	 * write-settings screen, which requestWriteSettingsPermission opened with request code 50.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The screen's result code is not used; canWriteSettings is checked again to learn whether
		// the user granted the permission.
		if (requestCode == 50) {
			// Activity result for write settings permission request
			if (canWriteSettings()) {
				// Both values were stored before the screen was opened. With them, the chain
				// continues to the storage permission step for the same track and sound type.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Refused: the pending request is dropped so no later result can act on it.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Every result, including code 50, is also passed to the base activity.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager sound type to its display label for the error toasts of
	 * setTrackAsSound; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Asks Audio169437_PlaylistManager to load the playlist file "Audio169437_playlist.json"
	 * within the given maximum age. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.melvirix.shylat.net.Audio169437.PlaylistManager.action.LOAD", null, this, Audio169437_PlaylistManager.class);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio169437_playlist.json");
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches clicks on the player buttons and mode indicators by view id; each branch returns,
	 * so only one action runs per click.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();
		// Play is ignored until the audio service is bound. The service first receives this
		// activity's playlist and start index 0, then a play intent for the current playlist
		// position, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				final Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(
					"com.melvirix.shylat.net.extra.TRACK_INDEX",
					(this.playlist != null) ? this.playlist.currentIndex() : 0);
				intent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Play", "Audio169437");
			}
			return;
		}

		if (id == R.id.pause) {

			if (audioService != null) {
				final Intent intent =
					new Intent(audioService.getPauseAction(), null, Audio169437.this,
							   audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.stop) {

			if (audioService != null) {
				final Intent intent =
					new Intent(audioService.getStopAction(), null, Audio169437.this,
							   audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.prev) {

			// Previous and next go through the service only while it plays this playlist.
			// Otherwise only the local selection moves, and the list is redrawn so the highlighted
			// row follows.
			if (isPlayingPlaylistTrack()) {
				// Switch to previous track.
				final Intent intent =
					new Intent(audioService.getPrevAction(), null, Audio169437.this,
							   audioService.getClass());
				startService(intent);
			}
			// If we are not playing a track of the current playlist, just change the playlist.
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (id == R.id.next) {

			if (isPlayingPlaylistTrack()) {
				// Switch to next track.
				final Intent intent =
					new Intent(audioService.getNextAction(), null, Audio169437.this,
							   audioService.getClass());
				startService(intent);
			}
			// If we are not playing a track of the current playlist, just change the playlist.
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
		// on and is switched off.
		if (id == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
		// mode.
		if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// Responds to a click on an item of the playlist.
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.track("Audio", "Play", "Audio169437");
	}

	/**
	 * Builds the long-press menu of a playlist row. The group id encodes the action and the item
	 * id the row's playlist index, and onContextItemSelected decodes both: group 6 is track info,
	 * 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.get(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry is only offered when the row has an item; a missing item
				// still gets the header and the sound and share entries.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is only offered where hasTelephony reports phone support.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the row context menu: the group id selects the action and the item id is the
	 * playlist index. It returns true for each known group, even when that group's guards skip the
	 * action; an item id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		// The ID is the item's position in the current list.
		final int groupId = item.getGroupId();

		switch (groupId) {
			// The item is stored before showDialog because onPrepareDialog reads contextItem to
			// start fetching its metadata.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.get(id);
					if (audioItem != null) {
						contextItem = audioItem;
						showDialog(ID_GET_ORDINARY_TRACK_INFO);
					}
				}
				break;
			// Sound entries first need permission to write system settings. Without it the user is
			// sent to the system screen and onActivityResult continues; with it,
			// requestStorageAndSet checks the storage permission next.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_SET_RINGTONE, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_SET_NOTIFICATION_SOUND, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_SET_ALARM_SOUND, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
					}
				}
				break;
			case 4:
				if (showShareOption) {
					// Shares buildNowPlayingText for the selected row, or the app name in the
					// listening_to text when that comes out empty. A missing playlist or item
					// gives an error toast instead.
					Intent shareIntent = null;
					String trackInfo;
					if (playlist != null) {
						final AudioItem clickedItem = playlist.get(id);
						if (clickedItem != null) {
							trackInfo = buildNowPlayingText(clickedItem);
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Downloads a streamable, non-live track and passes along a PendingIntent that plays
			// it through AudioService. That intent carries the track index, the playlist id, the
			// manager's preferences name, the title, and a second PendingIntent that reloads the
			// playlist.
			case 11: {
					// Download the track and have the audio service play it when done.
					if (playlist != null) {
						final AudioItem audioItem = playlist.get(id);
						if ((audioItem != null) && audioItem.isStreamable() && !audioItem.type.isLive()) {
							// Fresh request codes from IdGenerator keep each PendingIntent
							// distinct. With flags 0, an equal intent under a reused request code
							// would return the existing PendingIntent with its old extras.
							final int requestCode = IdGenerator.next();
							final Playlist playlist = this.playlist;
							final String title = audioItem.title;
							final Intent autoPlayIntent =
							new Intent("com.melvirix.shylat.net.audio.action.PLAY", null,
									this, AudioService.class);
							autoPlayIntent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", id);
							autoPlayIntent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								autoPlayIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_ID", playlist.id);
							}
							autoPlayIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_MANAGER_PREFIX", Audio169437_PlaylistManager.getPrefsName());

							if ((title != null) && !title.isEmpty())  {
								autoPlayIntent.putExtra("com.melvirix.shylat.net.extra.TITLE", title);
							}

							// Pending intent that reloads the playlist
							final Intent playlistLoadIntent = Audio169437_PlaylistManager.createLoadIntent(this, "Audio169437_playlist.json");
							autoPlayIntent.putExtra(
								"com.melvirix.shylat.net.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

							final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (autoPlayPendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// URI, autoplay flag and PendingIntent go to AudioCacheService as
								// a DOWNLOAD intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(
										audioItem.uri, false, true, autoPlayPendingIntent);
								}
								else {
									final Intent downloadIntent = new Intent(
										"com.melvirix.shylat.net.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.track("Audio", "Play", "Audio169437");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				// Cache the track if it's streamable and not a live stream
				if (playlist != null) {
					final AudioItem fileItem = playlist.get(id);
					if ((fileItem != null) && fileItem.isStreamable() && !fileItem.type.isLive()) {
						// Without a bound cache service, the download is started as an intent with
						// autoplay off.
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent(
								"com.melvirix.shylat.net.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", fileItem.uri);
							downloadIntent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.download(fileItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; without it the selection
				// does nothing.
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem stopItem = playlist.get(id);
					if (stopItem != null) {
						audioCacheService.cancelDownload(stopItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the selected row and record a play event.
			case 14:
			case 15:
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Play", "Audio169437");
				break;
			case 16:
				// Pause streaming
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					// Only acts when the row is the current track of the playlist the service is
					// playing; autoplay is also turned off.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop streaming
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Reset the track's progress
				if ((audioService != null) && (playlist != null)) {
					boolean updated = false;
					// For the track the service is on, playback seeks back to 0 and its stored
					// progress is cleared. For any other track only the stored progress is
					// cleared, which needs the cache service. The list is redrawn only when
					// something was reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.uriAt(id), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.uriAt(id), 0);
						updated = true;
					}
					if (updated) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					final AudioItem deleteItem = playlist.get(id);
					if (deleteItem != null) {
						// Deleting the cached file uses the bound service when present, otherwise
						// a DELETE intent with the same URI.
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent(
								"com.melvirix.shylat.net.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCachedFile(deleteItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection as consumed.
		return true;
	}

	/**
	 * Sets up the views and the playlist. The order matters: the controls stub is inflated before
	 * its buttons are looked up, and saved state is restored before the playlist load age is
	 * chosen. An expandable playlist is loaded asynchronously by the manager, others are built at
	 * once from resource arrays, and nothing is loaded while the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken here so that onStart can register the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio169437_activity_title);

		//Load player inc layout
		final ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id of the inflated layout's root instead of replacing it with
			// an id set on the stub.
			playerControlsStub.setInflatedId(View.NO_ID);
			final View inflatedView = playerControlsStub.inflate();
			// Hide the stub if nothing was inflated.
			if (inflatedView == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}

		// Set the click listeners on the player buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Set up notifiers for the shuffle and repeat indicators
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Set the recycler view to use a linear layout
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list has a fixed size and lays rows out vertically through the LinearLayoutManager,
		// whose first visible position saveListPosition stores.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set the app name resource if not already set
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameId(this);
		}

		// A fetch still running at save time, shown by a saved contextItem, counts as the dialog
		// showing, so the reload below uses a maximum age of 0.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;

			// Restored from the same key onSaveInstanceState writes; isNewUri compares stream URIs
			// with it.
			lastBadUri = savedInstanceState.getString("LastBad7Html");

			contextItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (contextItem != null) {
				wasShowingTrackInfo = true;
			}

			// Restore the dialog's strings
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitleText also sets statusText again, so later comparisons with the no_track
			// text see the restored value.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			// Notification and auto-play extras of the launching intent; without an intent both
			// keep their defaults of false and -1.
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification =
				startIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is only wanted on a fresh start; a recreation or a launch from the
		// notification leaves playback as it is.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// If the playlist manager is loading or expanding, wait for its broadcast.
		if (!Audio169437_PlaylistManager.isLoadingOrExpanding(this)) {

			// The track type and file arrays decide whether the playlist needs expanding through
			// the manager.
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio169437_track_types, R.array.Audio169437_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved playlist up to 86400000 ms (24 hours) old is accepted; with the
				// track info dialog showing or loading, 0 is passed instead.
				startPlaylistLoad((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the saved shuffle and repeat modes and the activity class name as playlist id.
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio169437/playlist_642631_601768_169437";
				final Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio169437_track_files, R.array.Audio169437_track_titles, R.array.Audio169437_track_descriptions, R.array.Audio169437_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start, expandability is computed so the menu knows whether to offer
			// refresh; on recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio169437_track_types, R.array.Audio169437_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner while the manager is expanding; startRefreshAnimation
			// defers it until the menu exists.
			if (Audio169437_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the activity to respond to the volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its layout; onDelayedAdLoad repeats this.
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the rotation at the start
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, in which case rotation stays -1.
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 selects the toolbar theme's colors; onToolbarSwatchReady may call again later with a
		// swatch color.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two dialogs on first use. The track info dialog keeps its inflated view in
	 * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll position
	 * from. The progress dialog waits while a metadata task runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case ID_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing showingTrackInfo on OK or cancel keeps the dialog from being
						// shown again after a recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			}
			break;

			case ID_GET_ORDINARY_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task with interruption and
				// removes the dialog, so the next showDialog creates a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentInfoTask != null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							contextItem = null;
							removeDialog(ID_GET_ORDINARY_TRACK_INFO);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon; with showShareAction false it
		// is removed.
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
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

		// The refresh action is only shown for an expandable playlist.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a refresh animation that was requested before this item existed.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled with interruption, and the item and service
		// references are dropped before the base class tears down.
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		contextItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Returning false passes an item on to the base class as well; this
	 * happens for the shuffle items, for unknown ids, and for the repeat items when no playlist is
	 * loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The list position is saved before the expand, so refreshPlaylistView can scroll back
			// to it when the expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Refresh", "Audio169437");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			//Share the current song
			case R.id.share: {
				String trackInfo = "";

				// With a track in the service, the share text uses its title (except the no_track
				// placeholder) plus the source URI for a remote item. Without one it falls back to
				// the playlist's current item, and finally to the app name.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}

					// Add the source if the item has details
					final AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1)) {
					trackInfo = buildNowPlayingText(playlist.currentItem());
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items change the mode without a toast and report unhandled, so the base
				// class also sees them.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			//Stop playing audio
			case R.id.stop:
				// Stop is sent only when the service is bound, but counts as handled either way.
				if (audioService != null) {
					final Intent controlIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
				handled = true;
				break;

			default:
				handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position and playback state on every pause, and marks that no
	 * configuration-change retain is in progress.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs before each showing of a dialog. For track info it fills the title and shows each of
	 * the artist, album, year, stream and description sections only when its text is non-empty.
	 * For the progress dialog it starts the metadata fetch for contextItem, choosing a task by the
	 * kind of item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == ID_TRACK_INFO) {
			// Text is set only while showingTrackInfo is true and the view exists; otherwise the
			// dialog keeps whatever it showed before.
			if (showingTrackInfo && (trackInfoView != null)) {
				// Update the displayed text
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text instead of a blank
					// line.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections all follow one rule:
				// non-empty text makes the heading, divider and text visible, while null or empty
				// hides all three with GONE so no blank space remains.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}


				// Shoutcast metadata
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descrText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descrText != null) {
						descrText.setText(trackInfoDescription);
						descrText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The saved scroll offset is applied in a posted runnable, after the newly
						// set description has been laid out; ScrollView limits scrollTo to the
						// laid-out content height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descrText != null) {
						descrText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == ID_GET_ORDINARY_TRACK_INFO) {

			// The item is copied into a local so the callbacks below keep it after contextItem is
			// cleared.
			final AudioItem item = contextItem;
			if (item != null) {

				if (item.type.isLive()) {
					// A live stream whose URL equals lastBadUri skips the remote fetch and shows
					// empty metadata. A null source also skips the fetch, because isNewUri
					// returns false for it.
					if (isNewUri(item.uri)) {
						// Fetch the stream's metadata in a task
						contextItem = item;
						// Live streams fetch remote stream metadata, and the listener is given
						// this activity and the item.
						final RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio169437_TrackInfoLoadListener(this, item));
						currentInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
					else {
						showTrackInfoDialog(item, ShoutcastMetadata.empty());
					}
				}
				else {
					contextItem = item;
					// Shared by the asset and file tasks. It clears the task state, then posts the
					// swap from the progress dialog to the info dialog. A null result is treated
					// as empty info, and an empty title falls back to the item's own title.
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							final TrackInfo t = (info != null) ? info : new TrackInfo(); final String title = t.title, artist = t.artist, album = t.album, year = t.year;
							currentInfoTask = null;
							contextItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(ID_GET_ORDINARY_TRACK_INFO);
										// Stream data is blanked and the scroll position reset, so
										// the new dialog opens at the top without stale metadata.
										trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(ID_TRACK_INFO);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						final AssetFileTask assetTask = new AssetFileTask(callback);
						currentInfoTask = assetTask;
						try {
							// Use the asset file reference
							String filePath = item.uri;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							final String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							final AssetFileDescriptor afd = getAssets().openFd(filePath);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ioe) {
							// If the asset cannot be opened, the dialog still appears, filled by
							// setTrackInfo from the item's title and description with empty stream
							// metadata.
							ioe.printStackTrace();
							currentInfoTask = null;
							contextItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(ID_GET_ORDINARY_TRACK_INFO);
										setTrackInfo(item, ShoutcastMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(ID_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						// Any other item is read from its URI by a file metadata task.
						final FileMetadataTask fileTask = new FileMetadataTask(callback);
						currentInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// With no item to query, the progress dialog is only removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(Audio169437.ID_GET_ORDINARY_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes before the menu is shown; any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Select a sub-menu item based on the current state
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem subMenuItem = subMenu.findItem(repeatModeItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the only values getSoundTypeName
		// accepts. pendingTrackIndex is the track index.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				// An empty grantResults array, as for an interrupted request, is treated like a
				// denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared after every result, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Refreshes the ad and resyncs an expandable playlist when the activity comes back from
	 * stopped. Status EXPANDED starts a new expand and SAVED a reload with a 24-hour limit; other
	 * statuses are left alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus playlistStatus = Audio169437_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sets retainingInstance; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and title state. contextItem is saved only while a fetch is pending, and
	 * onCreate treats its presence as the info dialog having been shown. The scroll offset is
	 * written only while the info dialog shows; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (contextItem != null) {
			savedState.putParcelable("GettingTrackInfo", contextItem);
		}
		savedState.putString("LastBad7Html", lastBadUri);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// Save the scroll position of the track info dialog
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bind to the audioService
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start. The START action intent with player type 0 and
		// BIND_AUTO_CREATE create the service if needed, and playerConnection completes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent startIntent = new Intent(
				"com.melvirix.shylat.net.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheBound takes the result of bindService, so a failed bind is tried again on the next
		// start.
		if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Registered with the LocalBroadcastManager, so only broadcasts sent through that manager
		// in this process arrive.
		if (audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.melvirix.shylat.net.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.melvirix.shylat.net.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.melvirix.shylat.net.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.melvirix.shylat.net.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Register a receiver for setting ringtones
		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.melvirix.shylat.net.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Register a receiver for playlist events
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Runs with whatever service reference is held; onServiceConnected refreshes the views
		// again once the service is bound.
		updatePlayerViews();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio169437_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		// Cancelling the cache task makes its loop stop at the next track.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are cleared so onStart binds again. audioService is kept, unlike the cache
		// service reference, which is set to null.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) { unbindService(cacheConnection); cacheBound = false; audioCacheService = null; }

		if (audioServiceReceiver != null) {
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

		// View references are dropped so the next updatePlayerViews and setTrackTitleText look
		// them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int audioPlayerColor, int toolbarColor) {
		// -1 means no player color. The toolbar color still goes to applyThemeColors, where -1
		// selects the theme colors.
		if (audioPlayerColor != -1) {
			this.controlsColor = audioPlayerColor;

			final LinearLayout topGroup = (LinearLayout)findViewById(R.id.music_controls);
			if (topGroup != null) {
				topGroup.setBackgroundColor(this.controlsColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio169437_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reports the parent as reachable when the shared theme checker finds the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.check(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Applies a shuffle mode to the activity playlist and the service playlist, redraws the list
	 * and the indicator, stores the mode and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Turn shuffle on or off in the current playlist of the activity
		Playlist activityPlaylist = this.playlist;
		if (activityPlaylist != null) {
			// The activity playlist gets the mode and, when shuffling, is reordered at once;
			// switching back to SEQUENTIAL only sets the mode here.
			activityPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				activityPlaylist.shuffle();
			}
		}

		// Turn shuffle on or off in the current playlist of the service
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service playlist unless it matches the activity's playlist.
				if ((activityPlaylist == null) || !servicePlaylist.matches(activityPlaylist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// update the shuffle indicator
		updateShuffleIndicator(shuffleMode);

		// Save the playlist mode to the preferences.
		final SharedPreferences prefs = getAppPreferences();
		// The mode is stored by enum name under PLAYLIST_MODE with a synchronous commit.
		// getShuffleMode reads this key first, so it takes precedence over the playlist fields.
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu paths pass null, so only indicator clicks show a toast.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service through setRepeatMode and on the activity playlist
	 * directly, updates the indicator, stores the enum name under REPEAT_MODE and shows the
	 * optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// update the repeat indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode to the preferences.
		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// Shows a confirmation dialog with the given message.
	private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonlistener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener gets both buttons and tells them apart by its button argument;
		// dismissing with back calls cancelListener instead.
		final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, buttonlistener)
			.setNegativeButton(android.R.string.cancel, buttonlistener)
			.setOnCancelListener(cancelListener);

		final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	  If on is true and a track of this playlist is playing, shows the pause
	  button instead of the play button. Otherwise shows the play button
	  instead of pause.
	*/
	private void updatePlayPauseButtons(boolean on) {
		// Even while playing, the play button stays shown when the service is busy with another
		// playlist.
		on = on && isPlayingPlaylistTrack();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (on) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (on) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF uses the plain repeat icon in the inactive color; ONE_TRACK uses the repeat-one
			// icon and ALL_TRACKS the plain icon, both in the active color.
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * False for null and for the URI recorded in lastBadUri.
	 */
	private boolean isNewUri(String url) {
		return (url != null) && !url.equals(lastBadUri);
	}

	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or missing storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True whenever the service holds this playlist, whether playing, paused or stopped. Receivers
	 * and controls use it to ignore the service while it serves another playlist.
	 */
	private boolean isPlayingPlaylistTrack() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The cache service resolves the file name to a path; an unbound service or an empty name
	 * gives false.
	 */
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	private void requestWriteSettingsPermission(int requestCode, int id) {

		// Stored before the dialog so onActivityResult can continue with the same request after
		// the settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = id;

		final String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Open the system settings screen to grant write settings permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings screen for this package with request code
							// 50, which onActivityResult checks.
							intent.setData(Uri.parse("package:com.melvirix.shylat.net"));
							startActivityForResult(intent, 50);
							break;
						// Cancel, or any other button, drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}

		);
	}

	/*
		Shows a message in a toast. If the message is empty or null, does nothing.
	*/
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// The toast is created once with empty text and then reused.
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
	 * Computes the active and inactive colors and tints the controls. A color of -1 takes the
	 * primary text color of the toolbar theme; without a toolbar theme, the previous activeColor
	 * stays. The inactive color is the theme's secondary text color derived from the active one,
	 * or equals the active color when there is no theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// Use the accent color of the toolbar theme
			final int themeResource = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				this.activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themeFor(this, themeResource));
			}
		}
		else {
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;
		final int themeResource = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
		if (themeResource != 0) {
			this.inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themeFor(this, themeResource), this.activeColor);
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}
		final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Mode indicators start out inactive here; updateShuffleIndicator and
		// updateRepeatIndicator later switch enabled ones to the active color.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 Sets a track of the playlist as ringtone, notification sound or alarm sound.
	 @param id The index of the track
	 @param type The type of sound to set (1 ringtone, 2 notification, 4 alarm).
	 */
	private void setTrackAsSound(int id, int type) {

		// Checks, in order: mounted storage, a loaded playlist, a valid index, a non-live item,
		// and telephony for ringtones. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// If the index is valid, get the item. If not, use null.
				final AudioItem audioItem = playlist.isValidIndex(id) ? playlist.get(id) : null;
				if (audioItem != null) {

					if (audioItem.type.isLive()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// SetRingtoneService receives the item, the playlist folder and the type;
						// its result arrives as a RINGTONE_SET or ERROR broadcast.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	// Fills the track info fields from the item and its stream metadata
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		String shoutcast;
		// The stream metadata is compared by identity with the shared empty instance, so only a
		// real result adds stream details.
		if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
			final String lineSeparator = System.getProperty("line.separator");
			// A stream title goes below the item title after a blank line: item "Radio" with
			// stream title "Song" gives "Radio", two line separators, then "Song".
			trackInfoTitle = metadata.getTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + metadata.getTitle() :
				item.title;
			// The stream section lists online status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, one per line; any nonzero online value
			// counts as online.
			shoutcast = new StringBuilder()
				.append(getString(metadata.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(
					R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners),
					Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared, and the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from onPrepareDialog with the empty metadata for a URI matching lastBadUri, and
	 * package-visible for other callers. It clears the task state at once, then posts the swap
	 * from the progress dialog to the info dialog onto the handler.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata) {
		currentInfoTask = null;
		contextItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Audio169437.ID_GET_ORDINARY_TRACK_INFO);
					setTrackInfo(item, metadata);

					// Start with the scroll position at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(ID_TRACK_INFO);
					isNewUri(item.uri);
				}
			});
		}
	}

	/**
	 * Second step of setting a sound: it makes sure the app may write external storage, asking for
	 * permission when needed, then calls setTrackAsSound. The request code doubles as the
	 * permission request code, so onRequestPermissionsResult can map it back to a sound type.
	 */
	private void requestStorageAndSet(int requestCode, int id) {

		// Stored first, since the rationale dialog and the permission result both read these
		// values later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = id;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the system advises a rationale, a confirmation dialog comes first; the request
			// is made only on OK, using the value of pendingRequestCode at that moment.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request permission to write to external storage
									ActivityCompat.requestPermissions(
											Audio169437.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);

			}
			else {
				// Without a rationale, the permission is requested directly.
				ActivityCompat.requestPermissions(this,
												  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												  requestCode);
			}
		}
		else {
			// We already have permission
			switch (requestCode) {
				// Already granted: the sound is set at once and the pending state cleared.
				case REQUEST_SET_RINGTONE:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Selects track i in the activity playlist and asks the service to play it from this playlist.
	 * The adapter's item at the same index must exist and the service must be known; otherwise
	 * only the selection changes.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(i) : null;
		// Autoplay is switched off and the start index reset before the play intent names track i.
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent autoPlayIntent =
				new Intent(
					audioService.getPlayAction(),
					null,
					this, audioService.getClass());
			autoPlayIntent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", i);
			startService(autoPlayIntent);

			// Make sure the track title is reset
			trackTitleView = null;

			// trackTitleView was cleared just before, so updatePlayerViews writes the service's
			// title. Without a live connection the play intent is also used to bind again, and
			// playerConnection refreshes the views.
			if (!serviceBound) {
				bindRequested = true;
				bindService(autoPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerViews();
			}
		}
	}

	/**
	 * Before Android M (API 23) there is no runtime check and the method returns true; from M on,
	 * Settings.System.canWrite reports the current grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Counts as having telephony when no TelephonyManager is available or the phone type is
	 * anything but PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Mode preferences are kept under one fixed name, separate from the per-activity preferences
	 * that hold the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.melvirix.shylat.net.AudioActivity", MODE_PRIVATE);
	}

	/**
		Loads the playlist ordering mode from SharedPreferences. If it is not
		available, takes it from the current playlist, then from the player,
		and finally uses the default.
	*/
	private Playlist.ShuffleMode getShuffleMode() {
		// loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and
		// service fallbacks are reached only when no preferences object is returned.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

	/**
	 * Same lookup as getShuffleMode, for the repeat mode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// The stored text must be a constant name of the enum; valueOf throws
			// IllegalArgumentException for any other text.
			final String savedShuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleString);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final String savedRepeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedRepeatString);
		}
		return repeatMode;
	}

	private void restoreListPosition() {
		// Per-activity preferences, where saveListPosition writes listIndex; 0 is used when none
		// is stored.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or row 0 when there is none (NO_POSITION).
			// The playlist's playback state and current index are saved alongside it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on the first call and swapping its
	 * playlist afterwards. It then scrolls to the saved position and runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio169437));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Start a pending auto play if the service is preparing, or paused on another playlist.
		if ((playlist != null) && (audioService != null)) {
			// An explicit auto-play index wins over autoPlayPending. The track starts only if the
			// service is stopped, or paused on another playlist, so playback already under way is
			// not replaced; the index is consumed either way.
			if (autoPlayTrackIndex >= 0) {
				final boolean servicePlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !servicePlaylistSet)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				final boolean servicePlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !servicePlaylistSet)) {
					playTrackAt(0);
				}
			}
			else {
				// Nothing is pending, so autoPlayPending keeps its value.
				return;
			}
			// Reached after either attempt, so auto-play is tried once. Without a service the
			// flags stay set for onServiceConnected.
			autoPlayPending = false;
		}
	}

	// Hands the playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist playlist) {
		// When the service holds another playlist that is not the same list, the method returns
		// without handing anything over.
		if ((audioService != null) && (playlist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginCompare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's own index is used if it still points at the item the service
					// is on. Otherwise the current item is searched for in the new playlist, first
					// as an item and then by URI.
					int index = servicePlaylist.currentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's selection as it
					// was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, so the rows
				// show the same state as the player.
				playlist.playbackState = audioService.getState();
			}
			// Ends with the service holding this playlist at start index 0.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays and save it to
	 * "Audio169437_playlist.json" afterwards. A playlist built without resource arrays, carrying
	 * the saved modes and the activity class name as id, is handed over first through
	 * setCurrentPlaylist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast.
	 */
	private void startPlaylistExpand() {
		final Intent intent = new Intent("com.melvirix.shylat.net.Audio169437.PlaylistManager.action.EXPAND", null, getApplicationContext(),
										 Audio169437_PlaylistManager.class);

		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio169437/playlist_642631_601768_169437";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio169437_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169437_track_files);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169437_track_titles);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169437_track_descriptions);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169437_track_types);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio169437_playlist.json");
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady and carried
		// out by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Publishes the playlist through setCurrentPlaylist, then starts the manager's SAVE action for
	 * the same file name the load and expand steps use.
	 */
	private void savePlaylistState() {
		final Intent intent = new Intent(
			"com.melvirix.shylat.net.Audio169437.PlaylistManager.action.SAVE", null,
			this, Audio169437_PlaylistManager.class);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio169437_playlist.json");

		Audio169437_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current icon and only switches to the active color.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	  Sets up the media control views. They show the current track if a
	  track of this playlist is playing, and are reset otherwise.
	*/
	private void updatePlayerViews() {
		// The seek bar is looked up on each call because onStop clears the reference; with no seek
		// bar in the layout, nothing is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		else if ((audioService != null) && isPlayingPlaylistTrack()) {
			// This playlist's track is active: the seek bar range is the track duration, in the
			// same units as the position, and a position of -1 shows as 0 and "0:00".
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// Do NOT set the track title view if one already exists. It may be currently
				// scrolling and won't scroll properly if we mess with it.
				if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getTrackTitle());
				}
				final int seekTo = audioService.getPosition();
				final String text;
				if (seekTo != -1) {
					seekBar.setProgress(seekTo);
					text = formatTime(seekTo);
				}
				else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);

				final int duration = audioService.getDuration();
				final String durationText = (duration != -1) ?
					formatTime(duration) :
					"0:00";
				setTotalTimeText(durationText);

				// While playing, progressUpdater starts polling the position every 1000 ms.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while the service still plays this playlist; the time
			// label follows the drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					if (fromTouch && (audioService != null)) {
						if (isPlayingPlaylistTrack()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(formatTime(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			// Any other case resets the controls to an idle "no track" state and redraws the rows.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			resetTimeBlink();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stops the blinker and makes the time view visible, since a blink may have left it hidden.
	 */
	private void resetTimeBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setTrackTitleText(String s) {
		// statusText is updated even when the view is missing, so saved state and the no_track
		// comparisons use the latest text.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Service connection that sets up the user interface as soon as it
	 * is connected
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Once bound, stores the service, refreshes the views and starts blinking for a paused
		// track of this playlist. It then reconciles playlists: a non-empty service playlist that
		// is the same list replaces the activity's own, and an empty or missing one receives the
		// activity's; a different list is left alone. Any pending auto-play runs last.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object, obtained with get().
			audioService = (AudioService)((ServiceBinder)service).service.get();
			serviceBound = true;

			updatePlayerViews();

			// Blink the display if the current track is paused.
			if ((audioService != null) &&
				isPlayingPlaylistTrack() &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no usable playlist, so it takes this one with autoplay off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Unlike refreshPlaylistView, auto-play here starts without checking the service
				// state.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 Service connection to the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Selects "audio_cache.dat" as the cache file and merges "Audio169437_cache.dat" into it,
		// then starts a CacheSyncTask against the bound service. The task holds this activity and
		// reads its fields from its background thread.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheBound = true;

			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio169437_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio169437.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// pendingRequest is cleared along with the flag; audioCacheService keeps its reference
			// until onStop.
			cacheBound = false;
			pendingRequest = null;
		}

	};

	/**
	 * Receives the manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist with the
	 * saved modes and share it with the service; NOT_LOADED starts an expand; ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only replace the service's playlist if it has none or has this one.
				boolean setPlaylistInService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// setPlaylistInService is decided before the playlist field is replaced, because
				// it compares the service's list with the old activity playlist.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist mgrPlaylist = Audio169437_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track into the new list
					// before the view, the indicators and a save of the loaded list follow.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylistState();

					if (setPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerViews();
					// Blink the display if the current track is paused.
					if ((audioService != null) &&
						isPlayingPlaylistTrack() &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so one is built by expanding the resources.
				startPlaylistExpand();
			}
			else if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only replace the service's playlist if it has none or has this one.
				boolean setPlaylistInService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// Same steps as a load, except that no save is started here; the spinner stops
				// even when no playlist is available.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist mgrPlaylist = Audio169437_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (setPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name, and only ERROR_EXPANDING gets a
				// reaction.
				final String statusName = intent.getStringExtra("com.melvirix.shylat.net.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	  Broadcast receiver that updates the user interface when the
	  audio service sends a broadcast
	*/
	public class AudioServiceReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore anything from the audio service if the current playlist
			// is not playing.
			if (!isPlayingPlaylistTrack()) {
				return;
			}
			else if ("com.melvirix.shylat.net.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState constant name; valueOf throws for any
				// other text.
				final String stateName = intent.getStringExtra("com.melvirix.shylat.net.extra.STATE");
				intent.getIntExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button and zeroes the progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused shows the play button and starts the time display blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing:
						updatePlayerViews();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// Stopped resets the position and clears any title except the no_track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// Keep the "no track" message, clear any other title.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so they show the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.melvirix.shylat.net.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only while a seek bar reference is held.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.melvirix.shylat.net.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
			}
			else if ("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.melvirix.shylat.net.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track. While the service is stopped, any other title
				// is cleared to "" unless no_track is already shown.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (
					(audioService != null) &&
					(audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) &&
					!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.melvirix.shylat.net.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.melvirix.shylat.net.broadcast.ERROR".equals(action)) {
				// The error is shown in the title text view.
				String message = intent.getStringExtra("com.melvirix.shylat.net.extra.ERROR_MESSAGE");
				// Error messages replace the track title; a missing message changes nothing.
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache states of the playlist's items up to date
	final class CacheSyncTask
	extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by the cache connection before execute; the background loop reads its playlist and
		 * services.
		 */
		Audio169437 activity;

		@Override
		protected Object doInBackground(Object... param) {

			boolean update = false;
			// Needs both the playlist and the cache service; otherwise it returns false and the
			// list is not redrawn.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Caching requires an unmetered connection, and queued downloads require
				// downloadAllowed; both are read once per run.
				final boolean cacheAllowed = ConnectivityChecker.isUnmetered();
				final boolean downloadAllowed = ConnectivityChecker.downloadAllowed();

				if (activity.audioService != null) {
					final boolean onCurrentPlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item.
					final AudioItem currentItem =
						onCurrentPlaylist ?
							activity.audioService.getCurrentItem()
						: AudioItem.empty();
					final int trackCount = activity.playlist.size();
					// The loop checks isCancelled for each track, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.get(i);
						if (item != null) {
							final String itemSource = item.uri;
							final boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.isCached(itemSource)) {
								final CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(itemSource);

								// A pinned item stays pinned only if caching is allowed and its
								// file exists; on a metered connection every pinned item is
								// unpinned.
								if (cacheItem.pinned) {
									if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(itemSource, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unpinned DOWNLOADED item becomes pinned when caching is
									// allowed and its file exists, and is reset to NONE otherwise.
									if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(itemSource, true);
									}
									else {
										activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.NONE);
									}
									update = true;
								}

								// Download queued files if allowed; stop tracks that are no longer current.
								final CacheItem.CacheState state = cacheItem.state;
								// state was read before the updates above, so an item just reset
								// is still judged by its earlier state here.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isStreamable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!onCurrentPlaylist || !isCurrentItem)) {
									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current item is set to STOPPED.
									activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
							// Set the state of the current item.
							if (onCurrentPlaylist && isCurrentItem) {
								// The service's current item gets STREAMING or PLAYING while
								// playing and PAUSED while paused; in any other state it is
								// skipped.
								final CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.audioCacheService.setItemState(itemSource, newState);
								update = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the pin states are reconciled, by the same
					// rules as above.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.get(i);
						if (item != null) {
							final String itemSource = item.uri;
							if (activity.audioCacheService.isCached(itemSource)) {
								final CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(itemSource);
								if (cacheItem.pinned) {
									if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(itemSource, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(itemSource, true);
									}
									else {
										activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.NONE);
									}
								}
								update = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			// The Boolean result tells onPostExecute whether any cache state changed.
			return update;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object param) {
			final Boolean update = (Boolean)param;
			// Redraws the list only for a finished, uncancelled run that changed something.
			if (!isCancelled() && update && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service position into the seek bar and time label, rescheduling itself every 1000
	 * ms while the service is playing; once playback stops, the chain ends.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
				// A position of -1 shows as "0:00".
				final int curTime = audioService.getPosition();

				if (curTime != -1) {
					seekBar.setProgress(curTime);
					setCurrentTimeText(formatTime(curTime));
				}
				else {
					seekBar.setProgress(curTime);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
}
