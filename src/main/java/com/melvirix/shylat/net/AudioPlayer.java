/*
 * Lists a playlist, plays tracks through a bound AudioService and shows a per-track info dialog.
 * On create it asks Audio619835_PlaylistManager to load a stored playlist. If none is loaded, it
 * seeds one and asks the manager to expand and save it; either reply arrives as a local broadcast
 * that sets playlist and fills the adapter. A context-menu choice stores pendingItem and opens the
 * progress dialog, whose onPrepareDialog starts a fetch suited to the track type. Each fetch ends
 * in a callback or runnable that closes the progress dialog, then either fills the trackInfo
 * fields and shows the info dialog or shows a toast.
 */
package com.melvirix.shylat.net;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An activity that plays the playlist "Audio619835"
 *
 * @see AudioService
 * @see Audio619835_PlaylistManager
 */

public class AudioPlayer
extends AndromoActivity
implements PlaylistAdapter.ItemClickListener,
		   PlaylistAdapter.ItemContextMenuListener
{

	/**
	 * Manager actions sent and received are MANAGER_PREFIX plus a suffix, and manager extras are
	 * MANAGER_EXTRA plus a name.
	 */
	private static final String MANAGER_PREFIX = "com.melvirix.shylat.net.Audio619835.PlaylistManager.";
	private static final String MANAGER_EXTRA = "com.melvirix.shylat.net.PlaylistManager.extra.";
	private static final String PLAYLIST_FILENAME = "Audio619835_playlist.json";

	// dialog ids
	private static final int ID_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while a fetch runs; ID_TRACK_INFO shows its result.
	 */
	private static final int ID_GET_ORDINARY_TRACK_INFO = 3;

	// track info dialog
	private View trackInfoView;
	/* package */ int trackInfoScrollY;

	// state variables
	/* package */ boolean showingTrackInfo;
	/**
	 * The trackInfo fields are written by the fetch callbacks just before ID_TRACK_INFO is shown
	 * and read by onPrepareDialog; a null or empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/* package */ volatile String lastBadUri; // URL of a stream whose 7.html was bad

	AudioItem pendingItem; // current item for the track info dialog
	/* package */ InfoFetchTask infoTask;

	/**
	 * Null until the manager broadcasts a loaded or expanded playlist, so clicks and menu choices
	 * do nothing before that.
	 */
	private Playlist playlist;
	private PlaylistAdapter adapter;
	private AudioService audioService;
	/**
	 * Holds the result of bindService, so a bind that failed is tried again at the next onStart.
	 */
	private boolean serviceBound = false;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Made on the main thread, so its posts run on the UI thread where the dialog calls are made.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio619835_activity_title);

		final RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio619835);
		recyclerView.setAdapter(adapter);

		// The receiver is registered before the manager is asked, so no reply is missed.
		final IntentFilter playlistManagerFilter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
		playlistManagerFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		playlistManagerFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED");
		playlistManagerFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		playlistManagerFilter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
		playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);

		// If the playlist manager is loading or expanding, wait for its broadcast.
		if (!Audio619835_PlaylistManager.isLoadingOrExpanding(this)) {
			// 86400000 ms is 24 hours. A stored playlist older than that is not reused.
			final Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio619835_PlaylistManager.class);
			intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
			intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 86400000L);
			startService(intent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio619835_activity_title);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!serviceBound) {
			final Intent startIntent = new Intent(
				"com.melvirix.shylat.net.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service when needed; audioService is set only later in
			// onServiceConnected, so clicks made right after start may be ignored.
			serviceBound = bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Cleared here because onServiceDisconnected is not called on a normal unbind.
			audioService = null;
		}
	}

	@Override
	public void onDestroy() {
		// Unregistered first so no manager broadcast reaches the activity while it is torn down.
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		// A fetch still running is cancelled so its callback does not act on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		super.onDestroy();
	}

	// Responds to a click on an item of the playlist.
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if ((index < 0) || (playlist == null) || (audioService == null)) {
			return;
		}
		// The current index is set on the playlist before it is handed to the service, and
		// startIndex and autoplay are set before the play intent, which names the track again
		// through TRACK_INDEX.
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		// The action string comes from the service itself.
		final Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", index);
		startService(intent);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		final AudioItem item = (playlist != null) ? playlist.get(index) : null;
		// No header or entry is added when there is no playlist or get returns null.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id names the action and the item id carries the playlist index.
		if ((item.getGroupId() == 6) && (playlist != null)) {
			// pendingItem must be set before showDialog, since onPrepareDialog reads it to pick
			// the fetch.
			pendingItem = playlist.get(item.getItemId());
			showDialog(ID_GET_ORDINARY_TRACK_INFO);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case ID_TRACK_INFO: {
				// The view is kept because showDialog builds the dialog once and reuses it until
				// it is removed, and onPrepareDialog refills this view on every show.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button clears showingTrackInfo.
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
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops a running fetch, and the dialog is removed so the next
						// showDialog builds it again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Filling needs both showingTrackInfo and the kept view; otherwise the dialog shows what
		// it held before.
		if ((id == ID_TRACK_INFO) && showingTrackInfo && (trackInfoView != null)) {
			final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			// A null or empty title shows the no-title text instead.
			titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
				trackInfoTitle :
				getString(R.string.track_has_no_title));
			showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
			showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
			showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
			showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
			showSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);

			// The scroll is posted so it runs after the dialog has laid out its text.
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == ID_GET_ORDINARY_TRACK_INFO) {
			// Read once into a local so every branch below works on the same item.
			final AudioItem item = pendingItem;
			if (item == null) {
				// Posted, so the dialog being prepared is removed after this method returns rather
				// than during preparation.
				handler.post(new TrackInfoErrorRunnable(this));
			}
			else if (item.type.isLive()) {
				// A stream whose 7.html was bad is not asked again; it shows no statistics.
				if (item.uri.equals(lastBadUri)) {
					showTrackInfo(item, ShoutcastMetadata.empty());
				}
				else {
					// infoTask is set before execute so the cancel listener can stop the task
					// while it runs.
					final RemoteMetadataTask remoteTask = new RemoteMetadataTask(new TrackInfoLoadListener(this, item));
					infoTask = remoteTask;
					remoteTask.execute(new String[] { item.uri });
				}
			}
			else if (item.isAsset()) {
				final AssetFileTask assetTask = new AssetFileTask(new TrackInfoCallbackImpl(this, item));
				infoTask = assetTask;
				try {
					// Asset paths are relative to the playlist folder.
					final String folder = playlist.folder;
					// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
					// folder opens "a.mp3".
					final String filePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
					// openFd throws IOException when the asset cannot be opened, and the fallback
					// then shows the title and description only.
					assetTask.execute(getAssets().openFd(filePath));
				}
				catch (IOException ioe) {
					// Posted for the same reason as the error runnable above.
					handler.post(new TrackInfoFallbackRunnable(this, item));
				}
			}
			else {
				// Every other type, REMOTE and FEED included, is read from item.uri by
				// FileMetadataTask.
				final FileMetadataTask fileTask = new FileMetadataTask(new TrackInfoCallbackImpl(this, item));
				infoTask = fileTask;
				fileTask.execute(new String[] { item.uri });
			}
		}
	}

	// Shows a section's heading, line and text when its value is non-empty, else hides them.
	private void showSection(String value, int headingId, int lineId, int textId) {
		final int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		final TextView text = (TextView)trackInfoView.findViewById(textId);
		// The text is set even when hidden, so an earlier value does not linger in the view.
		text.setText(value);
		text.setVisibility(visibility);
	}

	/**
	 * Shows the stream's track info; the dialog work runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				infoTask = null;
				pendingItem = null;
				removeDialog(ID_GET_ORDINARY_TRACK_INFO);

				// This is compared by reference with the instance that empty() returns.
				if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
					final String lineSeparator = System.getProperty("line.separator");
					// Example: item title "Radio" and stream title "Song" give "Radio", a blank
					// line, then "Song"; an empty stream title leaves "Radio" alone.
					trackInfoTitle = metadata.getTitle().length() > 0 ?
						item.title + lineSeparator + lineSeparator + metadata.getTitle() :
						item.title;
					// Five lines: online or offline, current and unique listeners, peak, maximum
					// and bitrate; any non-zero online value counts as online.
					trackInfoShoutcast = new StringBuilder()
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
					trackInfoShoutcast = "";
				}
				// Stream metadata has no artist, album or year.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(ID_TRACK_INFO);
			}
		});
	}

	/**
	 * Service connection to the audio service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Set only here; until the connection arrives, audioService stays null and clicks are
			// ignored.
			audioService = (AudioService)((ServiceBinder)service).service.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process is lost, not on unbind.
			audioService = null;
		}
	};

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Both replies are read through getLastPlaylist, so the intent carries no playlist;
			// PLAYLIST_SAVED and ERROR match no branch and change nothing.
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action) ||
				(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				playlist = Audio619835_PlaylistManager.getLastPlaylist();
				adapter.setPlaylist(playlist);
			}
			else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// Nothing was loaded, so the playlist is built from the resource arrays by an
				// expand request. The manager reads the seed set here when it handles EXPAND.
				final Playlist.Builder builder = new Playlist.Builder(AudioPlayer.this);
				builder.key = "Audio619835/playlist_642631_601768_619835";
				builder.playlistId = AudioPlayer.this.getClass().getName();
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				Audio619835_PlaylistManager.setLastPlaylist(builder.build());

				final Intent expand = new Intent(MANAGER_PREFIX + "action.EXPAND", null, AudioPlayer.this, Audio619835_PlaylistManager.class);
				// Resource ids are sent, not the arrays themselves.
				expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio619835_track_files);
				expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio619835_track_titles);
				expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619835_track_descriptions);
				expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619835_track_types);
				// This is the same file name that the LOAD request in onCreate uses.
				expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
				expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			}
		}
	};

	/**
	 * Callback of AudioPlayer for the metadata requested for an audio item.
	 * Errors with code -3 or -1 keep the item's stream URL as the last error text.
	 */
	static final class TrackInfoLoadListener implements RemoteMetadataTask.DownloadCallback
	{
		/**
		 * The enclosing AudioPlayer.
		 */
		final AudioPlayer outer;

		/**
		 * The AudioItem the metadata was requested for.
		 */
		final AudioItem item;


		TrackInfoLoadListener(AudioPlayer player, AudioItem audioItem)
		{
			outer = player;
			item = audioItem;
		}

		@Override
		public final void onMetadataDownloaded(ShoutcastMetadata result)
		{
			// showTrackInfo does its dialog work in a handler post, so this callback does not need
			// to run on the UI thread.
			outer.showTrackInfo(item, result);
		}

		@Override
		public final void onDownloadFailed(String text, int code)
		{
			// Any other error code is ignored and lastBadUri keeps its earlier value. The metadata
			// result is handed on with the item it was requested for.
			if(code == -3)
				outer.lastBadUri = item.uri;
			// Only lastBadUri changes; the next request for this live item then skips the download
			// and shows the item without statistics.
			if(code == -1)
				outer.lastBadUri = item.uri;
		}
	}

	/**
	 * Callback of AudioPlayer for the track info of an audio item.
	 * Fills in the track details and shows the details dialog.
	 */
	static final class TrackInfoCallbackImpl implements TrackInfoCallback
	{

		/**
		 * The enclosing AudioPlayer.
		 */
		final AudioPlayer outer;

		/**
		 * The AudioItem the track info was requested for.
		 */
		final AudioItem item;


		TrackInfoCallbackImpl(AudioPlayer player, AudioItem audioItem) {
			outer = player;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {

			// Dialog 3 is removed before dialog 2 is shown.
			outer.removeDialog(ID_GET_ORDINARY_TRACK_INFO);
			// Clearing infoTask means a later cancel of the progress dialog finds no task and does
			// nothing.
			outer.infoTask = null;
			outer.pendingItem = null;
			outer.trackInfoTitle = item.title;
			// Without track info every field is blanked, so the dialog never shows values from an
			// earlier item.
			if(trackInfo != null)
			{
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			}
			else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// The scroll is reset to 0 so the posted scroll in onPrepareDialog opens the new text
			// at the top.
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(ID_TRACK_INFO);
		}
	}

	/**
	 * Shows the details dialog of an audio item without any track info.
	 */
	static final class TrackInfoFallbackRunnable implements Runnable
	{
		/**
		 * The enclosing AudioPlayer.
		 */
		final AudioPlayer outer;

		/**
		 * The AudioItem whose details are shown.
		 */
		final AudioItem item;


		TrackInfoFallbackRunnable(AudioPlayer player, AudioItem audioItem)
		{
		outer = player;
		item = audioItem;
		}

		@Override
		public final void run()
		{
		// onPrepareDialog posts this when an asset file cannot be opened.
		outer.removeDialog(ID_GET_ORDINARY_TRACK_INFO);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// All track fields are blanked, so the dialog shows only title and description and never
		// values from an earlier item.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(ID_TRACK_INFO);
		}
	}

	/**
	 * Tells the user that the track info could not be obtained.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		/**
		 * The enclosing AudioPlayer.
		 */
		final AudioPlayer outer;


		TrackInfoErrorRunnable(AudioPlayer player) {
		outer = player;
		}

		@Override
		public final void run() {
		// Dialog 3 is removed here too, as in the success paths, so it does not stay open.
		outer.removeDialog(ID_GET_ORDINARY_TRACK_INFO);
		// onPrepareDialog posts this when pendingItem is null, so there is no item to show.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
