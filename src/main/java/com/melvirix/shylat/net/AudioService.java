/*
 * Plays one attached playlist track by track, one MediaPlayer per track, and mirrors every state
 * change into the playlist, a local broadcast, the foreground notification and a once-a-second
 * position tick. A PLAY for a playlist that is not attached is stored in pendingPlay while the
 * caller's load intent is sent. The playlist managers then call the static onPlaylistLoaded, which
 * reaches the running instance on the main thread and replays the stored request. startTrack picks
 * a bundled asset, a ready cached file or the remote uri as the source, and prepares it
 * asynchronously. onPrepared starts playback, and onCompletion advances to the next track.
 */
package com.melvirix.shylat.net;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it and send the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions; it reports by local broadcasts. All calls run on the main thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared, so position, duration and seeking work only in those two states.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Action, broadcast and extra names are built by appending a suffix to these prefixes, e.g.
     * ACTION + "PLAY".
     */
    private static final String ACTION = "com.melvirix.shylat.net.audio.action.";
    private static final String BROADCAST = "com.melvirix.shylat.net.broadcast.";
    private static final String X = "com.melvirix.shylat.net.extra.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the static calls of the playlist managers. */
    private static volatile AudioService instance;

    /** Start offset (ms) of the next prepared track. */
    public int startIndex;

    /**
     * Bound to the main looper; it schedules only the position tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem item;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only when the current track is read from its remote uri rather than from an asset or a
     * cached file; startTrack resets it for each track.
     */
    private boolean streaming;
    /**
     * When set, setPlaylist starts playback of a newly attached non-empty playlist unless a track
     * is already Playing.
     */
    private boolean autoPlay;
    /**
     * Cleared by stop, so that getTrackTitle then falls back to the no_track string.
     */
    private String nowPlaying;
    /** A PLAY waiting for its playlist to be loaded. */
    private Intent pendingPlay;

    /**
     * Reschedules itself only while Playing; setState removes any pending tick first, so at most
     * one chain of ticks runs at a time.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(X + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance must be set before any posted playlist callback runs, or that callback
        // finds no service and drops the playlist.
        ConnectivityChecker.init(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so destroying an older instance cannot unset a
        // newer one.
        if (instance == this) instance = null;
        handler.removeCallbacks(positionTick);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and just returns START_NOT_STICKY.
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final String id = intent.getStringExtra(X + "PLAYLIST_ID");
            // A PLAYLIST_ID naming another playlist defers the request; without an id the attached
            // playlist plays at TRACK_INDEX, or at its current index. With neither an id nor a
            // playlist, nothing happens.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                deferPlay(intent);
            } else if (playlist != null) {
                play(intent.getIntExtra(X + "TRACK_INDEX", playlist.currentIndex()));
            }
        } else if (getPauseAction().equals(action)) {
            // Ignored while Preparing, because the player has not started yet.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // Dropping the pending request keeps a playlist that arrives later from starting
            // playback after STOP.
            pendingPlay = null;
            stop();
            stopSelf();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The result of advance is ignored here, unlike in onCompletion, so the track at
                // the resulting index is always restarted.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.currentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps playing the current track when {@code p} holds its uri, else stops it. */
    public void setPlaylist(Playlist p) {
        if (p == null) {
            stop();
            playlist = null;
            return;
        }
        // Looked up by uri, so a reloaded or expanded playlist keeps the loaded track even if its
        // index changed; with no loaded track the index is -1 and the player is stopped.
        final int index = (item != null) ? p.indexOfUri(item.uri) : -1;
        if (index >= 0) {
            p.setCurrentIndex(index);
        } else {
            stop();
        }
        playlist = p;
        // setState updates only the attached playlist, so a new one is given the current state
        // here.
        p.playbackState = state;
        // Example: a paused track kept at index 3 with autoPlay on leads to play(3), which resumes
        // that track instead of restarting it.
        if (autoPlay && p.size() > 0 && state != PlaybackState.Playing) {
            play(p.currentIndex());
        }
    }

    public void setAutoPlay(boolean on) {
        autoPlay = on;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return state == PlaybackState.Playing && streaming;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // Counts a track that is still Preparing as loaded.
        return item != null && state != PlaybackState.Stopped;
    }

    public String getTrackTitle() {
        return !TextUtils.isEmpty(nowPlaying) ? nowPlaying : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public int getPosition() {
        // -1 means unknown, which is the case while Preparing or Stopped.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live items have no fixed length, so they report -1 even once prepared.
        return (isPrepared() && !item.type.isLive()) ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) player.seekTo(ms);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by the playlist managers on their worker threads. */
    public static void onPlaylistLoaded(final Playlist p) {
        // loaded=true allows the playlist to fulfil a pending PLAY; an expansion only refreshes a
        // playlist that is already attached.
        post(p, true);
    }

    public static void onPlaylistExpanded(final Playlist p) {
        post(p, false);
    }

    private static void post(final Playlist p, final boolean loaded) {
        // Posting moves the work to the main thread, where all service state is touched; instance
        // is read when the runnable runs, so a service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && p != null) service.playlistArrived(p, loaded);
            }
        });
    }

    private void playlistArrived(Playlist p, boolean loaded) {
        // Only a load whose id equals the stored request's PLAYLIST_ID fulfils it; pendingPlay is
        // cleared before setPlaylist, so a later arrival cannot replay the same request.
        if (loaded && pendingPlay != null && p.id != null && p.id.equals(pendingPlay.getStringExtra(X + "PLAYLIST_ID"))) {
            final Intent intent = pendingPlay;
            pendingPlay = null;
            setPlaylist(p);
            play(intent.getIntExtra(X + "TRACK_INDEX", p.currentIndex()));
        } else if (playlist != null && playlist.isSamePlaylist(p)) {
            setPlaylist(p);
        }
    }

    /** Shows the title and has the playlist loaded; playlistArrived then plays. */
    private void deferPlay(Intent intent) {
        pendingPlay = intent;
        nowPlaying = intent.getStringExtra(X + "TITLE");
        sendNowPlaying();
        // The load is a PendingIntent supplied by the caller; without one, the request waits for a
        // matching load from elsewhere, and a cancelled one drops the request and broadcasts
        // ERROR.
        final PendingIntent load = intent.getParcelableExtra(X + "PLAYLIST_LOAD_INTENT");
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
                sendError(e.toString());
            }
        }
    }

    /** Resumes the paused track at {@code index}, else starts it. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) return;
        // An out-of-range index falls back to the first track.
        if (!playlist.isValidIndex(index)) index = 0;
        // For the same index and uri, a paused track resumes and a Playing or Preparing one is
        // left alone; comparing the uri catches a reloaded playlist whose index now names another
        // track.
        if (hasTrack() && index == playlist.currentIndex() && item.uri != null && item.uri.equals(playlist.uriAt(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // Releasing first means at most one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        item = playlist.get(index);
        // An index with no item stops playback instead of playing.
        if (item == null) {
            stop();
            return;
        }
        nowPlaying = item.title;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Asset names are resolved under the playlist folder when it is set, e.g. folder
                // "a" and uri "b.mp3" open "a/b.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A ready cached copy plays from its local path; otherwise the uri itself is given
                // to the player and the track counts as streaming.
                final AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
                if (map != null && map.isReady(item.uri)) {
                    player.setDataSource(map.getPath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(X + "TRACK_INDEX", index));
            sendNowPlaying();
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            stop();
            sendError(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced by startTrack are ignored.
        if (mp != player) return;
        // startIndex is not reset here, so every later track also starts at that offset until it
        // is changed.
        if (startIndex > 0) mp.seekTo(startIndex);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // A COMPLETED advance reports whether another track should play; false stops playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        sendError("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        item = null;
        nowPlaying = null;
        // STATE_CHANGED is broadcast only on a real change, so repeated stops are silent.
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) playlist.playbackState = s;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(X + "STATE", s.name()).putExtra(X + "PLAYER_TYPE", 0));
        handler.removeCallbacks(positionTick);
        if (s == PlaybackState.Playing) {
            // The notification title is read from getTrackTitle when playing starts; every other
            // state leaves the foreground and removes the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Running the tick at once sends the first position immediately and schedules the next
            // one.
            positionTick.run();
        } else {
            stopForeground(true);
        }
    }

    private android.app.Notification buildNotification() {
        // Notification channels exist only from Android O; creating an existing channel again
        // leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true)
                .build();
    }

    private void sendNowPlaying() {
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(X + "NOW_PLAYING_TEXT", getTrackTitle()));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(X + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // Every broadcast carries the DEFAULT category, so receivers whose filters list it also
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
