/*
 * Shows an audio playlist in a RecyclerView, with play, pause, seek, shuffle and repeat controls
 * and a context menu for each track. Playback goes through a bound AudioService, and cache state
 * goes through a bound AudioCacheService. Playlist loading, expanding and saving go to
 * Audio619198_PlaylistManager as intents, and the results come back as local broadcasts. onCreate
 * builds or requests the playlist. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters. The shared playlist and audioService fields must match
 * before the service's broadcasts reach the UI, which isPlaylistActive checks.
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
import android.support.v4.content.ContextCompat;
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so every control and row routes back through this one activity.
 */
public class Audio619198 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance, and used only by isParentReachable to check the current theme
	 * against "material".
	 */
	private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it once, and the share fallbacks use it to put the
	 * app name into the listening_to text.
	 */
	int appNameId = -1;

	/**
	 * True from just before showDialog(2) until the dialog's OK or cancel handler runs; saved and
	 * restored so a rotation can bring the track info dialog back.
	 */
	boolean showingTrackInfo;

	// Need to save these members to be able to show the Track Info dialog on
	// orientation change.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description area, read from the live dialog in onSaveInstanceState and
	 * applied again in onPrepareDialog after the dialog is laid out.
	 */
	int trackInfoScrollY;

	// Current track whose metadata is being retrieved.
	AudioItem pendingTrack;
	/**
	 * Together with permissionRequestCode, remembers which track (index) and which sound type are
	 * waiting on a permission answer; -1 in both means nothing is waiting, and every outcome path
	 * resets both.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Holds the sound type 1, 2 or 3 from setAsSound; the rationale path also passes it as the
	 * request code, so onRequestPermissionsResult can map the code back to a RingtoneManager type.
	 */
	private int permissionRequestCode = -1;
	/**
	 * The last text passed to setTrackTitle; saved across rotation and compared with the no_track
	 * string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * A stream URL that isNewMetadata refuses to fetch again; volatile because it can be read and
	 * written from different threads, and it is saved in the instance state.
	 */
	volatile String lastBadUri;
	/**
	 * True when the track resources call for playlist expansion; it decides whether onStop saves
	 * and onRestart reloads through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate; while true, the first service connection or refreshAdapter plays
	 * track 0 once and then clears it.
	 */
	private boolean needsInitialPlay;
	/**
	 * Set when the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedInstance;
	private Audio619198.CacheSyncTask cacheTask;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog(2) and filled in
	 * onPrepareDialog; null until that dialog has been created once.
	 */
	private View trackInfoView;

	// Task that fetches track info in the background.
	InfoFetchTask infoTask;

	/**
	 * Every receiver below is registered in onStart only while its field is null, and unregistered
	 * and nulled in onStop, so each start and stop pair registers each receiver exactly once.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view is swapped for a progress layout; null before the menu
	 * exists or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that startProgress ran before refreshItem existed, so onCreateOptionsMenu can show
	 * the progress view once the item is available.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set when the playlist is
	 * expandable and kept across rotation.
	 */
	private boolean needRefreshAction;

	/**
	 * The playlist the list shows; it can be replaced by the service's own instance or by the one
	 * the playlist manager delivers.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCache cacheListener;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick mode changes replace the text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * Starting colors only; applyThemeColors in onCreate replaces both, with the light color for
	 * transport buttons and text and the dark color for inactive shuffle and repeat icons.
	 */
	private int lightColor = 0xDFFFFFFF;
	private int darkColor = 0xDFFFFFFF;
	/**
	 * Last toolbar color from onToolbarSwatchReady, used as the music controls background.
	 */
	private int toolbarColor;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set from bindService's return value in onStart and again on connection; onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheBound;

	/**
	 * Each flag gates both the context menu entry in onCreateItemContextMenu and the matching
	 * action in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// Toggled to make the current time flash while paused.
	private boolean blinkState = false;

	// Used to post track info updates on the UI thread.
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, captured once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * consumed once, either on service connection or in refreshAdapter.
	 */
	private int autoPlayTrack = -1;

	// Need this one to flash current time when paused.
	private Blinker blinkTimer = new Blinker(new Runnable() {
		// Each tick flips visibility, so a paused time label shows on one tick and hides on the
		// next; the Blinker decides the tick rate.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipped only after a view exists, so the first tick with blinkState false hides
				// the label and the next one shows it.
				blinkState = !blinkState;
			}
		}
	});

	// This service connection is used to bind to the audio service.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Both connections cast the binder the same way and take the service from
			// binder.service; the cast works only because both services hand out a ServiceBinder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			// Brings the seek bar, times and title up to date as soon as the service is known,
			// before the playlist is reconciled below.
			updateSeekBar();
			// A service already paused on this playlist makes the time label flash at once, just
			// as a Paused broadcast would.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// Reconciles the playlists: a service with no playlist gets this one without autoplay;
			// a service already playing the same playlist is adopted, so the list shows the
			// service's current index and state; a service playing some other playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Replacing the local field with the service's instance keeps later local
					// index changes and the service's playback on one shared object.
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// An explicit AutoPlayTrack wins over the initial play; both are cleared so the
				// playback starts only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsInitialPlay = false;
				} else if (needsInitialPlay) {
					playTrack(0);
					needsInitialPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears only the flag; audioService keeps its last reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	// This service connection is used to bind to the audio cache service.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service reference is taken before cacheBound is set, and the two file
			// calls run before the sync task starts, so the task sees the cache after both calls.
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio619198_cache.dat");
			// A new task is made on every connection; onStop cancels it and the activity field is
			// assigned before execute so doInBackground can reach the playlist and both services.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio619198.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Drops only the listener and the flag; audioCacheService itself is cleared in onStop.
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Updates the seek bar and the current time while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// A position of -1 is still written to the seek bar but shown as 0:00; the runnable
			// reposts itself every 1000 ms only while the service is playing, so the chain ends
			// when playback stops and updateSeekBar starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// If playing, schedule the next update in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Both values must still be set; -1 in either means the request was already
					// cancelled or handled.
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						setAsSound(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		if (view.getId() == R.id.play) {
			if (audioService != null) {
				// The play button always hands the current playlist to the service first and then
				// asks it to play the playlist's current index, or index 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", index);
				intent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Play", "Audio619198");
			}
		} else if (view.getId() == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (view.getId() == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (view.getId() == R.id.prev) {
			// When the service is playing this playlist, the service moves to the previous track;
			// otherwise only the local cursor moves and the list is redrawn, and nothing is
			// played.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.next) {
			// Same split as the previous button: a service action when this playlist is active,
			// otherwise a MANUAL advance of the local cursor only.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.indicator_shuffle) {
			// Toggles between the two modes, SEQUENTIAL and SHUFFLE, and any mode other than
			// SEQUENTIAL switches back to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (view.getId() == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index given to menu.add in onCreateItemContextMenu, and
		// the group id picks the action; an id of -1 goes straight to the superclass.
		int menuId = item.getItemId();
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}

		int menuGroupId = item.getGroupId();
		switch (menuGroupId) {
			case 1:
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound; when the
				// app cannot yet write system settings, the user is sent to grant that first, and
				// the choice is stored for onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSound(1, menuId);
					} else {
						requestWriteSettingsPermission(1, menuId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSound(2, menuId);
					} else {
						requestWriteSettingsPermission(2, menuId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSound(3, menuId);
					} else {
						requestWriteSettingsPermission(3, menuId);
					}
				}
				break;
			case 4:
				// Builds a plain-text share with buildTrackLabel; if that label is empty it falls
				// back to the listening_to string with the app name, and an unknown index or a
				// missing playlist shows a toast and starts nothing.
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.get(menuId);
						if (playlistItem != null) {
							String listeningTo = buildTrackLabel(playlistItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				// Stores the track for onPrepareDialog and opens the progress dialog (id 3);
				// opening the dialog is what starts the metadata fetch.
				if (playlist != null) {
					AudioItem playlistItem = playlist.get(menuId);
					if (playlistItem != null) {
						pendingTrack = playlistItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Do not allow prestreaming of live streams.
				if (playlist != null) {
					AudioItem playlistItem = playlist.get(menuId);
					// Only items that are streamable and not live are pre-streamed; other items
					// fall through and the selection is still reported as handled.
					if (playlistItem != null && playlistItem.isStreamable() && !playlistItem.type.isLive()) {
						// Both PendingIntents get their own request code from IdGenerator, so
						// intents for different tracks are kept apart and one does not replace
						// another.
						int requestId = IdGenerator.next();
						Playlist cachePlaylist = playlist;
						String title = playlistItem.title;
						Intent playIntent = new Intent("com.melvirix.shylat.net.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", menuId);
						playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
						if (cachePlaylist != null) {
							playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_MANAGER_PREFIX",
								Audio619198_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.melvirix.shylat.net.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that reloads
						// Audio619198_playlist.json through the playlist manager, so the audio
						// service can get the playlist back from the saved file.
						Intent loadIntent = Audio619198_PlaylistManager
								.createLoadIntent(this, "Audio619198_playlist.json");
						playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_LOAD_INTENT", PendingIntent
								.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntentPending = PendingIntent.getService(this, requestId,
								playIntent, 0);
						if (playIntentPending != null) {
							// A bound cache service takes the download together with the play
							// intent directly; otherwise the cache service is started with a
							// DOWNLOAD intent that carries the same PendingIntent as
							// AUTOPLAY_INTENT.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(playlistItem.uri, false, true,
										playIntentPending);
							} else {
								Intent prestreamIntent = new Intent(
										"com.melvirix.shylat.net.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								prestreamIntent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", playlistItem.uri);
								prestreamIntent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", true);
								prestreamIntent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY_INTENT",
										playIntentPending);
								startService(prestreamIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.track("Audio", "Play", "Audio619198");
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem cacheItem = playlist.get(menuId);
					// Queues a plain download with autoplay false, only for streamable items that
					// are not live, using the bound service or a DOWNLOAD intent as in group 11.
					if (cacheItem != null && cacheItem.isStreamable() && !cacheItem.type.isLive()) {
						Intent cacheIntent;
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.uri);
						} else {
							cacheIntent = new Intent("com.melvirix.shylat.net.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", cacheItem.uri);
							cacheIntent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; when it is not bound, the selection
				// does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.get(menuId);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			case 18:
				// Resets a track's progress to zero. When the track is the service's current one
				// in the same playlist, playback is also sought to 0; otherwise only the stored
				// item progress is reset, and only while the cache service is bound.
				if (audioService == null || playlist == null) {
					break;
				}
				boolean notifyDataSetChanged = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.uriAt(menuId), 0);
					}
					notifyDataSetChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.uriAt(menuId), 0);
					notifyDataSetChanged = true;
				}
				if (notifyDataSetChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 16:
				// Pause (16) and stop (17) act only on the track the service is currently playing
				// from this same playlist; for any other track, nothing happens.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
						break;
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
						break;
					}
				}
				break;
			case 14:
			// Groups 14 and 15 both play the selected track and log the same Play event.
			case 15:
				playTrack(menuId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Play", "Audio619198");
				break;
			case 19:
				// Deletes the cached file, directly through the bound service or by starting the
				// cache service with a DELETE intent.
				if (playlist != null) {
					AudioItem cacheItem = playlist.get(menuId);
					if (cacheItem != null) {
						Intent cacheIntent;
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(cacheItem.uri);
						} else {
							cacheIntent = new Intent("com.melvirix.shylat.net.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", cacheItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above returns true, even when a guard skipped the action, so the
		// superclass sees only id -1 and unknown groups.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio619198_activity_title);

		// setInflatedId(View.NO_ID) leaves the inflated layout with the id set in its own XML; if
		// inflation gives no view, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only while their fields are null, and updatePlayPauseButtons
		// later looks them up the same way.
		if (playButton == null) {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Later methods call recyclerView.getAdapter() without a null check, so the audio_main
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		// A restored pendingTrack counts as a pending track info request even when
		// ShowingTrackInfo was false, which stops onCreate from refetching the playlist metadata
		// below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Brings back the last title shown, such as an error message or the no_track text,
			// before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the extra is absent; refreshAdapter or the service connection later plays
			// this index once.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		needsInitialPlay = false;

		// When the playlist manager is idle, an expandable playlist is loaded from
		// Audio619198_playlist.json with a maximum age of 86,400,000 ms (1000 × 60 × 60 × 24, one
		// day), or 0 while a track info dialog is being restored; a fixed playlist is built at
		// once from the resource arrays.
		if (!Audio619198_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio619198_track_types, R.array.Audio619198_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean fetchMetadata = !showingTrackInfo && !trackInfoPending;
				long maxAge = (fetchMetadata ? 1000L * 60L * 60L * 24L : 0L);
				loadPlaylist(maxAge);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// Uses the same key, expansion mode and playlistId as expandPlaylist, so a
				// playlist from either path carries the same identifiers.
				builder.key = "Audio619198/playlist_642631_601768_619198";
				Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio619198_track_files,
						R.array.Audio619198_track_titles, R.array.Audio619198_track_descriptions,
						R.array.Audio619198_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// When the manager is busy, expandability is recomputed only on a fresh start, because
			// a restored bundle already holds it; the result arrives later as a PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED broadcast.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio619198_track_types, R.array.Audio619198_track_files);
			}
			if (Audio619198_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Audio streams are not notifications.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads the content ad now; onDelayedAdLoad loads into the same layout again later.
		AdHelper.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take its colors from the toolbar theme;
		// onToolbarSwatchReady calls it again with a real swatch color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view, and dialog 3 is the indeterminate progress shown while
		// track info loads.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a closed dialog is not
								// shown again after a rotation.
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

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling does anything only while a fetch task exists; removeDialog(3)
						// throws away the cached dialog, so the next showDialog(3) runs
						// onCreateDialog again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When the share item is kept it is always shown in the action bar with the share icon.
		if (!shareMenuVisible) {
			// Hide share menu item if requested.
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		// The refresh item is kept only for expandable playlists; a progress request made earlier
		// is shown now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata fetch and drops the service reference; unbinding already
		// happened in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
			// The repeat items take effect only with a playlist, and no toast is shown because the
			// menu shows the choice.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			// The shuffle items leave isHandled false, so after the mode changes the superclass
			// also gets the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;

			case R.id.share:
				String listeningTo = "";
				// Prefers the service's current track: its title goes into listening_to unless it
				// equals the no_track text, and a remote item adds its URI after a space.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					// Without a playing service, the playlist's current item is shared through
					// buildTrackLabel; a current index of -1 leaves the text empty, which leads to
					// the app-name fallback.
					if (playlist.currentIndex() != -1) {
						listeningTo = buildTrackLabel(playlist.currentItem());
					} else {
						listeningTo = "";
					}
				} else {
					listeningTo = "";
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				isHandled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, because the new playlist reaches
				// refreshAdapter, which scrolls back to the saved index.
				saveScrollState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Refresh", "Audio619198");
				isHandled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				isHandled = true;
				break;
		}
		if (!isHandled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position, playback state and current track to the activity's preferences
		// on every pause.
		saveScrollState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown, so cached dialogs get fresh content from the trackInfo
		// fields.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section (artist, album, year, Shoutcast status, description) shows its heading,
			// divider and text only when its value is non-empty, and hides all three otherwise; an
			// empty title becomes track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView
							.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistDividerLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistDividerLine != null) {
						artistDividerLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistDividerLine != null) {
						artistDividerLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumDividerLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumDividerLine != null) {
						albumDividerLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumDividerLine != null) {
						albumDividerLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearDividerLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearDividerLine != null) {
						yearDividerLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearDividerLine != null) {
						yearDividerLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View icecastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View icecastDividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView icecastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (icecastHeadingTextView != null) {
						icecastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (icecastDividerLine != null) {
						icecastDividerLine.setVisibility(View.VISIBLE);
					}
					if (icecastTextView != null) {
						icecastTextView.setText(trackInfoShoutcast);
						icecastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (icecastHeadingTextView != null) {
						icecastHeadingTextView.setVisibility(View.GONE);
					}
					if (icecastDividerLine != null) {
						icecastDividerLine.setVisibility(View.GONE);
					}
					if (icecastTextView != null) {
						icecastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDividerLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionDividerLine != null) {
						descriptionDividerLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// before layout, the ScrollView has no content height to scroll to.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionDividerLine != null) {
						descriptionDividerLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Get track info.
			final AudioItem startPendingTrack = pendingTrack;
			// With no track to fetch, for example after a cancel, the progress dialog is removed
			// on the next handler pass instead of from inside the prepare callback.
			if (startPendingTrack == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}

			} else {
				// Live streams fetch remote stream metadata unless the URL is the one in
				// lastBadUri; in that case the dialog opens at once with the empty metadata
				// instance.
				if (startPendingTrack.type.isLive()) {
					String url = startPendingTrack.uri;
					if (isNewMetadata(url)) {
						pendingTrack = startPendingTrack;
						RemoteMetadataTask.DownloadCallback metadataListener = new Audio619198_TrackInfoLoadListener(this, startPendingTrack);
						RemoteMetadataTask metadataTask = new RemoteMetadataTask(metadataListener);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{url});
					} else {
						onMetadataLoaded(startPendingTrack, ShoutcastMetadata.empty());
					}
				} else {
					pendingTrack = startPendingTrack;
					// For stored tracks, the callback fills the dialog fields: a missing or empty
					// tag title falls back to the item title, the description comes from the item,
					// and the Shoutcast section is empty.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null result is replaced by an empty TrackInfo, so each field below
							// is read from an object.
							final TrackInfo t = (info != null) ? info : new TrackInfo(); final String title = t.title, artist = t.artist, album = t.album, year = t.year;
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
							trackInfoTitle = title != null && title.length() > 0 ? title : startPendingTrack.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = startPendingTrack.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset paths get the playlist folder in front when it is non-empty, for
					// example folder "music" and uri "a.mp3" give "music/a.mp3".
					if (startPendingTrack.isAsset()) {
						AssetFileTask assetTask = new AssetFileTask(listener);
						infoTask = assetTask;
						try {
							String assetFileName = startPendingTrack.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder)
									? folder + "/" + assetFileName : assetFileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Audio619198_TrackInfoFallbackRunnable(this, startPendingTrack));
							}
						}
					} else {
						// Tracks that are not assets are read as file metadata from their URI.
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						infoTask = fileTask;
						fileTask.execute(new String[]{startPendingTrack.uri});
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the checked item in the shuffle and repeat submenus from the current preferences
		// each time the menu is shown; OFF and any unmatched repeat mode keep repeat_mode_off.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				MenuItem currentModeItem = subMenu.findItem(menuItemId);
				if (currentModeItem != null) {
					currentModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem currentModeItem = subMenu.findItem(menuItemId);
				if (currentModeItem != null) {
					currentModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the user comes back to an expandable playlist, the manager's status decides:
		// EXPANDED starts a new expansion, SAVED reloads the file with the one-day maximum age,
		// and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio619198_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained across a configuration change before the superclass
		// builds its retained object.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingTrack is written only when a fetch is under way; onCreate treats its presence as
		// a pending request.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Reads the dialog's live scroll offset only while the dialog is showing; otherwise the
		// last stored offset is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read fresh on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent at most once per start and stop cycle; serviceConnection
		// finishes the setup when the service connects.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.melvirix.shylat.net.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Listens for the audio service's state, now-playing text, position, track and error
		// broadcasts; AudioServiceReceiver ignores them unless this playlist is the active one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melvirix.shylat.net.broadcast.STATE_CHANGED");
			filter.addAction("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melvirix.shylat.net.broadcast.POSITION_CHANGED");
			filter.addAction("com.melvirix.shylat.net.broadcast.TRACK_CHANGED");
			filter.addAction("com.melvirix.shylat.net.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melvirix.shylat.net.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Listens for the playlist manager's load, save, expand and error results for this
		// activity's playlist.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Until the service connects, this shows the idle state: the seek bar disabled and the
		// title set to the no_track text.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio619198_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when bound or when a bind is still pending, because the connection was
		// registered as soon as bindService was called.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) { unbindService(cacheConnection); cacheBound = false; audioCacheService = null; }
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Drops the cached title view and seek bar, so the next start looks them up again and
		// updateSeekBar sets the title again.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		// A toolbar color of -1 leaves the controls background unchanged; the primary color still
		// goes to applyThemeColors.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Uses the audio_main layout, which must provide the recycler, seek bar, time, title and
		// music_controls stub that onCreate looks up.
		setContentView(R.layout.audio_main);
	}


	/**
	 * Takes the playlist manager's results and installs the delivered playlist in the activity,
	 * the service and the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old local one; a service with no playlist also counts as a match.
				boolean syncWithService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio619198_PlaylistManager
						.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					// Keeps the user's stored repeat and shuffle modes instead of the ones in the
					// loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// A freshly loaded playlist is saved back through the manager straight away.
					savePlaylist();
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, minus the save, since expandPlaylist asked the manager to
				// save after expanding; the progress indicator stops either way.
				boolean syncWithService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio619198_PlaylistManager
						.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopProgress();
			} else if ("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.melvirix.shylat.net.Audio619198.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the progress indicator; Enum.valueOf throws on a
				// status name the enum does not contain.
				String statusString = intent
						.getStringExtra("com.melvirix.shylat.net.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melvirix.shylat.net.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Updates the player controls from the audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service plays another playlist or none, so a
			// different list never drives these controls.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.melvirix.shylat.net.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.melvirix.shylat.net.extra.STATE");
				intent.getIntExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
				// Maps each playback state to the UI: Preparing resets the position to 0:00 and
				// shows the title, Playing restarts the seek updates, Paused starts the flashing,
				// and Stopped resets the position and blanks the title unless it shows the
				// no_track text.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						hideCurrentTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						hideCurrentTime();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Make the current time flash.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideCurrentTime();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
				}
				// The list is redrawn after any state change so rows can show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.melvirix.shylat.net.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes in milliseconds and is used both as seek bar progress and
					// as the formatted current time.
					int positionMillis = intent.getIntExtra("com.melvirix.shylat.net.extra.SEEK_POSITION", 0);
					seekBar.setProgress(positionMillis);
					setCurrentTime(TimeFormat.format(positionMillis));
				}
			} else if ("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Some stations may include a shoutcast track title in the
				// stream.
				// Use that as the track title when that is the case.
				String playingText = intent.getStringExtra("com.melvirix.shylat.net.extra.NOW_PLAYING_TEXT");
				// Text that arrives while the service is stopped blanks the title unless it
				// currently reads no_track; empty or missing text shows no_track.
				if (playingText != null && playingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								playingText = "";
							}
						}
					}
				} else {
					playingText = getString(R.string.no_track);
				}
				setTrackTitle(playingText);
			} else if ("com.melvirix.shylat.net.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.melvirix.shylat.net.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message leaves
				// the title as it is.
				String errorMessage = intent.getStringExtra("com.melvirix.shylat.net.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * service's playback, off the UI thread; it returns a Boolean saying whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio619198 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// File checks can only succeed when isUnmetered() is true. Otherwise every pinned item
				// is unpinned and every DOWNLOADED item is reset to NONE.
				boolean allowCache = ConnectivityChecker.isUnmetered();
				boolean allowDownload = ConnectivityChecker.downloadAllowed();
				// With a bound audio service, file checks are combined with playback state;
				// without one, only the file checks in the else branch run.
				if (activity.audioService != null) {
					boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem;
					if (playlistMatch) {
						serviceItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, an empty item stands in as the
						// current track.
						serviceItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.matches(serviceItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned item whose file cannot be confirmed is unpinned.
								if (cacheItem.pinned) {
									// Check that file exists and if not, unpin the item.
									boolean fileExists = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check that file exists and if not, set state
									// to NONE.
									boolean fileExists = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService
												.setItemState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// The state is read from the CacheItem fetched at the start of
								// this iteration.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded only while a network is connected, and
								// never for live streams or items that are not cacheable.
								if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Do not allow request to cache for live streams
									if (item.isStreamable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistMatch || !sameTrack) {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state; a stopped service leaves its record
							// unchanged.
							if (playlistMatch && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemState(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService
												.setItemState(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService
												.setItemState(uri, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// With no audio service, the same pin and DOWNLOADED file checks run without
					// any playback updates.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									// Check that file exists and if not, unpin the
									// item.
									boolean fileExists = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check that file exists and if not, set state
									// to NONE.
									boolean fileExists = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService
												.setItemState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds; a cancelled task does
			// not touch the list.
			Boolean cacheChanged = (Boolean) result;
			if (!isCancelled()) {
				if (cacheChanged.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The guard used by the receivers, the seek bar and the buttons: the service and the playlist
	 * both exist and the service holds the same playlist as this activity.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The file name must be non-empty and the cache service bound before the path is resolved and
	 * checked on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
	 * which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Type 1: ringtone, 2: notification, 3: alarm.
	private void setAsSound(int type, int index) {
		// The request is stored first, so the permission dialog and its callbacks can resume or
		// cancel it.
		permissionRequestCode = type;
		pendingTrackIndex = index;
		// Without storage write permission, either a rationale dialog asks first or the permission
		// is requested directly with the sound type as request code; the work then resumes in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio619198.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// With the permission granted, the type maps to a RingtoneManager type; other values start
		// nothing, and the pending state is cleared either way.
		switch (type) {
			case 1:
				// Ringtone.
				startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				// Notification sound.
				startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// Alarm sound.
				startRingtoneService(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request and, after the user confirms, opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles; declining or cancelling
	 * clears the stored request.
	 */
	private void requestWriteSettingsPermission(int type, final int index) {
		permissionRequestCode = type;
		pendingTrackIndex = index;

		String message;

		message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.melvirix.shylat.net"));
								startActivityForResult(intent, 50);
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {

		// Apps below API level 23 need no runtime grant to write system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only the three RingtoneManager types used in this activity are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and telephony for ringtones only; the first failing check shows a toast and returns.
	 */
	private void startRingtoneService(int trackIndex, int ringtoneType) {
		String message;
		// Check if external storage is available:
		if (!isExternalStorageMounted()) {
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.get(trackIndex);
			}
			if (item != null) {
				if (item.type.isLive()) {
					message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				// The item, the playlist folder and the type go to SetRingtoneService; its results
				// arrive as broadcasts for SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the local cursor, then reads the item from the adapter, so nothing plays until the
	 * adapter exists or while the service is not yet bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			// The service gets this playlist with autoplay off and an explicit index in the PLAY
			// intent.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar call take the title from
			// the service again.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same play intent, and the
			// connection callback updates the seek bar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	// Stops the flashing and leaves the current time visible.
	private void hideCurrentTime() {
		// Does nothing until the time view has been looked up once through setCurrentTime.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's key and modes, passes the
	 * resource array ids and asks for a save after expanding; the result comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melvirix.shylat.net.Audio619198.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio619198_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio619198/playlist_642631_601768_619198";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio619198_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619198_track_files);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619198_track_titles);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619198_track_descriptions);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619198_track_types);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio619198_playlist.json");
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	/**
	 * The adapter is created once, and later playlists are swapped into it; the saved scroll
	 * position is then applied again.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619198));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollState();
		if (playlist != null && audioService != null) {
			boolean matches;
			// A requested track plays only when the service is stopped, or paused on a different
			// playlist; for example, index 3 with the service paused on this same playlist is not
			// played, and the request is still dropped.
			if (autoPlayTrack >= 0) {
				matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending initial play, the method returns here and the flag stays
				// false.
				if (!needsInitialPlay) {
					return;
				}
				matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			needsInitialPlay = false;
		}
	}

	// Brings the service's playlist in line with a newly loaded one.
	private void syncServicePlaylist(Playlist receivedPlaylist) {
		// Nothing happens without a service or a received playlist; a service with no playlist
		// simply receives the new one.
		if (audioService != null && receivedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// beginCompare is called before isEqualTo.
				Playlist.beginCompare();
				// Compares the service's list with the playlist field, which both callers have
				// already set to receivedPlaylist; a different list for another playlist id
				// returns and leaves the service alone.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(receivedPlaylist)) {
						return;
					}
					// The service's own index is kept when its item is the service's current item;
					// otherwise the current item is looked up in the new list, first as an item
					// and then by URI, and -1 means not found.
					int serviceListCurrentIndex = serviceList.currentIndex();
					if (serviceListCurrentIndex == -1
							|| !AudioItem.areSame(
							serviceList.get(serviceListCurrentIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceListCurrentIndex = receivedPlaylist.indexOf(item);
							if (serviceListCurrentIndex == -1) {
								serviceListCurrentIndex = receivedPlaylist
										.indexOfUri(item.uri);
							}
						} else {
							serviceListCurrentIndex = -1;
						}
					}
					// Only a valid index is applied; the playback state is copied over in either
					// case.
					if (receivedPlaylist.isValidIndex(serviceListCurrentIndex)) {
						receivedPlaylist.setCurrentIndex(serviceListCurrentIndex);
					}
				}
				receivedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(receivedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Repeat and shuffle modes live in one shared preferences file, apart from the per-activity
	 * scroll preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.melvirix.shylat.net.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins; since readShufflePref defaults to SEQUENTIAL, the playlist
		// and service fallbacks run only when no preferences object comes back.
		Playlist.ShuffleMode result = readShufflePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as shuffle: the stored preference with OFF as its default, then the playlist,
		// then the service, then OFF.
		Playlist.RepeatMode result = readRepeatPref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * SEQUENTIAL uses the plain icon tinted with the dark color, and SHUFFLE keeps the current
	 * icon tinted with the light color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int color;
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = darkColor;
					break;
				case SHUFFLE:
					color = lightColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in the dark color, ONE_TRACK the repeat-one icon in the light
	 * color, and ALL_TRACKS the repeat icon in the light color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = darkColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = lightColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = lightColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and commits the
	 * preference synchronously; a null or empty toast shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Reads the index saved by saveScrollState from this activity's own preferences; 0 when
	 * nothing is saved.
	 */
	private void restoreScrollState() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollState() {
		if (layoutManager != null) {
			// -1 (no row fully visible) is stored as 0, so the list opens at the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			// Save to preferences.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The playback state name and current index are saved next to the scroll index
					// whenever a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyThemeColors(int swatchColor) {
		// -1 means the toolbar theme's primary text color is used; without a toolbar theme, the
		// earlier lightColor stays.
		if (swatchColor == -1) {
			int themeId = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				// Use Toolbar theme.
				swatchColor = ThemeUtils.primaryTextColor(ThemeUtils.themeFor(this, themeId));
				lightColor = swatchColor;
			}
		} else {
			lightColor = swatchColor;
		}
		// The dark color starts equal to the light one and becomes the theme's secondary text
		// color derived from it when a toolbar theme exists.
		darkColor = lightColor;
		int themeId = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// Use Toolbar theme.
			darkColor = ThemeUtils.secondaryTextColor(ThemeUtils.themeFor(this, themeId), lightColor);
		}
		// Play, pause, previous, next, the title and both times use the light color; the shuffle
		// and repeat icons start in the dark color until updateModeIcons runs.
		ImageView buttonIcon = (ImageView) findViewById(R.id.play);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView) findViewById(R.id.pause);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_title);
		if (trackTextView != null) {
			trackTextView.setTextColor(lightColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(lightColor);
		}
		buttonIcon = (ImageView) findViewById(R.id.prev);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView) findViewById(R.id.next);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(lightColor);
		}
	}

	private void showToast(String message) {
		// Empty or null messages are ignored.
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
	 * A URL recorded in lastBadUri is not fetched again, and the dialog opens with empty
	 * metadata. A null URL is never fetched.
	 */
	private boolean isNewMetadata(String url) {
		return url != null && (!url.equals(lastBadUri));
	}

	// Shows the track info dialog for a stream, with its Shoutcast status
	// when available.
	void onMetadataLoaded(final AudioItem item, final ShoutcastMetadata metadata) {
		// Task state is cleared at once, and the dialog work is posted to the handler.
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Only a non-empty metadata object adds its title and status; a title "Radio"
					// with a stream title "Song" becomes "Radio", a blank line, then "Song".
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						String titleText = item.title;
						if (metadata.getTitle().length() > 0) {
							titleText += newline + newline + metadata.getTitle();
						}
						trackInfoTitle = titleText;
						String icecastText = "";
						// A non-zero online value selects the online text; status, listener
						// counts, peak, maximum and bitrate each go on their own line, with no
						// separator after the last.
						int resId = metadata.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline;
						icecastText += getString(resId) + newline;
						icecastText += getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners) + newline;
						icecastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
						icecastText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
						icecastText += getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = icecastText;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Streams have no tags, so artist, album and year are empty and those sections
					// are hidden in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewMetadata(item.uri);
				}
			});
		}
	}

	private void startProgress() {
		// Shows the progress view when the refresh item exists, and otherwise records the request
		// for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopProgress() {
		// Removes the progress view and drops any pending request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no active playlist, every control is reset to the idle state and the title
			// shows no_track.
			if (audioService == null || !isPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideCurrentTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// title is stored, or it shows no_track, so an error message or stream title
					// stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String positionMsg;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						positionMsg = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionMsg = "0:00";
					}
					setCurrentTime(positionMsg);

					String durationMsg;
					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00; otherwise it is formatted the same way as
					// the position.
					if (duration != -1) {
						durationMsg = TimeFormat.format(duration);
					} else {
						durationMsg = "0:00";
					}
					setTotalTime(durationMsg);
					if (audioService.isPlaying()) {
						// Schedule the next update in 1 second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call; only changes made by the user
				// seek, and only while this playlist is active.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setTrackTitle(String title) {
		// Stores the text in statusText even when no title view exists, so it can be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean isPlayerPlaying) {
		// Exactly one of play or pause is visible; pause shows only when playing and when this
		// playlist is active.
		boolean showPauseButton = isPlayerPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// Shuffles the local playlist, then the service's playlist unless
		// servicePlaylist.matches(playlist); with no local playlist, the service's playlist is
		// always shuffled.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.matches(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE and committed synchronously, so the next
				// getShuffleMode reads the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			String savedModeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(savedModeString);
		}
		return null;
	}

	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			String savedModeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(savedModeString);
		}
		return null;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.melvirix.shylat.net.Audio619198.PlaylistManager.action.LOAD", null,
				this, Audio619198_PlaylistManager.class);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio619198_playlist.json");
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.melvirix.shylat.net.Audio619198.PlaylistManager.action.SAVE", null, this,
				Audio619198_PlaylistManager.class);
		intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio619198_playlist.json");
		// The playlist is handed to the manager before the SAVE intent starts, so the service
		// saves this instance.
		Audio619198_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the title followed by the artist, album and year that exist in parentheses, and then
	 * the URI for remote items; for example title "Song", artist "A" and year "1999" give "Song
	 * (A, 1999)".
	 */
	private String buildTrackLabel(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				listeningTo = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo += " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasAlbum) {
						listeningTo += album;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}
				if (item.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			} else {
				// With no title, the URI alone is used; with neither, the label stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when the label is empty.
		return getString(R.string.listening_to, listeningTo);
	}

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes are ignored; any other index goes to playTrack and is logged as a Play
		// event.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.track("Audio", "Play", "Audio619198");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int menuPosition) {
		// Menu entries use the track index as item id and the action as group id; track info needs
		// a non-null item, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(menuPosition)) {
			AudioItem item = playlist.get(menuPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio619198_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the lower-case "audio_event" name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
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

	@Override
	protected boolean isParentReachable() {
		// Checks the shared themeChecker against "material" to decide whether the parent can be
		// reached.
		return themeChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
