/*
 * Exercises AudioService directly by passing command intents to onStartCommand. The main looper is
 * advanced by hand, so timed events such as position updates and track completion happen at known
 * points. ShadowMediaPlayer gives the chime asset and the remote URL 5000 ms of media each. A
 * local receiver turns each broadcast into an "ACTION:extras" string, and tests compare these
 * strings as ordered lists. Every test sets a two-track playlist on a newly created service: an
 * asset at index 0 and a remote URL at index 1.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key, used both to send commands and to read broadcasts.
     */
    private static final String X = "com.melvirix.shylat.net.extra.";
    private static final String URL = "http://127.0.0.1:8765/files/tone-a.wav";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<String> log = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Produces strings such as "STATE_CHANGED:Playing:0". It starts from the action's last
            // part, then adds the string extras in the order STATE, NOW_PLAYING_TEXT,
            // ERROR_MESSAGE, then the int extras in the order PLAYER_TYPE, SEEK_POSITION,
            // TRACK_INDEX.
            String s = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            for (String k : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                if (i.hasExtra(X + k)) s += ":" + i.getStringExtra(X + k);
            }
            for (String k : new String[] {"PLAYER_TYPE", "SEEK_POSITION", "TRACK_INDEX"}) {
                if (i.hasExtra(X + k)) s += ":" + i.getIntExtra(X + k, -2);
            }
            log.add(s);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.melvirix.shylat.net.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // asset descriptors are told apart by their offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("chime.wav")) {
            // MediaInfo takes a duration and a preparation delay, so both tracks last 5000 ms and
            // become ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A null map for this file name means the service finds no cached copy unless a test
        // registers one.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The arrays are parallel: URIs, titles, descriptions and types, index by index.
        playlist = new Playlist.PlaylistBuilder("list", "list").addTracks(new String[] {"chime.wav", URL},
                new String[] {"Chime", "Tone"}, new String[] {"", ""}, new String[] {"asset", "remote"}).build();
        // The service is only created; commands reach it through send rather than through the
        // controller's start.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Extras arrive as name/value pairs, and the value's class picks the overload: Integer, then
     * String, otherwise PendingIntent. After the command, idle(0) runs whatever is already due on
     * the main looper.
     */
    private void send(String action, Object... extras) {
        Intent i = new Intent("com.melvirix.shylat.net.audio.action." + action, null, app, AudioService.class);
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Integer) i.putExtra(X + extras[k], (Integer) extras[k + 1]);
            else if (extras[k + 1] instanceof String) i.putExtra(X + extras[k], (String) extras[k + 1]);
            else i.putExtra(X + extras[k], (PendingIntent) extras[k + 1]);
        }
        service.onStartCommand(i, 0, 1);
        idle(0);
    }

    private void idle(int ms) {
        // Moves the paused main looper's clock forward by ms and runs everything scheduled up to
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns and empties the log, so each assertion sees only the broadcasts since the previous
     * take.
     */
    private List<String> take() {
        List<String> copy = new ArrayList<>(log);
        log.clear();
        return copy;
    }

    @Test
    public void playsPausesSkipsAndStopsWithTheirBroadcasts() {
        service.setPlaylist(playlist);
        send("PLAY", "TRACK_INDEX", 0);
        idle(1000);
        // After 1000 ms the position has been broadcast at 0 and at 1000, following the track
        // change, its title, and preparing then playing.
        assertEquals(Arrays.asList("TRACK_CHANGED:0", "NOW_PLAYING_TEXT_CHANGED:Chime", "STATE_CHANGED:Preparing:0",
                "STATE_CHANGED:Playing:0", "POSITION_CHANGED:0", "POSITION_CHANGED:1000"), take());
        assertEquals(false, service.isStreaming());
        send("PAUSE");
        send("PLAY");
        // Resuming after a pause reports the stored position of 1000, with no update at 0.
        assertEquals(Arrays.asList("STATE_CHANGED:Paused:0", "STATE_CHANGED:Playing:0", "POSITION_CHANGED:1000"), take());
        send("NEXT");
        assertEquals(Arrays.asList("TRACK_CHANGED:1", "NOW_PLAYING_TEXT_CHANGED:Tone", "STATE_CHANGED:Preparing:0",
                "STATE_CHANGED:Playing:0", "POSITION_CHANGED:0"), take());
        // Index 1 is the remote URL, so the service now streams; the asset at index 0 did not.
        assertTrue(service.isStreaming());
        send("PREVIOUS");
        // Only the first broadcast after PREVIOUS is checked; the title confirms the service
        // returned to index 0.
        assertEquals("TRACK_CHANGED:0", take().get(0));
        assertEquals("Chime", service.getTrackTitle());
        send("STOP");
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped:0"), take());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        send("PLAY", "TRACK_INDEX", 0);
        // The 5000 ms chime finishes, and the default repeat mode moves on to index 1 and keeps
        // playing.
        idle(5000);
        assertEquals(1, playlist.currentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        take();
        // ONE_TRACK restarts the same track when it finishes, so TRACK_CHANGED:1 is broadcast
        // again.
        idle(5000);
        assertTrue(take().contains("TRACK_CHANGED:1"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track back to index 0.
        idle(5000);
        assertEquals(0, playlist.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, 10000 ms lets both 5000 ms tracks finish in turn, after which the service
        // stops at the end of the list.
        idle(10000);
        assertTrue(service.isStopped());
    }

    @Test
    public void pinnedUrlPlaysFromItsCachedFile() {
        // The map points the remote URL at a local path and pins it. It is registered under the
        // file name the service looks up.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(URL, "/cache/tone-a.wav");
        map.setPinned(URL, true);
        AudioCacheService.registerMap("audio_cache.dat", map);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/tone-a.wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The network source throws, so playing at all shows the cached path was used, which
        // isStreaming confirms.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("not from the network"));
        service.setPlaylist(playlist);
        send("PLAY", "TRACK_INDEX", 1);
        assertTrue(service.isPlaying());
        assertEquals(false, service.isStreaming());
        // registerMap is static, so the null map is restored to keep this cache out of later
        // tests.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    @Test
    public void failedTrackBroadcastsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
        service.setPlaylist(playlist);
        send("PLAY", "TRACK_INDEX", 1);
        // The last broadcast carries the exception's toString as its error message, and the
        // service ends stopped.
        assertEquals("ERROR:java.io.IOException: unreachable", log.get(log.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void deferredPlayStartsOnceItsLoadBringsThePlaylist() throws IOException {
        // Writes a saved list with id "saved" whose index 1 is the remote tone.
        try (FileOutputStream out = app.openFileOutput("Audio169437_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"format\":1,\"timestamp\":0,\"playlist\":{\"id\":\"saved\",\"name\":\"n\",\"items\":["
                    + "{\"uri\":\"chime.wav\",\"title\":\"Chime\",\"type\":\"asset\"},{\"uri\":\"" + URL + "\",\"title\":\"Tone\",\"type\":\"remote\"}]}}")
                    .getBytes("UTF-8"));
        }
        service.setPlaylist(playlist);
        Intent load = Audio169437_PlaylistManager.createLoadIntent(app, "Audio169437_playlist.json");
        // PLAY names the "saved" list while the service holds "list". The service therefore only
        // shows TITLE and sends the pending load intent instead of playing.
        send("PLAY", "TRACK_INDEX", 1, "PLAYLIST_ID", "saved", "TITLE", "Waiting",
                "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
        // Only the waiting title is broadcast at this stage, with no track or state change.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:Waiting"), take());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // The test runs the started manager intent itself. idle(0) then delivers the result on the
        // main looper, where the service switches to "saved" and plays index 1.
        Robolectric.buildIntentService(Audio169437_PlaylistManager.class, sent).create().handleIntent();
        idle(0);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
    }
}
