/*
 * Runs the audio screen: it shows a playlist of tracks in a RecyclerView with play, pause, seek,
 * previous, next, shuffle and repeat controls, and sends playback commands to AudioService as
 * intents. Playback runs in AudioService and downloads in AudioCacheService; the activity binds to
 * both in onStart and drops both bindings in onStop. State changes come back through local
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Audio170415_PlaylistManager, whose result also arrives by broadcast. Most
 * UI updates first check isCurrentPlaylistActive, so the controls only follow the service while it
 * plays this activity's playlist. Per-track context actions cover track info (dialog 3, then
 * dialog 2), cache downloads, and setting a track as a system sound after a permission chain.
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

/**
 * Acts as its own click listener and as both PlaylistAdapter listeners, which is why
 * refreshAdapter passes this three times when it creates the adapter.
 */
public class Audio170415 extends AndromoActivity implements View.OnClickListener,
		com.melvirix.shylat.net.PlaylistAdapter.ItemClickListener,
		com.melvirix.shylat.net.PlaylistAdapter.ItemContextMenuListener {
	private static boolean ready = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" check.
	 */
	private static AndromoActivity.MaterialThemeChecker materialChecker = new AndromoActivity.MaterialThemeChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameId, and the share
	 * fallbacks use it to name the app when no track text can be built.
	 */
	int brandId = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	/**
	 * Updated only when onToolbarSwatchReady gets a swatch other than -1; it then paints the music
	 * controls background.
	 */
	private int swatchColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing and saved
	 * across recreation. Several places compare it with the no_track string to decide whether a
	 * new title may replace it.
	 */
	private String statusText;

	/**
	 * Taken from the binder in audioConnection; it is null before the first connection and after
	 * onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart, so it is true while a connection is still
	 * pending, and set again on connect; onStop unbinds only when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The reconciliation task started after each cache service connection; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its rows and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission result, or -1
	 * when nothing is pending. It works with pendingTrackIndex and both are reset after every
	 * outcome.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position of the track to set as a sound once permission arrives; -1 when none.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Scroll offset of the track info dialog; saved in onSaveInstanceState and reapplied when
	 * dialog 2 is prepared, reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;

	/**
	 * Together with the next five fields, this holds what dialog 2 displays; a null or empty value
	 * hides that row, and all six survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; while it is non-null it is saved as
	 * "GettingTrackInfo", and onCreate then treats a fetch as in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	InfoFetchTask trackInfoTask;

	/**
	 * Compared by isNewUri to decide whether a live stream's metadata is fetched; declared
	 * volatile so reads see the latest write from any thread.
	 */
	volatile String lastBadUri;

	private Toast toast = null; // reused to prevent toasts from stacking up
	/**
	 * Default until applyColors sets the real accent color; the play, pause, prev and next icons,
	 * the time texts and active indicators use it.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Color of inactive shuffle and repeat indicators; applyColors derives it from the toolbar
	 * theme.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * onStart binds only when this and serviceBinding are both false; onStop unbinds when either
	 * is true, then clears both.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call made by onStart or playTrack, so onStart does not bind a second
	 * time before the connection arrives.
	 */
	private boolean serviceBinding = false;
	/**
	 * Whether the playlist is filled by the playlist manager rather than built at once; it decides
	 * whether onStop saves and onRestart reloads or expands.
	 */
	private boolean playlistExpandable;
	/**
	 * This and the next four flags gate the ringtone, notification, alarm and share context-menu
	 * entries and the share toolbar action; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * One-shot request to play track 0 once the service and playlist are both available;
	 * onServiceConnected and refreshAdapter clear it after use.
	 */
	private boolean playFirstOnConnect;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;
	private Playlist playlist;

	/**
	 * Built when the activity is constructed, so runnables posted from background callbacks run on
	 * the activity's thread.
	 */
	private final Handler uiHandler = new Handler();
	private AudioCache cacheCallback;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int lastRotation = -1;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed
	 * once, either when the service connects or when refreshAdapter runs with both playlist and
	 * service present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The control views below are looked up lazily by their setters; onStop and playTrack clear
	 * some of them so the next use looks them up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True while dialog 2 is open; saved so the dialog contents can be rebuilt after recreation,
	 * and cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * The {@link ServiceConnection} used with the Audio Service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance; it may yield null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls reflect whatever the
			// service is playing right away.
			refreshPlaybackUi();
			if (audioService != null) {
				if (isCurrentPlaylistActive()) {
					AudioService.PlaybackState state = audioService
							.getState();
					if (state == AudioService.PlaybackState.Paused) {
						// A paused service makes the current time blink again after reconnecting,
						// matching the Paused broadcast handling.
						startBlink();
					}
				}
			}

			// Determine whether our activity was restored with the wrong data
			// and fix it.
			if (playlist != null && audioService != null) {
				// In both branches startIndex is reset to 0 and auto-play is turned off, so
				// handing over or adopting a playlist does not by itself start playback.
				Playlist servicePlaylist = audioService
						.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has null playlist or an empty one, so give it our
					// playlist (but resume at the beginning)
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Service has a valid playlist; if it is the same as ours,
					// use the Service's instance.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Also fix the RecyclerView.
						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView
								.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// A track from the launching intent wins over playFirstOnConnect; both flags are
				// cleared so the play request fires only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			// getShuffleMode and getRepeatMode read the stored preference first, so the indicators
			// show the user's saved choice rather than the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache file is selected, then an older per-activity cache file is merged into it,
			// and only then does CacheSyncTask run, so the sync sees the merged entries.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio170415_cache.dat");
			cacheTask = new CacheSyncTask(); cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropped together with the binding, since the service that would call it is gone.
			cacheCallback = null;
		}

	};

	/**
	 * The {@link Blinker} used to blink the current time text.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			// Each tick flips the time text between visible and invisible, so with regular ticks
			// the text blinks; resetBlink stops the blinker and forces it visible.
			if (Audio170415.this.currentTimeView != null) {
				if (blinkVisible) {
					Audio170415.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio170415.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reads the service position once per tick; -1 means no position yet and shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					// Update the position.
					int position = audioService
							.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Reschedule if still playing.
					if (audioService.isPlaying()) {
						// Posts itself again every 1000 ms only while the service reports playing,
						// so the loop ends by itself when playback stops; refreshPlaybackUi starts
						// it again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		// Logs a play event with category "Audio" and this activity's label.
		Analytics.track("Audio", "Play", "Audio170415");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id the playlist position;
		// onContextItemSelected decodes both. Track info (group 6) is offered only when the item
		// exists, and the ringtone entry (group 1) only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.get(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio170415_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		// Decides through the shared theme checker whether the parent screen can be reached.
		return materialChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by requestWriteSettings. If
		// the permission was granted there, the stored sound request resumes; otherwise the
		// pending request is dropped. The result always goes on to super.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetSound(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();
		// Play hands this screen's playlist to the service and starts the current playlist index,
		// or 0 without a playlist, with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(
						audioService
								.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.currentIndex() : 0;
				intent.putExtra(
						"com.melvirix.shylat.net.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Play", "Audio170415");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService
								.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService
								.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, the service moves to the previous track.
			// Otherwise only the local cursor moves and the list redraws, with a toast when there
			// is no playlist.
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent(
						audioService
								.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same as previous: the service advances when it plays this playlist, or else the
			// local cursor advances with reason MANUAL.
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent(
						audioService
								.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode persists the choice and shows
			// the given toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting each step and
			// confirming it with a toast.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position set when the menu was built; -1 means a menu
		// item that belongs to super.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
		// Downloads the track and has the cache service start playback when it finishes. A play
		// intent is wrapped in a PendingIntent with a fresh request code from IdGenerator, so each
		// download gets its own PendingIntent instead of matching an earlier one.
		case 11: {
			// download the track and play it when ready
			if (playlist != null) {
				AudioItem audioItem = playlist.get(position);
				// Only streamable, non-live items can be downloaded; anything else falls through
				// and the menu item still counts as handled.
				if (audioItem != null && audioItem.isStreamable()
						&& !audioItem.type.isLive()) {
					int requestCode = IdGenerator.next();

					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					Intent serviceIntent = new Intent(
							"com.melvirix.shylat.net.audio.action.PLAY",
							null, this,
							com.melvirix.shylat.net.AudioService.class);
					serviceIntent.putExtra(
							"com.melvirix.shylat.net.extra.TRACK_INDEX",
							position);
					serviceIntent.putExtra(
							"com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						serviceIntent
								.putExtra(
										"com.melvirix.shylat.net.extra.PLAYLIST_ID",
										currentPlaylist.id);
					}
					serviceIntent
							.putExtra(
									"com.melvirix.shylat.net.extra.PLAYLIST_MANAGER_PREFIX",
									Audio170415_PlaylistManager
											.getPrefix());
					if (title != null && !title.isEmpty()) {
						serviceIntent.putExtra(
								"com.melvirix.shylat.net.extra.TITLE", title);
					}
					// A second PendingIntent, for loading the saved playlist file, travels with
					// the play intent so the playlist manager can be reached from it.
					Intent pmIntent = Audio170415_PlaylistManager
							.createLoadIntent(Audio170415.this,
									"Audio170415_playlist.json");
					PendingIntent pmPendingIntent = PendingIntent.getService(
							Audio170415.this,
							com.melvirix.shylat.net.IdGenerator.next(),
							pmIntent, 0);
					serviceIntent.putExtra(
							"com.melvirix.shylat.net.extra.PLAYLIST_LOAD_INTENT",
							pmPendingIntent);
					// Started by the cache service once the download is done.
					PendingIntent pendingIntent = PendingIntent.getService(
							Audio170415.this,
							requestCode, serviceIntent, 0);
					if (pendingIntent != null) {
						// When the cache service is bound it is called directly; otherwise it is
						// started with a DOWNLOAD intent carrying the same URI, auto-play flag and
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false,
									true, pendingIntent);
						} else {
							Intent cacheServiceIntent = new Intent(
									"com.melvirix.shylat.net.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									com.melvirix.shylat.net.AudioCacheService.class);
							cacheServiceIntent
									.putExtra(
											"com.melvirix.shylat.net.extra.FROM_URI",
											audioItem.uri);
							cacheServiceIntent
									.putExtra(
											"com.melvirix.shylat.net.extra.AUTOPLAY",
											true);
							cacheServiceIntent
									.putExtra(
											"com.melvirix.shylat.net.extra.AUTOPLAY_INTENT",
											pendingIntent);
							startService(cacheServiceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.track("Audio", "Play", "Audio170415");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		}
		case 12: {
			// download the track only
			if (playlist != null) {
				AudioItem audioItem = playlist.get(position);
				if (audioItem != null && audioItem.isStreamable()
						&& !audioItem.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.melvirix.shylat.net.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								com.melvirix.shylat.net.AudioCacheService.class);
						intent.putExtra(
								"com.melvirix.shylat.net.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.melvirix.shylat.net.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}
		case 13: {
			// stop download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.get(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		case 14:
		case 15: {
			// play
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.track("Audio", "Play", "Audio170415");
			break;
		}
		case 16: {
			// pause
			if (audioService != null && playlist != null) {
				final Playlist servicePlaylist = audioService
						.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService
									.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case 17: {
			// stop
			if (audioService != null && playlist != null) {
				final Playlist servicePlaylist = audioService
						.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService
									.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case 18: {
			// reset the playback position
			if (audioService != null && playlist != null) {
				boolean positionReset = false;
				final Playlist servicePlaylist = audioService
						.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.uriAt(position),
								0);
					}
					positionReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.uriAt(position),
							0);
					positionReset = true;
				}

				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}
			break;
		}
		case 19: {
			// delete the downloaded file
			if (playlist != null) {
				AudioItem audioItem = playlist.get(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.melvirix.shylat.net.AudioCache.action.DELETE",
								null, getApplicationContext(),
								com.melvirix.shylat.net.AudioCacheService.class);
						intent.putExtra(
								"com.melvirix.shylat.net.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}

			break;
		}
		case 1: {
			// set ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetSound(1, position);
				} else {
					requestWriteSettings(1, position);
				}
			}

			break;
		}
		case 2: {
			// set notification sound
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestSetSound(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}

			break;
		}
		case 3: {
			// set alarm sound
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestSetSound(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}

			break;
		}
		case 4: {
			// share
			if (shareEnabled) {
				// buildListeningText always wraps its result in the listening_to text; the
				// app-name fallback applies only if that comes back empty.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						String shareText = buildListeningText(audioItem);
						// be sure it's not empty
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppUtils.getAppName(this,
											brandId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}

			break;
		}
		case 6: {
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.get(position);
				if (audioItem != null) {
					// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
					// starts the fetch for trackInfoItem.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}

		// Reached by every handled group, including ones whose guard skipped the action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the three receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio170415_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// Inflates the control bar into the stub; NO_ID leaves the inflated root with the id
			// from its own layout, which onToolbarSwatchReady looks up later.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton shuffleToggleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleToggleButton != null) {
			shuffleToggleButton.setOnClickListener(this);
		}
		ImageButton repeatToggleButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatToggleButton != null) {
			repeatToggleButton.setOnClickListener(this);
		}

		// playlist

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list size and layout do not depend on item contents, so RecyclerView can skip
		// relayout on adapter changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (brandId == -1) {
			brandId = AppUtils.getAppNameId(this);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Restores the URI that isNewUri compares against, so a live stream's info is not
			// fetched again after recreation.
			lastBadUri = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was under way when the activity was destroyed; the flag
			// then forces an immediate playlist reload below.
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the saved status text back right away, before any service state arrives.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {

			// -1 when the extra is absent; otherwise the track is played once the service and
			// playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);

		}

		playFirstOnConnect = false;
		// While the manager is already loading or expanding, no new request is sent; on a fresh
		// start the refresh action is decided, and the spinner shows if expansion is running.
		if (Audio170415_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio170415_track_types,
						R.array.Audio170415_track_files);

				needRefreshAction = playlistExpandable;
			}
			if (Audio170415_PlaylistManager
					.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			// examine playlist type
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio170415_track_types,
							R.array.Audio170415_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				// read the saved playlist if it is less than a day old
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// While track info is pending or shown, the load gets a maximum age of 0 instead
				// of one day.
				if (gettingTrackInfo || showingTrackInfo) {
					maxAge = 0L;
				}

				loadPlaylist(maxAge);

			} else {

				// A non-expandable playlist is built at once from the four resource arrays, with
				// the stored shuffle and repeat modes and the activity's class name as its id.
				Playlist.Builder builder = new Playlist.Builder(
						this);
				builder.key = "Audio170415/playlist_642631_601768_170415";
				Playlist.Builder resourceBuilder = builder.withResources(this,
						R.array.Audio170415_track_files,
						R.array.Audio170415_track_titles,
						R.array.Audio170415_track_descriptions,
						R.array.Audio170415_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}

		// Needed so we can control volume when no Service is running.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Stored as the starting rotation; -1 remains when no display is available.
			lastRotation = display.getRotation();
		}

		// -1 makes applyColors use the toolbar theme's colors until onToolbarSwatchReady supplies
		// a swatch accent.
		applyColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: {
			// Dialog 2 shows the track info; the OK button and cancelling both clear
			// showingTrackInfo so the dialog is not rebuilt after the next recreation.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(
					this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		}
		case 3: {
			// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the fetch,
			// clears the pending item and removes the dialog so the next showDialog(3) builds it
			// fresh.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;

						Audio170415.this.removeDialog(3);
					}
				}

			});

			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown in the toolbar with the share
		// icon; otherwise it is removed.
		if (shareActionEnabled) {

			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any pending metadata fetch so its callback no longer has work to do, and drops
		// the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		if (itemId == R.id.refresh) {
			// The list position is saved before expanding, so refreshAdapter can restore it when
			// the expanded playlist arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.track("Audio", "Refresh", "Audio170415");
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			// This item always answers that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			// The shuffle items leave handled false, so super also receives them after the mode is
			// set without a toast.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService
								.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.share) {
			// Share text comes from the service's track title unless it is the no_track
			// placeholder, plus the URI for remote items. Without a service track it comes from
			// the playlist's current item, and if still empty it names the app.
			String shareText = "";
			if (audioService != null
					&& audioService
							.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null
						&& title.length() > 0
						&& !title.equals(Audio170415.this
								.getString(R.string.no_track))) {
					shareText += Audio170415.this.getString(
							R.string.listening_to, title);
				}
				AudioItem audioItem = audioService
						.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				AudioItem audioItem = playlist.currentItem();
				shareText = buildListeningText(audioItem);
			}
			// be sure it's not empty
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this, brandId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves scroll position, playback state and current track so they can be restored later.
		saveListState();

		retainingInstance = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Each metadata row has a heading, a divider and a text view; all three show only when
			// the value is non-empty. The title row always shows, with a placeholder when empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					title.setText((trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Add the artist info as needed
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else { // hide since empty
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Add the album info as needed
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else { // hide since empty
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Add the year info as needed
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else { // hide since empty
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Add the shoutcast info as needed
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else { // hide since empty
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Add the description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling right away could be clamped to the old content
							// height.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(
											0,
											Audio170415.this.trackInfoScrollY);
								}
							});
						}
					}
				} else { // hide since empty
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

			}
			break;
		}
		case 3: {
			// Live items go to the remote metadata task, asset items are opened from the APK
			// assets, and other items are read as files; all report back on uiHandler.
			final AudioItem item = trackInfoItem;
			if (item != null) {

				if (item.type.isLive()) { // Shoutcast
					// A live stream's metadata is fetched only when its URI differs from
					// lastBadUri. When it matches, the dialog is shown with empty metadata and
					// nothing is fetched.
					boolean shouldLoad = isNewUri(item.uri);
					if (shouldLoad) {
						trackInfoItem = item;

						RemoteMetadataTask asyncTask = new RemoteMetadataTask(
								new TrackInfoLoadListener(this, item));
						trackInfoTask = asyncTask;

						asyncTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}

				} else { // Local file

					trackInfoItem = item;

					TrackInfoCallback myCallback = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(final TrackInfo metadata) {
							// The fetch markers are cleared first, so saved state no longer
							// reports a fetch in progress, and the UI work is posted to uiHandler
							// whatever thread the callback runs on.
							trackInfoTask = null;

							trackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);

										if (metadata != null) {
											String title = metadata.title;
											Audio170415.this.trackInfoTitle = title != null
													&& title.length() > 0 ? title : item.title;
											Audio170415.this.trackInfoArtist = metadata.artist;
											Audio170415.this.trackInfoAlbum = metadata.album;
											Audio170415.this.trackInfoYear = metadata.year;
											Audio170415.this.trackInfoShoutcast = "";
											Audio170415.this.trackInfoDescription = item.description;
											Audio170415.this.trackInfoScrollY = 0;
											Audio170415.this.showingTrackInfo = true;
											showDialog(2);
										} else {
											Toast.makeText(
													Audio170415.this,
													R.string.error_could_not_get_track_info,
													Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}
					};

					if (item.isAsset()) {

						AssetFileTask asyncTask = new AssetFileTask(
								myCallback);
						trackInfoTask = asyncTask;
						try {
							String filename = item.uri;
							// Asset paths are relative to the playlist's folder when it has one;
							// for example folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									filename);
							asyncTask.execute(afd);
						} catch (IOException e) {

							e.printStackTrace();
							// error
							trackInfoTask = null;

							trackInfoItem = null;

							if (uiHandler != null) {
								// A missing or unreadable asset still shows the dialog, built from
								// the playlist item by the fallback runnable.
								uiHandler.post(new TrackInfoFallbackRunnable(this, item));
							}
							// This break leaves the switch, so a missing asset ends the
							// preparation after posting the fallback dialog.
							break;
						}

					} else {

						FileMetadataTask asyncTask = new FileMetadataTask(
								myCallback);
						trackInfoTask = asyncTask;

						asyncTask.execute(item.uri);
					}
				}
			} else {
				// error
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);

							Toast.makeText(Audio170415.this,
									R.string.error_could_not_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			break;
		}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the appropriate shuffle mode
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				// Checks the radio item that matches the current mode; SEQUENTIAL maps to "off"
				// and every other mode to "on".
				MenuItem item = subMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// and the appropriate repeat mode
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem item;
				switch (repeatMode) {
				// An unknown repeat mode is shown as OFF.
				default:
				case OFF:
					item = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					item = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					item = subMenu.findItem(R.id.repeat_mode_all);
					break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed by requestSetSound, so a granted storage
		// permission resumes the matching sound type for pendingTrackIndex.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// Cleared after any result, granted or not, so a later request starts fresh.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
		// expansion and a SAVED status reloads a saved copy up to a day old.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio170415_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist if it is less than a day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);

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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only written while a fetch is pending, so its presence in the restored Bundle signals an
		// interrupted fetch.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog, since only the open dialog knows it.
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
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rereads the player type on every start in case it was changed elsewhere.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !serviceBinding) {
			// Marks the bind as pending so a second onStart, or playTrack, does not bind again
			// before the connection arrives.
			serviceBinding = true;
			Intent intent = new Intent(
					"com.melvirix.shylat.net.audio.action.START", null, this,
					com.melvirix.shylat.net.AudioService.class);
			intent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returns true when the bind request is accepted, so the flag is true before
		// onServiceConnected runs.
		if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so registrations stay paired with onStart and onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.melvirix.shylat.net.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melvirix.shylat.net.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Brings the controls up to date from whatever service reference is already held; a new
		// connection refreshes them again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio170415_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Dropping audioCacheService makes the context-menu actions fall back to sending intents
		// to the cache service.
		if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; audioCacheService = null; }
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

		// Cleared so the next refresh looks the views up again; refreshPlaybackUi also treats a
		// null title view as permission to overwrite the title.
		trackTitleView = null;
		seekBar = null;

		// Stops the refresh spinner and clears any deferred spinner request.
		stopRefreshProgress();

	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent) {
		// -1 means no swatch, so the background stays as it is while the accent is still applied.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts are not acted upon.
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.melvirix.shylat.net.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.melvirix.shylat.net.extra.STATE");
				intent.getIntExtra(
						"com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; Enum.valueOf throws on
				// null or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// A paused track keeps its position and makes the current time blink.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetBlink();
					// On stop the title is blanked unless it already shows the no_track
					// placeholder.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;

				default:
					// ignore
					break;
				}
				// The list redraws after every state change so each row shows the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.melvirix.shylat.net.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.melvirix.shylat.net.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.melvirix.shylat.net.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; a stopped service blanks any other title
				// instead of showing new text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService
									.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.melvirix.shylat.net.broadcast.TRACK_CHANGED".equals(action)
					&& "com.melvirix.shylat.net.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.melvirix.shylat.net.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Neither result is acted upon.
			if ("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.melvirix.shylat.net.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: play only when the service has no
				// playlist or already holds this one.
				boolean shouldPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));

				// Use our own modes in case the user changed them
				// while the playlist was loading.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio170415_PlaylistManager
						.getCurrentPlaylist();
				if (savedPlaylist != null) {
					// Takes the manager's playlist but keeps the screen's current modes, syncs it
					// with the service, redraws, and saves it back.
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}

			} else if ("com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist exists yet, so expand it.
				expandPlaylist();

			} else if ("com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist, without a save, since the expand
				// request asked the manager to save after expanding; the spinner then stops.
				boolean shouldPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));

				// Use our own modes in case the user changed them
				// while the playlist was refreshing.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio170415_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshProgress();

			} else if (!"com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.melvirix.shylat.net.Audio170415.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by stopping the spinner; other statuses are
				// ignored.
				String statusName = intent
						.getStringExtra("com.melvirix.shylat.net.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshProgress();
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}

	}

	/**
	 * Reconciles the cache service's entries for every playlist track with the files on disk and
	 * with the service's playback, off the UI thread. doInBackground returns a Boolean saying
	 * whether any entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean didSomething = false;
			if (playlist != null && audioCacheService != null) {
				// On a metered connection the files count as absent, so pinned entries are
				// unpinned and downloaded ones reset.
				boolean fileCachingAllowed = ConnectivityChecker
						.isUnmetered();
				boolean streamingQueuingAllowed = ConnectivityChecker
						.downloadAllowed();

				if (audioService != null) {
					boolean fromCurrentPlaylist = Audio170415.this.playlist
							.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist the current item is an empty item,
					// so no track here matches it.
					AudioItem currentAudioItem = fromCurrentPlaylist ? audioService
							.getCurrentItem() : AudioItem
							.empty();

					int size = Audio170415.this.playlist.size();
					for (int i = 0; i < size
							&& !isCancelled(); i++) {
						AudioItem item = Audio170415.this.playlist
								.get(i);
						if (item != null) {
							final String itemKey = item.uri;
							boolean itemIsCurrent = item
									.matches(currentAudioItem);
							if (audioCacheService
									.isCached(itemKey)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(itemKey);
								// A pinned entry loses its pin when its file is missing. A
								// downloaded, unpinned entry gets pinned when its file exists, or
								// falls back to NONE when it does not.
								if (cacheItem.pinned) {
									boolean hasFile = fileCachingAllowed
											&& cachedFileExists(cacheItem.fileName);

									if (!hasFile) {
										audioCacheService
												.setItemPinned(itemKey,
														false);
										didSomething = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = fileCachingAllowed
											&& cachedFileExists(cacheItem.fileName);

									if (hasFile) {
										audioCacheService
												.setItemPinned(itemKey,
														true);
									} else {
										audioCacheService
												.setItemState(itemKey,
														CacheItem.CacheState.NONE);
									}

									didSomething = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when streaming downloads
								// are allowed and the item is streamable and not live. Entries
								// marked playing or streaming that are not the service's current
								// item are set back to STOPPED.
								if (streamingQueuingAllowed
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isStreamable()
											&& !item.type.isLive()) {
										audioCacheService
												.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!fromCurrentPlaylist || !itemIsCurrent)) {
									audioCacheService
											.setItemState(itemKey,
													CacheItem.CacheState.STOPPED);
									didSomething = true;
								}
							}

							// Same item as the AudioService item?
							if (fromCurrentPlaylist && itemIsCurrent) {
								if (audioService
										.isPlaying()) {
									if (audioService
											.isStreaming()) {
										audioCacheService
												.setItemState(itemKey,
														CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService
												.setItemState(itemKey,
														CacheItem.CacheState.PLAYING);
									}
									didSomething = true;
								} else if (audioService
										.isPaused()) {
									audioCacheService
											.setItemState(itemKey,
													CacheItem.CacheState.PAUSED);
									didSomething = true;
								}
							}
						}
					}
				} else { // No Audio Service running

					// Without a service only the pin bookkeeping runs; each continue skips entries
					// that needed no change, so didSomething stays false for them.
					int size = Audio170415.this.playlist.size();
					for (int i = 0; i < size
							&& !isCancelled(); i++) {
						AudioItem item = Audio170415.this.playlist
								.get(i);
						if (item != null) {
							final String itemKey = item.uri;
							if (audioCacheService
									.isCached(itemKey)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(itemKey);
								if (cacheItem.pinned) {
									boolean hasFile = fileCachingAllowed
											&& cachedFileExists(cacheItem.fileName);

									if (hasFile) {
										continue;
									}
									audioCacheService
											.setItemPinned(itemKey,
													false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = fileCachingAllowed
											&& cachedFileExists(cacheItem.fileName);

									if (hasFile) {
										audioCacheService
												.setItemPinned(itemKey,
														true);
									} else {
										audioCacheService
												.setItemState(itemKey,
														CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								didSomething = true;
							}
						}
					}
				}
			}
			return didSomething;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Saves the position of the first visible item and the playlist state.
	 */
	private void saveListState() {
		// Figure out what the first visible item is
		if (layoutManager != null) {
			// NO_POSITION when no row is fully visible, for example an empty list, stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			// Uses the activity's private preferences; restoreScrollPosition reads "listIndex"
			// back from the same file.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					// Committed synchronously, so the values are written before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Is the current playlist active in the {@link AudioService}?
	 * 
	 * @return Returns true if the AudioService is using the current playlist.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist
						.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M the WRITE_SETTINGS permission is granted at install time, so the check
		// is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Builds a sentence such as title "Song", artist "A", no album, year "1999", which becomes
	 * "Song (A, 1999)". A remote item appends a space and its URI. An untitled item uses its URI
	 * alone. The result is always formatted into listening_to, even when empty.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					shareText = audioItem.title + " (";
					if (hasArtist) {
						shareText += artist;
						if (hasAlbum) {
							shareText += ", " + album;
							if (hasYear) {
								shareText += ", " + year;
							}
						} else {
							if (hasYear) {
								shareText += ", " + year;
							}
						}
					} else {
						if (hasAlbum) {
							shareText += album;
							if (hasYear) {
								shareText += ", " + year;
							}
						} else {
							if (hasYear) {
								shareText += year;
							}
						}

					}
					shareText += ")";
				} else {
					shareText = audioItem.title;
				}

				if (audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				shareText = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	private void requestWriteSettings(int type, int pendingTrackIndex) {
		// Keeps the request so onActivityResult can resume it once the user returns from the
		// settings screen.
		permissionRequestCode = type;
		this.pendingTrackIndex = pendingTrackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.melvirix.shylat.net"));
							// Request code 50 is the one onActivityResult checks for.
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Refusing or cancelling drops the pending request.
							permissionRequestCode = -1;
							Audio170415.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						Audio170415.this.pendingTrackIndex = -1;
					}
				});
	}

	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this);
		// The same listener serves OK and Cancel; callers tell them apart by the which argument.
		builder.setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void requestSetSound(int type, int pendingTrackIndex) {
		permissionRequestCode = type;
		this.pendingTrackIndex = pendingTrackIndex;

		// With storage permission the sound is set at once and the pending request cleared.
		// Otherwise a rationale dialog or the system permission prompt follows, and
		// onRequestPermissionsResult finishes it.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case 1:
				startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		} else {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// permissionRequestCode holds the sound type here, so the
									// result comes back with request code 1, 2 or 3.
									ActivityCompat
											.requestPermissions(
													Audio170415.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									Audio170415.this.pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(
									DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								Audio170415.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								type);
			}
		}
	}

	/**
	 * Expands the playlist in the background and saves it afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.melvirix.shylat.net.Audio170415.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio170415_PlaylistManager.class);

		// The manager's current playlist becomes an empty one with the same key, id and modes,
		// while the track resources travel as array ids in the intent.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio170415/playlist_642631_601768_170415";

		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();

		Audio170415_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio170415_track_files);
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio170415_track_titles);
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio170415_track_descriptions);
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio170415_track_types);
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.FILENAME",
				"Audio170415_playlist.json");
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshProgress();
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * 
	 * @param maxAgeMillis
	 *            The maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.melvirix.shylat.net.Audio170415.PlaylistManager.action.LOAD", null, this, Audio170415_PlaylistManager.class);
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.FILENAME",
				"Audio170415_playlist.json");
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an
		// expansion.
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.melvirix.shylat.net.Audio170415.PlaylistManager.action.SAVE", null, this, Audio170415_PlaylistManager.class);
		intent.putExtra(
				"com.melvirix.shylat.net.PlaylistManager.extra.FILENAME",
				"Audio170415_playlist.json");
		// The playlist is handed over through a static setter before the service starts, so the
		// save request can find it.
		Audio170415_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Matches the given playlist's current track and state with the
	 * {@link AudioService}'s playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService
					.getPlaylist();
			if (servicePlaylist != null) {
				// If the service's playlist equals the previous one, its index and state carry
				// over as they are. If it is a different playlist, the method returns without
				// handing anything over. Otherwise the service's current item is located in the
				// new playlist.
				Playlist.beginCompare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					// The service's index is trusted only when it points at the item the service
					// actually plays; otherwise the item is searched by identity, then by URI. For
					// example, if the service plays "b.mp3" now at position 4 of the new list,
					// index becomes 4.
					if (index == -1
							|| !AudioItem
									.areSame(servicePlaylist
											.get(index),
											audioService
													.getCurrentItem())) {
						AudioItem item = audioService
								.getCurrentItem();
						if (item != null) {
							index = newPlaylist
									.indexOf(item);
							if (index == -1) {
								index = newPlaylist
										.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the rows show it correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on first use; later calls only swap its playlist, so the
		// RecyclerView keeps its adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio170415));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending auto-play starts only when the service is stopped, or paused on
				// another playlist, so it does not interrupt playback of this same playlist.
				boolean forcePlay = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (forcePlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean forcePlay = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (forcePlay) {
					playTrack(0);
				}
			}
			// Cleared whether or not anything was played, so the request never repeats.
			playFirstOnConnect = false; // one-time
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A shared file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity file
		// used for list state.
		return getSharedPreferences(
				"com.melvirix.shylat.net.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Restores the saved position of the first visible item.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to the top of the list when nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The local cursor moves even when the service is missing, so the row selection still
			// updates.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(position) : null;

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService
							.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(
					"com.melvirix.shylat.net.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the view makes refreshPlaybackUi overwrite the title with the new track's.
			trackTitleView = null;
			// The play intent itself is used to bind when not bound; the connection then brings
			// the controls up to date.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}


		}
	}

	/**
	 * Updates the scrubber, title bar, and other UI elements based on the
	 * current state of {@link #audioService} and {@link #playlist}.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService
							.getDuration());

					// The title is replaced only when the view was not yet found, no status is
					// recorded, or it shows the placeholder, so an error or now-playing text stays
					// put.
					if (trackTitleView == null
							|| statusText == null
							|| statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService
							.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService
							.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService
							.isPlaying()) {
						// Starts the once-a-second position loop only while playing; it stops by
						// itself when playback ends.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on each refresh; only user drags seek, and only
				// while this playlist is the service's.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {

							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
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
			} else {
				// With no service or another playlist playing, the bar is disabled and every
				// control is reset to the idle state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows either the play or the pause button.
	 * 
	 * @param playing
	 *            If true and the current playlist is active, the pause button
	 *            is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible; pause shows only while playing this screen's
		// playlist.
		boolean showPause = playing && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets the seek bar and the current time display.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		// Starts the blinker that toggles the current time's visibility.
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Resets the blinker to full visibility.
	 */
	private void resetBlink() {
		// Stopping can leave the text hidden mid-blink, so it is forced visible afterwards.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. readRepeatMode defaults to OFF when nothing is stored, so
		// the playlist and service fallbacks apply only if it returns null.
		Playlist.RepeatMode repeatMode = readRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService
						.getRepeatMode();

			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as for the repeat mode: preference first, then playlist, then service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = readShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService
						.getShuffleMode();

			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private void startRefreshProgress() {
		// Without the menu item the request is remembered, and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			// The mode goes to the service, the playlist and the indicator, and is committed to
			// preferences so getRepeatMode returns it from then on.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			// OFF and any unknown mode use the inactive color. ONE_TRACK shows the single-repeat
			// icon and ALL_TRACKS the normal one, both in the accent color applied by the final
			// SRC_IN filter.
			switch (repeatMode) {
			default:
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				color = accentColor;
				break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
			// Shuffle on keeps the current icon and tints it with the accent color; off uses the
			// shuffle icon in the inactive color.
			case SHUFFLE:
				color = accentColor;
				break;
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				button.setColorFilter(color,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The local playlist is reshuffled each time SHUFFLE is chosen; the service's playlist
			// is reshuffled only when it does not match this one.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService
					.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist
							.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which readShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the text of the total time display.
	 * 
	 * @param time
	 *            The text to display.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			// Looked up once and then reused; the blinker and resetBlink rely on this field.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the text of the track title display.
	 * 
	 * @param title
	 *            The text to display.
	 */
	private void setTrackTitle(String title) {
		// Recorded first so the text survives even when the view is missing; it is saved across
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void applyColors(int swatchAccentColor) {
		// -1 means no swatch: the accent becomes the toolbar theme's primary text color, or stays
		// unchanged when there is no toolbar theme.
		if (swatchAccentColor == -1) {
			// Use the color from the toolbar theme
			int toolbarThemeResId = ThemeUtils
					.themeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				swatchAccentColor = ThemeUtils.primaryTextColor(ThemeUtils
						.themeFor(this, toolbarThemeResId));
				accentColor = swatchAccentColor;
			}
		} else {
			accentColor = swatchAccentColor;
		}
		// The inactive color defaults to the accent and is replaced by the theme's secondary text
		// color when a toolbar theme exists.
		inactiveColor = accentColor;

		int toolbarThemeResId = ThemeUtils.themeResId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils
					.themeFor(this, toolbarThemeResId), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private boolean hasTelephony() {
		// Assumes telephony when there is no TelephonyManager; only PHONE_TYPE_NONE counts as no
		// phone.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			switch (tm.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				hasTelephony = false;
				break;
			default:
				hasTelephony = true;
				break;
			}
		}
		return hasTelephony;
	}

	void showTrackInfo(final AudioItem item,
			final ShoutcastMetadata metadata) {
		// Clears the fetch markers before posting, so saved state no longer reports a fetch.
		trackInfoItem = null;
		trackInfoTask = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					Audio170415.this.removeDialog(3);
					String info = "";
					// Null or the shared empty metadata, compared by reference, shows only the
					// item title. Otherwise the stream title is added after a blank line and the
					// info block lists the online status, listener counts and bitrate, one per
					// line.
					if (metadata == null
							|| metadata == ShoutcastMetadata
									.empty()) {
						Audio170415.this.trackInfoTitle = item.title;
					} else {
						String nl = System.getProperty("line.separator");
						Audio170415.this.trackInfoTitle = metadata.getTitle()
								.length() > 0 ? item.title + nl
								+ nl + metadata.getTitle() : item.title;

						info = getString(metadata.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ nl
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
								+ nl
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);

					}
					Audio170415.this.trackInfoShoutcast = info;
					Audio170415.this.trackInfoArtist = "";
					Audio170415.this.trackInfoAlbum = "";
					Audio170415.this.trackInfoYear = "";
					Audio170415.this.trackInfoDescription = item.description;
					Audio170415.this.trackInfoScrollY = 0;
					Audio170415.this.showingTrackInfo = true;
					showDialog(2);
					isNewUri(item.uri);
				}
			});
		}

	}

	/**
	 * Checks whether the cached file for the given name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// for the file at the path the cache service reports.
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void startSetSound(int trackIndex, int type) {
		// Checks in order: external storage mounted, playlist present, valid index and a non-live
		// item. A ringtone also needs a phone. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.get(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						// The item, the playlist folder and the RingtoneManager type go to
						// SetRingtoneService; its outcome returns as a broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.melvirix.shylat.net.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.melvirix.shylat.net.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.melvirix.shylat.net.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		int id;
		// Only the three RingtoneManager types are mapped; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is created and then reused with new text, so repeated toggles replace the
			// message rather than queuing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * True only for non-null text that differs from lastBadUri. Null is never new.
	 */
	private boolean isNewUri(String uri) {
		// For example, with lastBadUri null, any non-null URI counts as new.
		boolean isNew = false;
		if (uri != null) {
			if (!uri.equals(lastBadUri)) {
				isNew = true;
			}
		}
		return isNew;
	}
}
