/*
 * Runs once for each screen that AppHarness lists. Each test picks a row of the screen's
 * RecyclerView and fires a context-menu item chosen by group id, with the row position as the item
 * id, then waits through harness.settle for the cache or player to reach the expected state. The
 * static map registry for audio_cache.dat is cleared before and after each test, so setUp can tell
 * when the launched screen has bound the cache service.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

// The cache and playback items that PlaylistAdapter adds to a row's context menu, through each screen
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * setUp asserts that row 1 carries this URI, so every row-1 action acts on this track unless a
     * test replaces the item's URI.
     */
    private static final String TONE = "http://127.0.0.1:8765/files/tone-b.wav";

    /**
     * The name pattern puts the screen class into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHarness.screens();
    }

    private final Class<? extends Activity> screen;
    private AppHarness harness;
    private Activity activity;
    private RecyclerView list;
    private HttpServer slowHost;

    public ScreenCacheTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerMap("audio_cache.dat", null); // none left by an earlier test
        harness = new AppHarness();
        activity = harness.launch(screen, 3);
        list = activity.findViewById(R.id.recycler);
        // The list is built and the screen has bound the cache service (it made audio_cache.dat current).
        await(() -> AudioCacheService.getMap("audio_cache.dat") != null);
        assertEquals(TONE, item(1).uri);
    }

    @After
    public void tearDown() {
        harness.destroy();
        // Clearing the registry again keeps this run's map out of the next parameterised run,
        // which waits for the map to appear.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // slowHost is created only by stopsARunningDownload, hence the null check.
        if (slowHost != null) slowHost.stop(0);
    }

    private AudioItem item(int row) {
        // The adapter returns a plain Object, so the cast assumes the row holds an AudioItem.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    // Selects the item of the group in the row's context menu
    private void select(int row, int group) {
        // rowMenuItem finds, in the row's context menu, the item whose group is the action and
        // whose id is the row. assertTrue requires the activity to report the selection as
        // handled.
        assertTrue(activity.onContextItemSelected(AppHarness.rowMenuItem(activity, list.findViewHolderForAdapterPosition(row).itemView,
                item -> item.getGroupId() == group && item.getItemId() == row)));
    }

    private AudioCacheService cache() {
        return harness.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return harness.service(AudioService.class);
    }

    private boolean playing(String uri) {
        // Counts as playing only when the service is playing and its current item has this URI, so
        // playback of another row does not satisfy a wait.
        return audio().isPlaying() && uri.equals(audio().getCurrentItem().uri);
    }

    private void await(BooleanSupplier done) throws Exception {
        // Fails the test if the condition does not hold within the limit of 10000 passed to
        // settle.
        assertTrue(harness.settle(done, 10000));
    }

    @Test
    public void downloadsTheTrackIntoTheCacheAndDeletesIt() throws Exception {
        // Group 12 starts a pinned download. The file must land under external storage with the
        // same length as the served source file.
        select(1, 12);
        await(() -> cache().getCacheItem(TONE).state == CacheItem.CacheState.DOWNLOADED);
        CacheItem cached = cache().getCacheItem(TONE);
        File file = new File(cached.fileName);
        assertTrue(cached.pinned);
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(new File("stubs/media/tone-b.wav").length(), file.length());

        // Group 19 deletes the cached track. It must stop being ready, lose its pin, and have its
        // file removed.
        select(1, 19);
        await(() -> !cache().isReady(TONE));
        assertFalse(cache().getCacheItem(TONE).pinned);
        assertFalse(file.exists());
    }

    @Test
    public void downloadsAndPlaysTheTrackFromTheCache() throws Exception {
        // Group 11 downloads and then plays. Playback must come from the cache, so the service
        // must not be streaming.
        select(1, 11);
        await(() -> playing(TONE));
        assertTrue(cache().isReady(TONE));
        assertFalse(audio().isStreaming());
    }

    @Test
    public void stopsARunningDownload() throws Exception {
        // A file host that sends a little every 20 ms, so the download is still running when it is stopped
        slowHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowHost.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            try (OutputStream body = ex.getResponseBody()) {
                // A response length of 0 makes the server use chunked encoding, so 500 writes of
                // 1000 bytes with 20 ms pauses keep the download running for about ten seconds.
                ex.sendResponseHeaders(200, 0);
                for (int i = 0; i < 500; i++) {
                    body.write(new byte[1000]);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client has gone
            }
        });
        slowHost.start();
        String slow = "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/slow.wav";
        // The row's item is changed in place, so the menu actions below use the slow URL instead
        // of TONE.
        item(1).uri = slow;

        select(1, 12);
        // The file name is read while the download is still running, because the check after
        // cancelling needs it.
        await(() -> cache().getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        String path = cache().getCacheItem(slow).fileName;
        // Group 13 stops the download. The item must reach CANCELLED and lose its pin, and neither
        // the file nor its .part companion may remain.
        select(1, 13);
        await(() -> cache().getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().getCacheItem(slow).pinned);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void playsPausesRestartsAndStopsTheRowsTrack() throws Exception {
        // Group 14 plays the row's track. Advancing the main looper by 2 seconds lets the position
        // pass 1000 before the pause.
        select(1, 14);
        await(() -> playing(TONE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        select(0, 16); // not the playing row: nothing happens
        // A condition that is always true with a limit of 0 runs pending work once, so a wrongly
        // handled selection on row 0 would show up before the check.
        harness.settle(() -> true, 0);
        assertTrue(playing(TONE));
        // Group 16 pauses, and the kept position shows the pause came after the 2-second advance.
        // Group 18 restarts, so the position falls back under 1000, and group 17 stops playback.
        select(1, 16);
        await(() -> audio().isPaused());
        assertTrue(audio().getPosition() >= 1000);

        select(1, 18);
        await(() -> audio().getPosition() < 1000);
        select(1, 17);
        await(() -> audio().isStopped());
    }
}
