/*
 * Shows an audio playlist in a RecyclerView with playback controls, and drives playback by binding
 * to AudioService and sending it intents. The list is built from resource arrays or, when
 * expandable, by the Audio201050_PlaylistManager service, whose load, expand and save results come
 * back as local broadcasts. onStart binds the playback and cache services and registers the
 * receivers; onStop saves an expandable list, cancels the cache task, unbinds and unregisters. The
 * playlist field is shared state: it is handed to the service, swapped for the service's copy when
 * both are the same list, and read by PlaylistCacheTask on a worker thread.
 */
package com.melvirix.shylat.net;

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
 * The activity is its own click listener for the control buttons and both item listeners for
 * PlaylistAdapter. refreshAdapter passes this for all three adapter arguments, so row taps arrive
 * in onItemClick and long-presses build menus in onCreateItemContextMenu.
 */
public class Audio201050 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * onStart creates each receiver and registers it with localBroadcastManager. onStop
     * unregisters it and sets it to null, so a null field means that receiver is not registered
     * and onStart may register it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, so it is set before onStart registers any receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate. refreshPlaybackUi and AudioServiceReceiver compare it
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Background pass that brings each playlist item's cache entry in line with the current
     * network and playback state, then redraws the list if any entry changed. The activity field
     * must be assigned before execute, as cacheServiceConnection does. A new task starts on each
     * cache service connection, and onStop cancels the current one. doInBackground returns a
     * Boolean that onPostExecute reads.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by the creator right after construction; doInBackground and onPostExecute
         * dereference it without a null check.
         */
        Audio201050 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's playlist, cacheService and
            // audioService fields directly.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is touched and the task returns
            // false, so onPostExecute skips the redraw.
            if ((currentPlaylist != null) && (this.activity.cacheService != null)) {
                // Both network checks are made once per run and apply to every item. An unmetered
                // network is what lets a downloaded file stay pinned or become pinned;
                // downloadAllowed only gates new downloads of queued items.
                boolean isUnmetered = ConnectivityChecker.isUnmetered();
                boolean isOnline = ConnectivityChecker.downloadAllowed();
                if (this.activity.audioService != null) {
                    // samePlaylist is true only when the service holds this activity's list.
                    // Otherwise the comparison item is AudioItem.empty(), and the playback-state
                    // block below is skipped because it also requires samePlaylist.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem item = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass between items.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = this.activity.playlist.get(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(item);
                            // Only items that already have a cache entry get pin and state changes
                            // here; items without one can still reach the playback-state block
                            // further down.
                            if (this.activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while the network is unmetered
                                // and its file still exists under the cache path; otherwise it is
                                // unpinned. Example: on a metered network every pinned item is
                                // unpinned, and the pass is marked as changed.
                                if (cacheItem.pinned) {
                                    if (!(isUnmetered && this.activity.isCachedFileValid(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isUnmetered && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the entry that was fetched before the pin and state
                                // updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is streamable and not live, so live items
                                // stay queued.
                                if ((isOnline) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isStreamable()) && (!audioItem.type.isLive())) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the item the service is playing from this list, the cache state
                            // mirrors the service: streaming gives STREAMING, playing from a file
                            // gives PLAYING, and paused gives PAUSED. When the service is neither
                            // playing nor paused, continue leaves the entry as it is and does not
                            // set changed.
                            if ((samePlaylist) && (isCurrentItem)) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the pin reconciliation runs; no downloads
                    // start and no playback states are written.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item1 = this.activity.playlist.get(i);
                        if (item1 != null) {
                            String url = item1.uri;
                            if (this.activity.cacheService.isCached(url)) {
                                CacheItem cacheItem1 = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem1.pinned) {
                                    if (isUnmetered && this.activity.isCachedFileValid(cacheItem1.fileName)) {
                                        // A pin that is still valid is skipped before changed is
                                        // set, so an unchanged entry does not trigger a redraw.
                                        continue;
                                    }
                                    this.activity.cacheService.setItemPinned(url, false);
                                } else {
                                    // Entries that are neither pinned nor DOWNLOADED are left
                                    // untouched in this branch.
                                    if (cacheItem1.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isUnmetered && this.activity.isCachedFileValid(cacheItem1.fileName)) {
                                        this.activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService localAudioCacheService = this.activity.cacheService;
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped when the task was cancelled, when nothing changed or when the
            // list view is not set. onPostExecute runs on the main thread, where adapter
            // notifications belong.
            if (!isCancelled() && changed && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The running cache pass, if any. It is replaced each time the cache service connects, and
     * onStop cancels and clears it.
     */
    private PlaylistCacheTask cacheTask;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme applies.
     */
    private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();
    /**
     * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset; both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is kept across recreation
     * and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the sections of dialog 2 in onPrepareDialog, and a null or empty value
     * hides its section. All of them are saved in onSaveInstanceState and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; non-null means a fetch is pending. It is
     * saved as a parcelable, so after recreation onCreate knows a fetch was under way and
     * onPrepareDialog can start it again.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch task for trackInfoItem. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its result is shown.
     */
    InfoFetchTask trackInfoTask;
    /**
     * URL of a stream whose Shoutcast details are not fetched again; isDifferentFromLastBad
     * compares against it. The field is volatile so a write from another thread is seen by the
     * main thread. It is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service, or null before the connection and after onStop. Several menu actions
     * fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True when the playlist manager service builds the list from the track-type and file arrays.
     * It selects the load, save and refresh paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. When true, whichever of onServiceConnected or refreshAdapter first
     * has both a playlist and a service starts track 0 and clears the flag.
     */
    private boolean resumePlayback;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, kept only when needRefreshAction is set. It hosts the progress spinner
     * while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed.
     * onCreateOptionsMenu replays it, and the flag survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK button or a cancel clears
     * it. onCreate uses the restored value to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playback service taken from the binder; null before the connection and set to null in
     * onDestroy. Each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * This screen's list. After onServiceConnected adopts the service's copy it is the same object
     * the service holds, so changes to its current index or modes also reach the service.
     */
    private Playlist playlist;
    private AudioCache cacheConnectionState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int swatchColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; the fallback share text uses it.
     */
    int appNameId;
    /**
     * -1 when nothing is pending. Otherwise the menu kind 1 to 3, with the track index in
     * pendingTrackIndex.
     */
    private int pendingPermissionRequest;
    /**
     * Track index that goes with pendingPermissionRequest; the two are set and cleared together.
     */
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast that showToast reuses, so repeated messages go through a single toast object.
     */
    private Toast toast;
    /**
     * Tint for the playback controls and time texts and for mode icons whose mode is on.
     * applyThemeColors overwrites both tints from the toolbar theme or the swatch.
     */
    private int activeTint;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
     * from activeTint.
     */
    private int inactiveTint;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true as soon as
     * bindService is called, so onStart and playTrackAt do not bind twice while a connection is
     * pending. onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Switches for the track context menu. They are set only in the constructor and are checked
     * both when the menu is built and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;
    /**
     * Current phase of the blinking time text; each blinker run flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * It swaps dialogs from fetch callbacks.
     */
    private final Handler uiHandler;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * onServiceConnected or refreshAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack;

    /**
     * Sets the starting values: -1 for the unresolved app name id, the pending permission fields
     * and the autoplay track, STREAM as the player type, and every context menu feature switched
     * on.
     */
    public Audio201050(){
        this.appNameId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        // The no-argument constructor attaches the handler to the current thread's looper. Android
        // constructs activities on the main thread, so uiHandler posts run there.
        this.uiHandler = new Handler();
        this.autoPlayTrack = -1;
    }

    /**
     * Receives the AudioService binding requested in onStart or playTrackAt and reconciles the
     * service's playlist with this activity's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its service reference is resolved; the null
            // checks below allow for that resolving to null.
            Audio201050.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio201050.this.serviceBound = true;
            // The controls are drawn from the service's state first, so a track that is already
            // playing shows its position and title at once.
            Audio201050.this.refreshPlaybackUi();
            // A service paused on this list makes the time text blink.
            if (Audio201050.this.audioService != null && Audio201050.this.isPlayingCurrentPlaylist()
                    && Audio201050.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio201050.this.startBlinking();
            }
            // When the service holds a non-empty list, the activity adopts it only if both are the
            // same playlist, so the list and the service share one object and the adapter is
            // pointed at it. When the service list is null or empty, the service gets the
            // activity's list instead.
            if (Audio201050.this.playlist != null && Audio201050.this.audioService != null) {
                Playlist servicePlaylist = Audio201050.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio201050.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio201050.this.playlist = servicePlaylist;
                        // startIndex is set to 0 and autoplay is turned off, as playTrackAt also
                        // does before it sends a play intent.
                        Audio201050.this.audioService.startIndex = 0;
                        Audio201050.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio201050.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio201050.this.audioService.setPlaylist(Audio201050.this.playlist);
                    Audio201050.this.audioService.startIndex = 0;
                    Audio201050.this.audioService.setAutoPlay(false);
                }
                // An autoplay track from the launching intent takes precedence over
                // resumePlayback. Both are cleared so refreshAdapter does not start playback a
                // second time.
                if (Audio201050.this.autoPlayTrack >= 0) {
                    Audio201050.this.playTrackAt(Audio201050.this.autoPlayTrack);
                    Audio201050.this.autoPlayTrack = -1;
                    Audio201050.this.resumePlayback = false;
                } else if (Audio201050.this.resumePlayback) {
                    Audio201050.this.playTrackAt(0);
                    Audio201050.this.resumePlayback = false;
                }
            }
            // Runs on every connection, including one that arrives before any playlist exists.
            Audio201050.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio201050.this.serviceBound = false;
        }
    };

    /**
     * On connection it selects the cache file, merges the entries of the per-activity cache file,
     * and then starts a PlaylistCacheTask for the current playlist. Disconnection clears the bound
     * flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio201050.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio201050.this.cacheServiceBound = true;
            // setCurrent runs before mergeAndDelete, and the task starts after both calls.
            Audio201050.this.cacheService.setCurrent("audio_cache.dat");
            Audio201050.this.cacheService.mergeAndDelete("Audio201050_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio201050.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio201050.this.cacheServiceBound = false;
            Audio201050.this.cacheConnectionState = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so it blinks while
     * playback is paused. startBlinking and stopBlinking drive it, and stopBlinking leaves the
     * view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (Audio201050.this.currentTimeView != null) {
                if (Audio201050.this.blinkVisible) {
                    Audio201050.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio201050.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio201050.this.blinkVisible = !Audio201050.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run sets the seek bar and time text
     * from getPosition, then posts itself again only if the service is still playing, so polling
     * stops on its own after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio201050.this.audioService != null) {
                if (Audio201050.this.seekBar != null) {
                    int position = Audio201050.this.audioService.getPosition();
                    if (position != -1) {
                        Audio201050.this.seekBar.setProgress(position);
                        Audio201050.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Audio201050.this.seekBar.setProgress(position);
                        Audio201050.this.setCurrentTimeText("0:00");
                    }
                    if (Audio201050.this.audioService.isPlaying()) {
                        Audio201050.this.seekBar.postDelayed(Audio201050.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A title is followed by whichever of artist, album and
     * year exist, in parentheses and separated by commas, and remote items then get a space and
     * their URI. Example: title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)". Without a title the URI alone is used, and a null item gives empty track text. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem paramAudioItem) {
        String trackText = "";
        if (paramAudioItem != null) {
            String title = paramAudioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = paramAudioItem.artist;
                String album = paramAudioItem.album;
                String year = paramAudioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one detail exists, so a bare title gets
                // no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (paramAudioItem.isRemote()) {
                    trackText = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
                } else {
                    trackText = title;
                }
            } else {
                String url = paramAudioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackText = paramAudioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * kind is the menu kind (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code. trackIndex is the track index. Both are kept so the dialog callbacks
     * and onRequestPermissionsResult can finish the job.
     */
    private void requestStorageAndSetTone(int kind, int trackIndex) {
        pendingPermissionRequest = kind;
        pendingTrackIndex = trackIndex;
        // If the permission is already granted, the tone is set at once. Otherwise, when Android
        // says a rationale should be shown, a confirm dialog comes first; if not, the system
        // request is made directly with kind as the request code for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // OK requests the permission with the stored kind. Cancel falls out of the
                        // switch and clears the pending fields, as does any other button.
                        switch (paramInt) {
                            default:
                                Audio201050.this.pendingPermissionRequest = -1;
                                Audio201050.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio201050.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio201050.this.pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                        Audio201050.this.pendingPermissionRequest = -1;
                        Audio201050.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        Audio201050.this.pendingPermissionRequest = -1;
                        Audio201050.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, kind);
            return;
        }
        // Menu kinds map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
        // (alarm). Example: the alarm menu item, kind 3, calls setAsRingtone(index, 4).
        switch (kind) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // On this synchronous path the job is already done, so the pending request is cleared.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON, with maxAgeMillis as the maximum age in milliseconds.
     * Callers pass 86,400,000 (24 × 60 × 60 × 1000, one day) or 0. The result returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent localIntent = new Intent("com.melvirix.shylat.net.Audio201050.PlaylistManager.action.LOAD", null, this, Audio201050_PlaylistManager.class);
        // Same file name as the SAVE and EXPAND intents, so a load reads what the manager last
        // saved.
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio201050_playlist.json");
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    // Fills the track info dialog fields from the item and, for streams, its Shoutcast metadata.
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        // Only metadata that is non-null and is not the very object returned by
        // ShoutcastMetadata.empty() adds the stream section; the comparison is by reference.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // When the stream reports a title, the dialog title becomes the item title, a blank
            // line and the stream title. Example: item "Radio X" and stream title "Song" give
            // "Radio X", an empty line, then "Song".
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + separator + separator + metadata.getTitle() : item.title;
            // Five lines, one each for online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each built from its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections; only the
        // description and the Shoutcast text come from the item and the metadata.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows track info built from the item and the Shoutcast metadata. The pending fetch state is
     * cleared at once. The dialog swap then runs on uiHandler: progress dialog 3 is removed and
     * info dialog 2 opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem paramAudioItem, final ShoutcastMetadata paramShoutcastMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    // removeDialog discards the managed dialog, so the next showDialog(3) builds a
                    // fresh progress dialog.
                    Audio201050.this.removeDialog(3);
                    Audio201050.this.fillTrackInfo(paramAudioItem, paramShoutcastMetadata);
                    Audio201050.this.trackInfoScrollY = 0;
                    Audio201050.this.showingTrackInfo = true;
                    Audio201050.this.showDialog(2);
                    Audio201050.this.isDifferentFromLastBad(paramAudioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the rows,
     * updates the icon, stores the mode and shows the optional message. A null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
        if (playlist != null) {
            playlist.shuffleMode = paramShuffleMode;
            if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = paramShuffleMode;
            // The service's list is shuffled only when it does not match the activity's list; when
            // the two match, only the activity's list is shuffled here.
            if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // recyclerView is set in onCreate, so this call needs onCreate to have run.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateShuffleIcon(paramShuffleMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                // Stored under "PLAYLIST_MODE" as the enum name; loadShuffleMode parses it back
                // with valueOf.
                localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
                // commit writes before returning, and getShuffleMode reads this value on the next
                // toggle.
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0))
            showToast(paramString);
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive tint. SHUFFLE keeps the current
     * drawable and uses the active tint. Any other value sets the drawable and the inactive tint
     * and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode) {
        ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            int tint;
            switch (paramShuffleMode) {
                case SEQUENTIAL:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case SHUFFLE:
                    tint = this.activeTint;
                    break;
                default:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            localImageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, updates the icon, stores the
     * mode under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
        if (audioService != null)
            audioService.setRepeatMode(paramRepeatMode);
        if (playlist != null)
            playlist.repeatMode = paramRepeatMode;
        updateRepeatIcon(paramRepeatMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0))
            showToast(paramString);
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
     * with the active tint. ALL_TRACKS shows the plain repeat icon and ends with the active tint
     * from the shared call at the bottom.
     */
    private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode) {
        ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            int tint;
            switch (paramRepeatMode) {
                case OFF:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeTint;
                    break;
                case ALL_TRACKS:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.activeTint;
                    break;
                default:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            localImageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, so callers switch on the button constant. Back presses and
     * other cancels go to the cancel listener instead.
     */
    private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's list;
     * otherwise the play button shows. Both views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing) && (isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if (pauseButton == null)
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * Called from the cache task's worker thread. It needs a bound cache service and a non-empty
     * name, and checks that a file exists at the service's cached path for that name.
     */
    private boolean isCachedFileValid(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadUri. In onPrepareDialog, false skips the
     * Shoutcast fetch for that URL.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Formats a millisecond position for the time labels through TimeFormat.
     */
    private static String formatTime(int paramInt) {
        return TimeFormat.format(paramInt);
    }

    /**
     * Asks the user to allow system setting changes before a tone is set. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues with the pending kind and index. Cancel, any other button and a cancelled dialog
     * clear them.
     */
    private void requestWriteSettingsAndSet(int kind, int trackIndex) {
        pendingPermissionRequest = kind;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                switch (paramInt) {
                    default:
                        Audio201050.this.pendingPermissionRequest = -1;
                        Audio201050.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen opens for the package named in this URI.
                        localIntent.setData(Uri.parse("package:com.melvirix.shylat.net"));
                        Audio201050.this.startActivityForResult(localIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                }
                Audio201050.this.pendingPermissionRequest = -1;
                Audio201050.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface paramDialogInterface) {
                Audio201050.this.pendingPermissionRequest = -1;
                Audio201050.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();
                // When the service list equals the activity's current list, the new list keeps its
                // own index. Otherwise the service's list must be the same playlist as the new
                // one, or the method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is used if it still points at the service's
                    // current item. If not, the current item is looked up in the new list, first
                    // as an item and then by URI. Example: after a reorder the playing track moves
                    // from index 3 to 5, and indexOf finds 5.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one that is out of range, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String paramString) {
        if ((paramString != null) && (paramString.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(paramString);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active tint is the toolbar theme's primary text color, or stays as it was if no
     * toolbar theme is set; any other value is used as given. The inactive tint is the theme's
     * secondary text color for that active tint, falling back to the active tint. Controls and
     * time texts get the active tint, and the shuffle and repeat icons the inactive one.
     */
    private void applyThemeColors(int paramInt) {
        if (paramInt == -1) {
            int styleRes = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                paramInt = ThemeUtils.primaryTextColor(ThemeUtils.themeFor(this, styleRes));
                activeTint = paramInt;
            }
        } else {
            activeTint = paramInt;
        }
        inactiveTint = activeTint;
        int styleRes = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
        if (styleRes != 0)
            inactiveTint = ThemeUtils.secondaryTextColor(ThemeUtils.themeFor(this, styleRes), activeTint);
        ImageView localImageView;
        TextView localTextView;
        localImageView = (ImageView) findViewById(R.id.play);
        if (localImageView != null)
            localImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        localImageView = (ImageView) findViewById(R.id.pause);
        if (localImageView != null)
            localImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        localTextView = (TextView) findViewById(R.id.track_title);
        if (localTextView != null)
            localTextView.setTextColor(activeTint);
        localTextView = (TextView) findViewById(R.id.time_current);
        if (localTextView != null)
            localTextView.setTextColor(activeTint);
        localImageView = (ImageView) findViewById(R.id.prev);
        if (localImageView != null)
            localImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        localImageView = (ImageView) findViewById(R.id.next);
        if (localImageView != null)
            localImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        // These two start with the inactive tint; updateShuffleIcon and updateRepeatIcon switch
        // them to the active tint when their mode is on.
        localImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (localImageView != null)
            localImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null)
            localImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        localTextView = (TextView) findViewById(R.id.time_total);
        if (localTextView != null)
            localTextView.setTextColor(activeTint);
    }

    /**
     * trackIndex is the track index and soundType the sound type (1 ringtone, 2 notification, 4
     * alarm). Requires mounted external storage, a playlist and a valid index. Live streams are
     * refused, and a ringtone needs telephony. SetRingtoneService does the work and reports back
     * through the broadcasts registered in onStart.
     */
    private void setAsRingtone(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) item = playlist.get(trackIndex);
                if (item != null) {
                    // Checks run in this order: a live stream is refused for every sound type,
                    // then a ringtone alone is refused on a device without telephony.
                    if (item.type.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else if ((!hasTelephony()) && (soundType == 1))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.melvirix.shylat.net.SetRingtoneService.AUDIO_ITEM", item);
                        localIntent.putExtra("com.melvirix.shylat.net.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        localIntent.putExtra("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(localIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String paramString) {
        if (currentTimeView == null)
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (currentTimeView != null)
            currentTimeView.setText(paramString);
    }

    private void setTotalTimeText(String paramString) {
        if (totalTimeView == null)
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (totalTimeView != null)
            totalTimeView.setText(paramString);
    }

    /**
     * Marks the track as current in the activity's list. If the adapter has an item at that index
     * and the service is bound, it hands the list to the service and sends a play intent with the
     * track index. Without a service nothing is sent.
     */
    private void playTrackAt(int paramInt) {
        if (playlist != null)
            playlist.setCurrentIndex(paramInt);
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((localPlaylistAdapter != null ? localPlaylistAdapter.getItem(paramInt) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            localIntent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", paramInt);
            startService(localIntent);
            // Dropping the cached title view makes refreshPlaybackUi look it up again and take the
            // title from the new track.
            trackTitleView = null;
            // While the connection is not up yet, the service is bound with the play intent and
            // onServiceConnected redraws the controls; otherwise they are redrawn now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(localIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * 1 names the ringtone, 2 the notification sound and 4 the alarm sound; any other value throws
     * IllegalArgumentException. Example: 3 throws with the message "Invalid type: 3".
     */
    private String getSoundTypeName(int paramInt) {
        int resId;
        if (paramInt != 4) {
            switch (paramInt) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches
     * onSaveInstanceState and later lookups.
     */
    private void setTrackTitle(String paramString) {
        statusText = paramString;
        if (trackTitleView == null)
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (trackTitleView != null)
            trackTitleView.setText(paramString);
    }

    /**
     * Starts the playlist manager on EXPAND with the resource arrays for files, titles,
     * descriptions and types, the JSON file name and a request to save afterwards. The manager is
     * first seeded with a playlist built only from the key, the current modes and the class name.
     * The refresh spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.melvirix.shylat.net.Audio201050.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio201050_PlaylistManager.class);
        Playlist.Builder localPlaylistBuilder = new Playlist.Builder(this);
        localPlaylistBuilder.key = "Audio201050/playlist_642631_601768_201050";
        localPlaylistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        localPlaylistBuilder.shuffleMode = getShuffleMode();
        localPlaylistBuilder.repeatMode = getRepeatMode();
        localPlaylistBuilder.playlistId = getClass().getName();
        Audio201050_PlaylistManager.setLoadedPlaylist(localPlaylistBuilder.build());
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201050_track_files);
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201050_track_titles);
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201050_track_descriptions);
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201050_track_types);
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio201050_playlist.json");
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as the context and both listeners;
     * after that it only swaps the adapter's playlist. The stored scroll position is then
     * restored.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio201050));
        } else {
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
                localPlaylistAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        // Autoplay needs a playlist and a bound service. A pending autoPlayTrack, or
        // resumePlayback, starts only if the service is stopped, or is paused on a different
        // playlist, since && binds tighter than ||. Example: a service paused on this same list
        // stays paused, but autoPlayTrack is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without resumePlayback nothing more happens and the flag is left as it is.
                if (!resumePlayback) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            resumePlayback = false;
        }
    }

    /**
     * Holds the stored shuffle and repeat modes. Its fixed file name is unrelated to this class,
     * unlike the getPreferences file that stores the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melvirix.shylat.net.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored preference takes precedence. Only when no preferences object is available does it
     * fall back to the activity's list, then to the service, then to OFF. loadRepeatMode returns
     * OFF when nothing is stored, so the fallbacks apply only to a null preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode localRepeatMode = loadRepeatMode();
        if (localRepeatMode == null)
            if (playlist != null)
                localRepeatMode = playlist.repeatMode;
            else if (audioService != null)
                localRepeatMode = audioService.getRepeatMode();
            else
                localRepeatMode = Playlist.RepeatMode.OFF;
        return localRepeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode localShuffleMode = loadShuffleMode();
        if (localShuffleMode == null)
            if (playlist != null)
                localShuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                localShuffleMode = audioService.getShuffleMode();
            else
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return localShuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences localSharedPreferences = getPrefs();
        return localSharedPreferences != null
                ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences localSharedPreferences = getPrefs();
        return localSharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Uses the activity's own preferences file, separate from getPrefs. "listIndex" is written by
     * saveScrollPosition, and the default 0 scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", i);
                    if (playlist != null) {
                        localEditor.putString("playerState", playlist.playbackState.name());
                        localEditor.putInt("currentTrack", playlist.currentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist. Most controls use it to choose between sending service commands and changing the
     * local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API level 23, Settings.System.canWrite decides; on earlier versions the result is true.
     */
    private boolean canWriteSettings() {
        boolean bool = true;
        if (Build.VERSION.SDK_INT >= 23)
            bool = Settings.System.canWrite(this);
        return bool;
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE, so a missing manager also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean bool = true;
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            bool = false;
        return bool;
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, the spinner appears now and the pending flag is cleared. If not,
     * the flag is set so that onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshProgress() {
        boolean bool = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            bool = false;
        }
        startProgressWhenReady = bool;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls. When the service holds this list the seek bar is enabled; if
     * a track is loaded, its range, position, title and time labels come from the service, and
     * polling starts while it plays. Otherwise everything returns to the idle no_track display.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, because onStop drops the cached reference.
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view is not cached, no status text
                    // exists, or the status still reads no_track, so a now-playing text from a
                    // broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getTrackTitle());
                    int i = audioService.getPosition();
                    String str;
                    if (i != -1) {
                        seekBar.setProgress(i);
                        str = TimeFormat.format(i);
                    } else {
                        seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setCurrentTimeText(str);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user count. The service seeks only while it still holds
                // this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
                        if ((paramBoolean) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(paramInt);
                            setCurrentTimeText(formatTime(paramInt));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar paramSeekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar paramSeekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // When there is no service or it holds a different list, the seek bar is disabled, the
            // labels are zeroed, the play button shows, blinking stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null) localAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself reaches the manager through
     * setLoadedPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.melvirix.shylat.net.Audio201050.PlaylistManager.action.SAVE", null, this, Audio201050_PlaylistManager.class);
        localIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio201050_playlist.json");
        Audio201050_PlaylistManager.setLoadedPlaylist(playlist);
        startService(localIntent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Runs only when the time view was found, and leaves the view visible so stopping does not
     * leave it hidden mid-blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio201050");
    }

    /**
     * Each menu item carries its action in the group id (6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share) and the track index in the item id, and onContextItemSelected reads both
     * back. An invalid index gets no menu items, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.get(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio201050_activity_title);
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
        // Delegates to the shared themeChecker with "material".
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsAndSet uses. If the grant was given, the
        // pending kind and index continue into the storage permission step; if not, the pending
        // job is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetTone(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
    public void onClick(View view) {
        if (view != null) {
            int clickedViewId = view.getId();
            // Play hands the activity's list to the service and sends a play intent for the list's
            // current index, or 0 without a list, with player type 0.
            if (clickedViewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intentClick = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intentClick.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intentClick.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
                    startService(intentClick);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio201050");
                }
            } else if (clickedViewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (clickedViewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (clickedViewId == R.id.prev) {
                // Previous and next go to the service when it holds this list. Otherwise they only
                // move the list's current index and redraw the rows, without starting playback.
                // With no list an error toast shows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (clickedViewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (clickedViewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (clickedViewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // message.
                switch (getRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item with id -1 carries no track index and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroupId = item.getGroupId();
        // Track info stores the item and opens progress dialog 3; onPrepareDialog then starts the
        // matching fetch.
        if (itemGroupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.get(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (itemGroupId) {
            case 1:
                // Setting a tone needs the write-settings grant first and the storage permission
                // second. Each step keeps the kind and track index pending until the job finishes
                // or is refused.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetTone(1, itemId);
                    else
                        requestWriteSettingsAndSet(1, itemId);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetTone(2, itemId);
                    else
                        requestWriteSettingsAndSet(2, itemId);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetTone(3, itemId);
                    else
                        requestWriteSettingsAndSet(3, itemId);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent localIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);
                        if (audioItem != null) {
                            String str = describeTrack(audioItem);
                            // The share text falls back to the listening_to string with the app
                            // name.
                            String text = str.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : str;
                            localIntent = new Intent("android.intent.action.SEND");
                            localIntent.setType("text/plain");
                            localIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (localIntent != null) {
                        startActivity(localIntent);
                    }
                }
                break;
            // Download-then-play for streamable, non-live items. A play intent for AudioService
            // carries the track index, player type, playlist id, the manager's action prefix, the
            // optional title and a PendingIntent for the LOAD intent. It is wrapped in a
            // PendingIntent and passed with the download request, either to the bound cache
            // service or by intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // Android treats intents that differ only in their extras as the same
                        // PendingIntent.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melvirix.shylat.net.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_MANAGER_PREFIX", Audio201050_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melvirix.shylat.net.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio201050_PlaylistManager.loadIntent(this, "Audio201050_playlist.json");
                        playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.melvirix.shylat.net.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.track("Audio", "Play", "Audio201050");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, through the bound service or by intent when it
            // is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLive()) {
                        if (cacheService == null) {
                            Intent down = new Intent("com.melvirix.shylat.net.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            down.putExtra("com.melvirix.shylat.net.extra.FROM_URI", audioItem.uri);
                            down.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", false);
                            startService(down);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio201050");
                break;
            // Pause and stop apply only when the service holds this list and the chosen track is
            // its current one.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: for the current track the service seeks to 0 and the cached progress is
            // reset. For any other track only the cached progress is reset, which needs the cache
            // service. The rows redraw only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.uriAt(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.uriAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly, or by intent when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent("com.melvirix.shylat.net.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.melvirix.shylat.net.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views and listeners, restores saved state, reads the autoplay extra and then
     * picks the playlist source. Expandable playlists come from the manager service; fixed
     * playlists are built from resources at once. If the manager is already loading or expanding,
     * the activity waits for its broadcast instead.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio201050_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
        // the view's size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not resolved yet, so the app name id is looked up once.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        boolean trackInfoPending;
        // A saved fetch item or an open info dialog marks track info as pending, which changes the
        // load age below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUri = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePlayback = false;
        // Checking isLoadingOrExpanding avoids starting a second load while the manager's
        // broadcast is still on its way.
        if (!Audio201050_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio201050_track_types,
                    R.array.Audio201050_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start loads with a maximum age of 86,400,000 ms, while a
                // restore with the track info dialog open loads with 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio201050/playlist_642631_601768_201050";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio201050_track_files,
                        R.array.Audio201050_track_titles,
                        R.array.Audio201050_track_descriptions,
                        R.array.Audio201050_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the saved flags are already restored; on a fresh start they are
            // computed here.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio201050_track_types,
                        R.array.Audio201050_track_files);
            }
            if (Audio201050_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 resolves the tints from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog. Dialog 3 is the
     * indeterminate progress shown while details are fetched; cancelling it cancels the fetch and
     * removes the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio201050.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio201050.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio201050.this.trackInfoTask != null) {
                            Audio201050.this.trackInfoTask.cancel(true);
                            Audio201050.this.trackInfoTask = null;
                            Audio201050.this.trackInfoItem = null;
                            Audio201050.this.removeDialog(3);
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
        // A visible share item is pinned to the toolbar with its icon; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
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
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running fetch and clears the pending item. audioService is only dropped here;
        // the unbinding happens in onStop.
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
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // There is no current-track lookup here; the item only shows the no_current_track
                // message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same row after
                // the expansion.
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio201050");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu items need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a loaded service track, the text is listening_to with the service's track
                // title, unless that title is empty or no_track, followed by a space and the URI
                // for a remote item. Otherwise describeTrack of the list's current item is used.
                // Empty text falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = describeTrack(playlist.currentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // These return false after applying the mode, so the superclass also receives the
                // item.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here keeps it when the user leaves the screen.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, Shoutcast, description) shows its heading,
        // divider and text when its field is non-empty, and hides all three otherwise. A missing
        // title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll offset is restored in a posted runnable, so it runs after the
                        // dialog lays out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio201050.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local, so the callbacks below keep the item after trackInfoItem
            // is cleared.
            final AudioItem pendingItem = trackInfoItem;
            if (pendingItem != null) {
                // Live streams fetch Shoutcast metadata unless the URL equals lastBadUri. In that
                // case the dialog opens with empty metadata.
                if (pendingItem.type.isLive()) {
                    // The fetch result is delivered through Audio201050_TrackInfoLoadListener,
                    // built with this activity and the item.
                    if (isDifferentFromLastBad(pendingItem.uri)) {
                        trackInfoItem = pendingItem;
                        RemoteMetadataTask.DownloadCallback shoutcastListener = new Audio201050_TrackInfoLoadListener(this, pendingItem);
                        RemoteMetadataTask shoutcastTask = new RemoteMetadataTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                    return;
                }
                trackInfoItem = pendingItem;
                // Runs when the file or asset details arrive. It clears the pending fetch, closes
                // the progress dialog and fills dialog 2 from the returned fields. A null result
                // counts as empty info, and an empty title falls back to the item's title.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final TrackInfo t = (info != null) ? info : new TrackInfo(); final String title = t.title, artist = t.artist, album = t.album, year = t.year;
                        Audio201050.this.trackInfoTask = null;
                        Audio201050.this.trackInfoItem = null;
                        Audio201050.this.removeDialog(3);
                        Audio201050.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                        Audio201050.this.trackInfoAlbum = album;
                        Audio201050.this.trackInfoArtist = artist;
                        Audio201050.this.trackInfoYear = year;
                        Audio201050.this.trackInfoShoutcast = "";
                        Audio201050.this.trackInfoDescription = pendingItem.description;
                        Audio201050.this.trackInfoScrollY = 0;
                        Audio201050.this.showingTrackInfo = true;
                        Audio201050.this.showDialog(2);
                    }
                };
                // Assets are opened from the playlist's folder joined to the item URI. Example:
                // folder "music" and URI "a.mp3" open "music/a.mp3"; with no folder, or an empty
                // one, the URI alone is used.
                if (pendingItem.isAsset()) {
                    AssetFileTask assetTask = new AssetFileTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio201050.this.removeDialog(3);
                                    Audio201050.this.fillTrackInfo(pendingItem, null);
                                    Audio201050.this.trackInfoScrollY = 0;
                                    Audio201050.this.showingTrackInfo = true;
                                    Audio201050.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its metadata read from its URI.
                FileMetadataTask urlTask = new FileMetadataTask(infoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // With no pending item the progress dialog is simply removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio201050.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; repeat off
        // is the default check.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStorageAndSetTone and map to sound types 1, 2 and 4 with
        // the stored track index; a denial does nothing. Other codes go to the superclass. The
        // pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status expands again, SAVED reloads with a
        // one-day age limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio201050_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this instance as being retained across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These keys mirror the ones onCreate reads. The scroll offset is saved only while the
        // info dialog is showing; otherwise no offset is saved, and onCreate reads 0.
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0. The bind is skipped when the service is
        // bound or a bind is already pending, which playTrackAt may also have started.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.melvirix.shylat.net.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's result is kept, so onStop unbinds only a binding that was actually made.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // The three receivers listen on the in-process LocalBroadcastManager for service
            // state, ringtone results and playlist manager results.
            IntentFilter filter = new IntentFilter("com.melvirix.shylat.net.broadcast.STATE_CHANGED");
            filter.addAction("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvirix.shylat.net.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvirix.shylat.net.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvirix.shylat.net.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvirix.shylat.net.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are drawn now and drawn again when the service connects.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio201050_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache task is cancelled before the cache service it uses is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; cacheService = null; }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again, and the spinner is
        // hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        // -1 means no swatch color, which leaves the controls' background unchanged; the tint is
        // applied either way.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
     * neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            String pAction = pIntent.getAction();
            if (!"com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET".equals(pAction)) {
                "com.melvirix.shylat.net.SetRingtoneService.ERROR".equals(pAction);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED adopts the loaded list with the stored modes, syncs
     * the service, redraws the rows and controls, and saves the list. NOT_LOADED starts an
     * expansion. EXPANDED adopts the list the same way without saving and hides the spinner. An
     * ERROR with ERROR_EXPANDING status also hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            String pAction = pIntent.getAction();
            if ("com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(pAction)) {
                // Decided before playlist is replaced: the service gets the new list directly only
                // when it is bound and holds either no list or the same playlist as the old one.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static slot, not through the intent.
                Playlist loadedPlaylist = Audio201050_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(pAction)) {
                expandPlaylist();
                return;
            }
            if ("com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(pAction)) {
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio201050_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no list arrived.
                hideRefreshProgress();
                return;
            }
            if (!"com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(pAction)
                    && "com.melvirix.shylat.net.Audio201050.PlaylistManager.broadcast.ERROR".equals(pAction)) {
                String status = pIntent.getStringExtra("com.melvirix.shylat.net.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            // Cache broadcasts need no UI update here.
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this activity's list, so
     * playback of another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            String pAction = pIntent.getAction();
            if (!Audio201050.this.isPlayingCurrentPlaylist())
                return;
            if ("com.melvirix.shylat.net.broadcast.STATE_CHANGED".equals(pAction)) {
                String pState = pIntent.getStringExtra("com.melvirix.shylat.net.extra.STATE");
                pIntent.getIntExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with the seek bar at 0.
                // Stopped resets the bar and clears the title unless it reads no_track. Playing
                // redraws the controls, and Paused shows play and blinks the time. The rows redraw
                // for every state.
                switch (AudioService.PlaybackState.valueOf(pState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
                return;
            }
            if ("com.melvirix.shylat.net.broadcast.POSITION_CHANGED".equals(pAction)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pCurrentPosition = pIntent.getIntExtra("com.melvirix.shylat.net.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pCurrentPosition);
                    setCurrentTimeText(formatTime(pCurrentPosition));
                }
                return;
            }
            if ("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(pAction)) {
                String pText = pIntent.getStringExtra("com.melvirix.shylat.net.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped is
                // blanked when a title other than no_track is showing.
                if ((pText != null) && (pText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        pText = "";
                } else {
                    pText = getString(R.string.no_track);
                }
                setTrackTitle(pText);
                return;
            }
            // TRACK_CHANGED needs no work here; an ERROR shows its message in the title line.
            if (!"com.melvirix.shylat.net.broadcast.TRACK_CHANGED".equals(pAction)
                    && "com.melvirix.shylat.net.broadcast.ERROR".equals(pAction)) {
                String strError = pIntent.getStringExtra("com.melvirix.shylat.net.extra.ERROR_MESSAGE");
                if (strError != null)
                    setTrackTitle(strError);
            }
        }
    }
}
