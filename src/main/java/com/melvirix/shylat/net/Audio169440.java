/*
 * Shows a playlist of audio tracks in a RecyclerView above a strip of play, pause, previous, next,
 * shuffle, repeat and seek controls. The controls drive a bound AudioService by sending it
 * start-service intents, and they read its state back directly and through local broadcasts. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio169440_PlaylistManager, which reports back to PlaylistManagerReceiver. onStart
 * binds the audio and cache services and registers the receivers; onStop saves the playlist,
 * cancels CacheSyncTask, unbinds and unregisters. Binding the cache service starts CacheSyncTask,
 * which brings cache entries into line with the playlist and the player. A per-track context menu
 * shows track info, downloads, shares, and sets ringtone, notification or alarm sounds through a
 * two-step permission flow.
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
 * Acts as click listener for the control strip and as both PlaylistAdapter callbacks, so the
 * adapter reports row taps and context-menu requests here by list position.
 */
public class Audio169440 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Set in onCreate and dereferenced without a null check by playTrack, onClick, setShuffleMode
     * and the receivers, so those paths assume onCreate has already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet looked up; onCreate fills it once through AppUtils.getAppNameId, and the
     * share paths use it to fall back to the app name when there is no track text.
     */
    int appNameId = -1;

    /**
     * View references are found lazily by findViewById. onStop nulls seekBar and trackTitleView,
     * so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Task created fresh on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * -1 means no ringtone request is parked. requestCode holds 1 to 3, and requestPosition
     * holds the track position, not a ringtone type.
     */
    private int requestCode = -1;
    private int requestPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing. It is saved as
     * "StatusText" and compared with R.string.no_track to decide whether a broadcast or update may
     * overwrite the title.
     */
    private String statusText;

    /**
     * A single Toast created on first use by showToast; later messages only change its text and
     * show it again.
     */
    private Toast toast = null;

    /**
     * accentColor and inactiveColor start equal and are recomputed by applyThemeColors.
     * toolbarColor keeps the swatch foreground from onToolbarSwatchReady.
     */
    private int accentColor = -536870913, inactiveColor = -536870913, toolbarColor;

    /**
     * serviceBound becomes true in onServiceConnected. bindingInProgress is set before each
     * bindService call so onStart does not bind a second time before the connection arrives;
     * onStop unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Holds bindService's return value from onStart and is set true again in onServiceConnected;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioCache audioCache;

    /**
     * Each flag gates both adding the entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the toolbar share item is forced into the action bar or removed from the
     * options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Flips each time the blinker's Runnable runs, so the elapsed-time view alternates between
     * shown and hidden while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Started when the service reports Paused for this playlist and stopped through stopBlinking,
     * which also forces the time view visible so it is never left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread; task callbacks use it to touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info strings and scroll offset that fill dialog 2. They are saved and restored across
     * recreation so the dialog can be rebuilt with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
           trackInfoShoutcast, trackInfoDescription;
    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched under dialog 3. It is saved as "GettingTrackInfo" so a
     * fetch in progress survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelled when dialog 3 is cancelled and in onDestroy, and cleared once
     * results arrive.
     */
    InfoFetchTask pendingTask;
    /**
     * Read by isDifferentFromLastBad; a live item whose uri equals it skips the remote metadata
     * fetch and shows empty Shoutcast data.
     */
    volatile String lastBadUri;

    /**
     * True when the playlist comes from Audio169440_PlaylistManager rather than straight from
     * resource arrays; that choice decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by refreshList or onServiceConnected, whichever has both a playlist and a service first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private MenuItem refreshItem;
    private boolean retainingInstance;

    private static boolean enabled = true;
    private static AndromoActivity.MaterialThemeChecker parentChecker = new AndromoActivity.MaterialThemeChecker();

    /**
     * Polls the service position into the seek bar and time label. It reschedules itself after
     * 1000 ms only while the service is playing, so the loop ends on its own after pause or stop,
     * and updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position yet, so the label shows 0:00
                // instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio169440_activity_title);
    }

    /**
     * The same literal category is passed to Analytics.track from every play and refresh path in
     * this class.
     */
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Raw AsyncTask that brings cache entries into line with the playlist and the player. The
     * activity field must be set before execute, as cacheConnection does. doInBackground returns a
     * Boolean that says whether any entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio169440 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            // Nothing is done until both the playlist and the bound cache service exist; the task
            // is started again on each cache connection.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // mayCache decides whether pinned or downloaded files may stay in the cache;
                // mayDownload decides whether queued downloads are restarted.
                boolean mayCache = ConnectivityChecker.isUnmetered();
                boolean mayDownload = ConnectivityChecker.downloadAllowed();

                // With a bound player the loop also mirrors play states into cache entries;
                // without one only the pin reconciliation in the else branch runs.
                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist AudioItem.empty() stands in for the current item,
                    // so no entry of this list is taken for the item the service is playing.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on every pass so onStop's cancel ends it early.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned entry stays pinned only while caching is allowed and
                                // its file still exists; otherwise it is unpinned and counted as a
                                // change.
                                if (cacheItem.pinned)
                                {
                                    if (!(mayCache && activity.isCachedFileValid(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemPinned(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (mayCache && activity.isCachedFileValid(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are restarted only when downloads are allowed and
                                // the track is streamable and not live; live streams are never
                                // downloaded from here.
                                if (mayDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isStreamable() && !item.type.isLive())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

                                    result = true;
                                }
                            }

                            // Runs whether or not the item is cached. The service's current item
                            // gets STREAMING or PLAYING while playing and PAUSED while paused, and
                            // in any other state the loop moves on without touching it.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying())
                                {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.cacheService.setItemState(uri, state);

                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only pin and unpin reconciliation applies; play states and
                    // queued downloads are left as they are.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (!(mayCache && activity.isCachedFileValid(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemPinned(uri, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.state;

                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (mayCache && activity.isCachedFileValid(cacheItem.fileName))
                                        {
                                            activity.cacheService.setItemPinned(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task does not touch the list. Otherwise the Boolean from doInBackground
            // decides whether the adapter is notified.
            if (!isCancelled())
            {
                if ((Boolean)result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * On connect it takes the service from the ServiceBinder, selects "audio_cache.dat" as the
     * current cache file, merges the per-activity "Audio169440_cache.dat" into it, and then starts
     * a new CacheSyncTask against the merged state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audio169440_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio169440.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flags are reset here; onStop clears cacheService itself after unbinding.
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * On connect it stores the service, redraws the controls and resumes blinking if this playlist
     * is paused. It then reconciles playlists and consumes any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's list, with
                // autoplay off and start index 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    boolean isSame = playlist.isSamePlaylist(servicePlaylist);

                    // When both describe the same playlist, the activity adopts the service's
                    // instance, so the list shows the service's current index and state. From then
                    // on, changes to it, such as shuffling, reach the service too.
                    if (isSame)
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Assumes onCreate has already set recyclerView.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the generic pending flag,
                // which plays track 0. Both are cleared so the request runs only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed after connecting because getShuffleMode and
            // getRepeatMode can fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, and appends " uri" for
     * remote items. For example title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * With an empty title only the uri is used, and a null item gives "". The result always goes
     * through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        String title = null;
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist, album = item.album, year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";

                    if (haveArtist)
                    {
                        title += artist;

                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Shows stream details for a live item. Pending fetch state is cleared at once, and the dialog
     * work is posted to the main thread because the caller may run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata loadResult)
    {
        pendingItem = null;
        pendingTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String shoutcast = "";

                    final String nl = System.getProperty("line.separator");

                    // The empty sentinel is compared by identity; any other metadata adds the
                    // stream title after two line separators. For example item "Radio X" with
                    // stream title "Now" gives "Radio X", two separators, then "Now". Online
                    // status, listener counts and bitrate each take a line.
                    if (loadResult != null && loadResult != ShoutcastMetadata.empty())
                    {
                        trackInfoTitle = loadResult.getTitle().length() > 0 ?
                                item.title + nl + nl + loadResult.getTitle() : item.title;

                        shoutcast = getString(loadResult.online != 0 ? R.string.metadata_status_online
                                                                     : R.string.metadata_status_offline) + nl;

                        shoutcast += getString(R.string.metadata_current_listeners, loadResult.currentListeners,
                                                 loadResult.uniqueListeners) + nl;

                        shoutcast += getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + nl;

                        shoutcast += getString(R.string.metadata_max_listeners, loadResult.maxListeners) + nl;

                        shoutcast += getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info never carries artist, album or year, so these are cleared and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * A null uri yields false, so an item without a uri never starts a remote fetch.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadUri);
    }

    // True when the cached file with this name is present on disk
    private boolean isCachedFileValid(String fileName)
    {
        // False when the cache service is unbound or the name is null or empty, so such entries
        // are treated as missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Hands the playlist to the service, carrying over the current track when the service already plays it
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // beginCompare is called right before the isEqualTo check that follows.
                Playlist.beginCompare();

                // The comparison is against the current playlist field; both receiver paths assign
                // playlist = newPlaylist before calling, so this asks whether the service already
                // holds that list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // When the service is playing some other playlist, nothing is handed over and
                    // the service keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the item is looked up in the new list, first by indexOf and then
                    // by uri; for example, if uri U moved from index 3 to index 5 after a reload,
                    // indexOfUri(U) gives 5.
                    int index = servicePlaylist.currentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the list can show the playing row
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service has no playlist, so the new list is always handed over
            // in that case.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            // The view may have been dropped in onStop, so it is looked up again before resetting.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The playlist object is not put in the intent. It is handed over through
     * Audio169440_PlaylistManager.setCurrentPlaylist before the service starts, and the intent
     * carries only the SAVE action and the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.melvirix.shylat.net.Audio169440.PlaylistManager.action.SAVE", null, this,
                                   Audio169440_PlaylistManager.class);
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio169440_playlist.json");
        Audio169440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. The builder carries
     * the key, the saved shuffle and repeat modes and the class name as playlist id, and the
     * intent asks for a save once expansion ends. The refresh spinner shown here is hidden on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melvirix.shylat.net.Audio169440.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio169440_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio169440/playlist_642631_601768_169440";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio169440_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169440_track_files);
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169440_track_titles);
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio169440_track_descriptions);
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio169440_track_types);
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio169440_playlist.json");
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. A pending autoplay is honoured only when a service is bound.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                            R.layout.audio_list_row_audio169440));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();
            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Since && binds tighter than ||, this reads: stopped, or paused on a
                    // different playlist. A service already playing is never interrupted, and a
                    // pause on this same playlist is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !same)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track request is dropped even when it was not played, so a
                    // later refresh does not start it unexpectedly.
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !same)
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With no autoplay request there is nothing to clear, so the method ends here.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example during a fling or with an empty list,
            // so 0 is stored instead.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == -1)
            {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before the activity
                    // goes further in its pause.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False whenever the service or the playlist is missing, so callers treat an unbound
        // service as playing some other list.
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Marks the track current, pushes the playlist to the service and sends a play intent with the
     * track index. The adapter lookup only checks that the position has an item; without one, or
     * without a service, only the current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes updatePlayerUi's trackTitleView == null test pass, so
            // the title is rewritten for the new track.
            trackTitleView = null;
            // When not bound yet, the play intent is also used to bind, and onServiceConnected
            // redraws the controls once the service arrives.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. That screen's result code is not used; the permission is checked again instead,
        // and only a granted one resumes the parked sound request.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.requestCode != -1 && requestPosition != -1)
                {
                    handleSaveRequest(this.requestCode, this.requestPosition);
                }
            }
            else
            {
                this.requestCode = -1;
                requestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Callback for the music control buttons
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    int index = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", index);
                    intent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio169440");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this list, previous and next are delegated to it.
                // Otherwise only the local cursor moves and the list is redrawn, which selects a
                // track without playing it.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                    // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
            }
            else if (id == R.id.indicator_repeat)
            {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // naming each new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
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

    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track position and the group id picks the action, matching how
        // onCreateItemContextMenu builds the menu. An id of -1, or an unknown group, goes to
        // super.
        int index = menuItem.getItemId(),
            groupId = menuItem.getGroupId();

        if (index != -1)
        {
            Intent intent = null;

            switch (groupId)
            {
                case 14:
                case 15:
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio169440");
                    break;

                // Group 12 downloads a streamable, non-live track. It calls the bound cache
                // service directly, or starts AudioCacheService with a DOWNLOAD intent and
                // autoplay off when that service is not bound.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.get(index);

                        if (item != null && item.isStreamable() && !item.type.isLive())
                        {
                            if (cacheService == null)
                            {
                                intent = new Intent("com.melvirix.shylat.net.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", item.uri);
                                intent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                cacheService.download(item.uri);
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.get(index);

                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Group 11 downloads the track and asks for playback once the download finishes.
                // The play request travels as a PendingIntent that carries the track index,
                // playlist id, manager prefix, title and a second PendingIntent to reload the
                // saved playlist file.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.get(index);

                        if (item != null && item.isStreamable() && !item.type.isLive())
                        {
                            // Each PendingIntent gets a fresh IdGenerator request code. With flags
                            // 0, a matching existing PendingIntent would otherwise be reused along
                            // with its older extras.
                            final int intentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String name = item.title;
                            Intent playIntent = new Intent("com.melvirix.shylat.net.audio.action.PLAY", null,
                                                                   this, AudioService.class);
                            playIntent.putExtra("com.melvirix.shylat.net.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio169440_PlaylistManager.getPrefix());
                            if (name != null && !name.isEmpty())
                            {
                                playIntent.putExtra("com.melvirix.shylat.net.extra.TITLE", name);
                            }
                            Intent loadIntent = Audio169440_PlaylistManager.createLoadIntent(this,
                                                                                             "Audio169440_playlist.json");
                            playIntent.putExtra("com.melvirix.shylat.net.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                            if (autoplayIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(item.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.melvirix.shylat.net.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", true);
                                    intent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.track("Audio", "Play", "Audio169440");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null)
                    {

                        // Pause (group 16) and stop (group 17) act only when the chosen row is the
                        // service's current track of this same playlist; otherwise they do
                        // nothing.
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {

                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Group 18 restarts the track. For the current track of this playlist it seeks the
                // service to 0 and clears stored progress; for any other row it can only clear
                // stored progress, which needs the cache service. The list is redrawn only if
                // something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.uriAt(index), 0);
                            }
                            updated = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.uriAt(index), 0);
                                updated = true;
                            }
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.get(index);

                        if (item != null)
                        {
                            if (cacheService == null)
                            {
                                intent = new Intent("com.melvirix.shylat.net.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;

                // Groups 1 to 3 first need WRITE_SETTINGS. Without it the request is parked and
                // the user is sent to system settings, and onActivityResult resumes it.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleSaveRequest(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleSaveRequest(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleSaveRequest(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem item = playlist.get(index);

                            if (item != null)
                            {
                                // Context-menu share sends the chosen row's text, not the one
                                // being played, through a plain-text ACTION_SEND.
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.get(index);

                        if (item != null)
                        {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to start the fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                default: return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio169440_activity_title);

        // Set up the "music controls" for play, next etc.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);

            // inflate returns the inflated view, so inflatedId is -1 on success and 0 only when it
            // returns null.
            int inflatedId = vs.inflate() != null ? -1 : 0;
            if (inflatedId == 0)
            {
                // Hide the stub when its layout could not be inflated.
                vs.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, and each lookup tolerates a
        // missing view.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Assumed to exist in R.layout.audio_main; it is dereferenced at once and by many later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppUtils.getAppNameId(this);
        }

        // The local flag also counts a fetch still in progress as showing info; it decides the
        // maximum playlist age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back in the title view at once; otherwise the title
            // would stay blank until the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The autoplay track index is read on every creation, including recreation, since the
            // intent stays the same.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is made. Its result
        // arrives through PlaylistManagerReceiver, which onStart registers.
        boolean managerBusy = Audio169440_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio169440_track_types,
                                                              R.array.Audio169440_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, the same as 24 * 60 * 60 * 1000 in onRestart. It
                // drops to 0 when the restored state shows or awaits track info.
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built right here from the four resource arrays and
                // shown at once, with no service round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio169440/playlist_642631_601768_169440";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio169440_track_files,
                                                                         R.array.Audio169440_track_titles,
                                                                         R.array.Audio169440_track_descriptions,
                                                                         R.array.Audio169440_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start with the manager busy, expandability is recomputed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio169440_track_types,
                                                                                      R.array.Audio169440_track_files);
            }

            if (Audio169440_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
        {
            lastRotation = disp.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme.
        applyThemeColors(-1);
    }

    private void setTrackTitle(String trackTitle)
    {
        // Stored before the view lookup so the text survives in instance state even when the view
        // is missing.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds as
     * an extra.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.melvirix.shylat.net.Audio169440.PlaylistManager.action.LOAD", null,
                this, Audio169440_PlaylistManager.class);
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", "Audio169440_playlist.json");
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // progress while the track info is loaded
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(Audio169440.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the fetch only if one is running; the
                        // posted completion paths remove the dialog themselves.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            // track info
            case 2:
                // A new content view is inflated on each creation, and the field is replaced so
                // onPrepareDialog fills the current one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        showingTrackInfo = false;
                                                    }
                                                })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog)
                                                    {
                                                        showingTrackInfo = false;
                                                    }
                                                })
                                            .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Without track-info state or a content view there is nothing to fill, so the
                // dialog keeps whatever it last showed.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or null title shows R.string.track_has_no_title.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                          ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, made of heading, rule and text, is shown only when its value is
                // non-empty and otherwise set to GONE, so stream info, which has no artist, album
                // or year, shows just the sections that apply.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is set, restoring the
                            // offset saved before recreation, or 0 for freshly loaded info.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // The dialog 3 case starts the fetch that matches the item type, and every path
                // ends by removing this spinner and showing dialog 2.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live items are queried for stream metadata unless their uri equals
                    // lastBadUri, in which case info shows at once with empty metadata.
                    if (item.type.isLive())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            RemoteMetadataTask streamTask = new RemoteMetadataTask(new Audio169440_TrackInfoLoadListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                            return;
                        }

                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A null result becomes an empty TrackInfo, and its fields are copied
                            // to finals for the posted Runnable.
                            final TrackInfo t = (info != null) ? info : new TrackInfo(); final String title = t.title, artist = t.artist, album = t.album, year = t.year;
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        // A missing or empty file title falls back to the playlist
                                        // item's title; the description always comes from the
                                        // playlist item.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened through AssetManager, using the playlist folder as a
                    // path prefix when it is set. For example folder "music" and asset "a.mp3"
                    // give "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetFileTask assetTask = new AssetFileTask(listener);
                        pendingTask = assetTask;
                        try
                        {
                            String asset = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the load is abandoned and dialog 2 shows
                            // only the title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio169440_TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // All other items have their uri handed to FileMetadataTask.
                    FileMetadataTask urlTask = new FileMetadataTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[] {item.uri});
                    return;
                }

                // With no pending item the spinner is simply removed, posted so it happens after
                // the prepare call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onDestroy()
    {
        // Cancels a track-info fetch so its callback does not reach a destroyed activity; onStop
        // has already unbound the service, so only the reference is dropped here.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService =  null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String text = "";

                // The toolbar share prefers the service's track title unless it is the no_track
                // placeholder, adding the uri for remote items. Otherwise it uses the playlist's
                // current item, and finally the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.currentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio169440");
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; otherwise super also
            // sees the selection.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        super.onPause();
        // Saves the scroll position and player state on every pause so a recreated screen can
        // restore them.
        saveListPosition();
        retainingInstance = false;
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the stored mode before the menu shows, so it always
        // reflects the preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                     : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the OFF entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // OFF.
                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Below API 23 WRITE_SETTINGS is granted at install, so the check returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
                result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Parks the sound type and track position, then asks the user. OK opens the system
     * write-settings screen for this package with request code 50; cancel, dismissal or any other
     * button clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestPosition)
    {
        this.requestCode = requestCode;
        this.requestPosition = requestPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.melvirix.shylat.net"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Audio169440.this.requestCode = -1;
                                Audio169440.this.requestPosition = -1;
                                break;
                            }
                            default:
                            {
                                Audio169440.this.requestCode = -1;
                                Audio169440.this.requestPosition = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio169440.this.requestCode = -1;
                        Audio169440.this.requestPosition = -1;
                    }
                });
    }

    /**
     * requestCode (1 to 3) doubles as the storage-permission request code, so
     * onRequestPermissionsResult can tell which sound type was asked for. position is the track
     * position and ends up as setRingtone's index. When the permission is
     * already held the sound is set at once. 1, 2 and 3 map to 1, 2 and 4, which are
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void handleSaveRequest(int requestCode, int position)
    {
        this.requestCode = requestCode;
        requestPosition = position;

        // A second gate after WRITE_SETTINGS: WRITE_EXTERNAL_STORAGE must also be held before
        // SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // This reads this.requestCode when the button is clicked, which
                                // still holds the value parked above, so the result comes back
                                // under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio169440.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio169440.this.requestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Audio169440.this.requestCode = -1;
                                requestPosition = -1;
                                break;
                            }
                            default:
                            {
                                Audio169440.this.requestCode = -1;
                                requestPosition = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio169440.this.requestCode = -1;
                        requestPosition = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here only on the direct path; the asynchronous path clears it in
            // onRequestPermissionsResult.
            this.requestCode = -1;
            requestPosition = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from handleSaveRequest. An empty grantResults, as when the request is
        // interrupted, sets nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(requestPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(requestPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, including codes passed on to super.
        this.requestCode = -1;
        requestPosition = -1;
    }

    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status re-expands, and a
        // SAVED status reloads the file if it is under 24 hours old.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio169440_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    private static String getEventPrefix()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity hands over a configuration-change instance; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while dialog 2 and its view exist; otherwise the key is
        // missing and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys match the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The first bind uses a START intent with player type 0; bindingInProgress stops a second
        // bind until the connection callback arrives.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.melvirix.shylat.net.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is retried on the next
        // start.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
            // process arrive.
            IntentFilter filter = new IntentFilter("com.melvirix.shylat.net.broadcast.STATE_CHANGED");
            filter.addAction("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvirix.shylat.net.broadcast.POSITION_CHANGED");

            filter.addAction("com.melvirix.shylat.net.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvirix.shylat.net.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvirix.shylat.net.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws at once, showing the no-track state until the service connects and
        // onServiceConnected redraws again.
        updatePlayerUi();
    }

    public void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio169440_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, since bindService has already registered
        // the connection.
        if (serviceBound || bindingInProgress)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // cacheService is cleared here because onServiceDisconnected is not called for a
        // deliberate unbind.
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        // Hides the spinner because PLAYLIST_EXPANDED cannot reach the unregistered receiver;
        // onCreate shows it again on recreation if expansion is still running.
        hideRefreshAction();
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf
        // throw IllegalArgumentException.
        return (prefs == null) ? null :
            Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs == null) ? null :
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved preference always wins. The playlist, the service and SEQUENTIAL are consulted
        // only when getPrefs returns null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode: the saved preference, then the playlist, then the service,
        // then OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    protected void onUserLeaveHint()
    {
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row being removed, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio169440");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the track position as its item id and its action number as the group id;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.get(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report telephony.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced. It is true when the service is bound
                // and has no playlist, or holds the same one as the old list; a service playing
                // another screen's list is left alone.
                boolean updateService = !(audioService == null ||
                                          audioService.getPlaylist() != null &&
                                          !audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat and shuffle modes are carried onto the fresh playlist, because
                // the manager's copy may hold other values.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist freshPlaylist = Audio169440_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager at once.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, or one too old, is rebuilt from resources by expanding.
                expandPlaylist();
            }
            else if ("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as LOADED, except there is no save (the expand intent already asked
                // for one), no player redraw and no blink check; the spinner is hidden whether or
                // not a playlist arrived.
                boolean updateService = !(audioService == null ||
                                          audioService.getPlaylist() != null &&
                                          !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist freshPlaylist = Audio169440_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.melvirix.shylat.net.Audio169440.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.melvirix.shylat.net.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws when the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, so callers can pass null to change a mode silently.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatModeView != null)
        {
            int color;

            // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK uses the repeat-one
            // icon, and ALL_TRACKS uses the plain icon in the accent colour.
            switch (repeatMode)
            {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores the name
     * under "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
                
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleModeView != null)
        {
            int color;

            // SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current drawable and only
            // tints it with the accent colour.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reorders the local playlist. The service's playlist is reshuffled
     * separately only when it does not match the local one, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matches(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
                
            if (editor != null)
            {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads first.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from getPreferences, which holds the list position
        // and player state.
        return getSharedPreferences("com.melvirix.shylat.net.AudioActivity", MODE_PRIVATE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
            }
            else if ("com.melvirix.shylat.net.SetRingtoneService.ERROR".equals(action))
    		{
    		}
        }
    }

    /**
     * Only the three RingtoneManager type constants are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getSaveTypeLabel(int type)
    {
        int id;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default : throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type only. Each failure shows its own toast, and success
     * starts SetRingtoneService with the item, folder and type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = playlist != null ?
                    (playlist.isValidIndex(index) ? playlist.get(index) : null) :
                    null;

            if (playlist != null)
            {
                if (item != null)
                {
                    if (!item.type.isLive())
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melvirix.shylat.net.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Object[] args = new Object[1];
                        args[0] = getSaveTypeLabel(ringtoneType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, args),
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Object[] args = new Object[1];
            args[0] = getSaveTypeLabel(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, args),
                                          Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is bound and playing this activity's
            // playlist, so another screen's player events never touch this UI.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.melvirix.shylat.net.broadcast.STATE_CHANGED".equals(action))
            {
                String stateNameString = intent.getStringExtra("com.melvirix.shylat.net.extra.STATE");
                intent.getIntExtra("com.melvirix.shylat.net.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateNameString);

                switch (playbackState)
                {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the new title, resets progress and stops blinking. Playing
                    // redraws the controls, which also restarts the progress poll.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets progress and clears any real title, leaving the no_track
                    // placeholder in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default: break;
                }

                // The list is redrawn after every state change so the playing row's look follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melvirix.shylat.net.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.melvirix.shylat.net.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            }
            else if ("com.melvirix.shylat.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.melvirix.shylat.net.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. Real text that arrives after a
                // stop is blanked, so a stopped player does not show an old title.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.melvirix.shylat.net.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.melvirix.shylat.net.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line in place of the track name.
                String message = intent.getStringExtra("com.melvirix.shylat.net.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    private static String formatTime(int millis)
    {
    	return TimeFormat.format(millis);
    }

    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible; pause shows only while playing this activity's
        // playlist.
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setVisibility(playingCurrent ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setVisibility(playingCurrent ? View.VISIBLE : View.GONE);
    }

    private void updatePlayerUi()
    {
        // Looked up again each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int seekMax = audioService.getDuration();
                    seekBar.setMax(seekMax);

                    // The title is taken from the service when the view was dropped, for example
                    // by playTrack or onStop, or when it shows nothing or the no_track
                    // placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String currentText;
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentText = formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    setCurrentTime(currentText);

                    String totalText;
                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        totalText = formatTime(duration);
                    }
                    else
                    {
                        totalText = "0:00";
                    }

                    setTotalTime(totalText);

                    // Starts the one-second progress poll, which stops itself once playback ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek, and only on this playlist's track; the time
                            // label follows the drag either way.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service, or another playlist playing, the controls are reset to an idle,
                // disabled state and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking()
    {
        // Forces the time view visible, so stopping halfway through a blink does not leave it
        // hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(int toolbarColor)
    {
        // With -1 the accent is the toolbar theme's primary text colour when that theme attribute
        // resolves; any other value becomes the accent directly.
        int color = 0, adjusted = 0, themeId;
        if (toolbarColor == -1)
        {
            if ((themeId = ThemeUtils.themeResId(this, R.attr.toolbar_theme)) != 0)
            {
                color = ThemeUtils.primaryTextColor(ThemeUtils.themeFor(this, themeId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = toolbarColor;
        }

        inactiveColor = adjusted == 0 ? accentColor : adjusted;

        // When the toolbar theme resolves, the inactive colour is its secondary text colour
        // derived from the accent; otherwise it stays equal to the accent.
        if ((themeId = ThemeUtils.themeResId(this, R.attr.toolbar_theme)) != 0)
        {
            adjusted = ThemeUtils.secondaryTextColor(
                ThemeUtils.themeFor(this, themeId), accentColor);

            inactiveColor = adjusted;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator tint them again for the active modes.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
    }

    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor)
    {
        // A foreground of -1 means the swatch has no foreground, so the control strip background
        // is left as it was.
        if (foregroundColor != -1)
        {
            toolbarColor = foregroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch background, not the foreground, is passed on; it becomes the accent colour
        // unless it is -1.
        applyThemeColors(backgroundColor);
    }
}
