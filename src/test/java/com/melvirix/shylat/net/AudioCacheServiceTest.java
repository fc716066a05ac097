/*
 * Drives AudioCacheService through download, failure, cancel, delete and index save and load
 * against a local HttpServer, watching the results through its local broadcasts. controller keeps
 * one ServiceController per class. start sends intents to the cache service, and relay forwards
 * the intents the code itself starts, invoking onHandleIntent directly for IntentServices. await
 * alternates relay, main-looper idling and short sleeps until a condition holds. tearDown releases
 * a blocked slow download, unregisters the receiver, destroys the services, resets the
 * audio_cache.dat registration and stops the server.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Jobs of AudioCacheService and its services against files served on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's actions and broadcasts; X is the prefix of its extras.
     */
    private static final String A = "com.melvirix.shylat.net.AudioCache.";
    private static final String X = "com.melvirix.shylat.net.extra.";
    /**
     * 20000 bytes, each the low byte of its index, so copies can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * received keeps broadcast names in arrival order, and lastReceived keeps the latest intent
     * for each name.
     */
    private final List<String> received = new ArrayList<>();
    private final Map<String, Intent> lastReceived = new HashMap<>();
    /**
     * Counted down by a test or by tearDown to let slow.mp3 send the rest of its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips A + "broadcast.", so A + "broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
            String name = intent.getAction().substring(A.length() + "broadcast.".length());
            received.add(name);
            lastReceived.put(name, intent);
        }
    };
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ConnectivityChecker.init(app);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/song.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length tells the client where the body ends.
            ex.sendResponseHeaders(200, AUDIO.length);
            ex.getResponseBody().write(AUDIO);
            ex.close();
        });
        // Sends a first part, then waits for the test to let it go on
        server.createContext("/files/slow.mp3", ex -> {
            // A length of 0 makes the response chunked, so the body only ends when the handler
            // closes the exchange.
            ex.sendResponseHeaders(200, 0);
            OutputStream body = ex.getResponseBody();
            body.write(AUDIO, 0, 1000);
            body.flush();
            try {
                // Waits at most 10 s for the test's signal.
                release.await(10, TimeUnit.SECONDS);
                body.write(AUDIO);
            } catch (Exception e) {
                // the client has gone
            }
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String s : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"})
            filter.addAction(A + "broadcast." + s);
        // A broadcast matches only when the filter lists all of its categories, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through; ones without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Counting down first lets a handler still blocked on slow.mp3 finish before the server
        // stops.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> c : services.values())
            c.destroy();
        // registerMap is static, so the entry for audio_cache.dat is reset here instead of
        // carrying over to the next test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // stop(0) does not wait for open exchanges to finish.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> c) {
        // One controller per class name, created and onCreate-d on first use, so start, relay and
        // cacheService all share one instance.
        return services.computeIfAbsent(c.getName(), n -> Robolectric.buildService(c).create());
    }

    private AudioCacheService cacheService() {
        return (AudioCacheService) controller(AudioCacheService.class).get();
    }

    private void start(Intent intent) {
        // ++startId gives each command a distinct id.
        controller(AudioCacheService.class).withIntent(intent).startCommand(0, ++startId);
    }

    // Runs the services the code started: IntentServices handle the intent here, others get it
    private void relay() throws Exception {
        // onHandleIntent is protected; reflection runs it on the test thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Drains every intent started since the last call; intents started while handling are
        // picked up in the same loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> c = controller(
                    Class.forName(i.getComponent().getClassName()).asSubclass(Service.class));
            // An IntentService is handled on the cached instance rather than a fresh one for each
            // intent.
            if (c.get() instanceof IntentService)
                handle.invoke(c.get(), i);
            else
                c.withIntent(i).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of at least 10 ms each, so about 10 s or more before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            relay();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test when the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadCachesPinsAndAutoplays() throws Exception {
        AudioCacheService cache = cacheService();
        String url = url("/files/song.mp3");
        // A broadcast PendingIntent makes autoplay visible to the test as a test.PLAY broadcast.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        start(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        await(() -> received.contains("DOWNLOADED"));
        // The cached path must lie directly in the cache directory and hold exactly the served
        // bytes.
        File file = new File(cache.getCachedPath(url));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(cache.getCacheItem(url).pinned);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "test.PLAY".equals(i.getAction())));
        // asked again, the cached file is announced and no download holds the foreground
        assertTrue(cache.downloadFile(url, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadBroadcastsErrorAndPinsNothing() throws Exception {
        AudioCacheService cache = cacheService();
        String url = url("/files/missing.mp3");
        // downloadFile returns true even for a missing file; the failure only shows up later as
        // ERROR.
        assertTrue(cache.downloadFile(url, false, false, null));
        await(() -> received.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(cache.getCacheItem(url).pinned);
        assertFalse(new File(cache.getCachedPath(url)).exists());
        Intent error = lastReceived.get("ERROR");
        assertEquals(url, error.getStringExtra(X + "FILE"));
        // The message is also passed as the assertion message, so a failure prints it; it must
        // begin with the 404 status.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").startsWith("404 "));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService cache = cacheService();
        String url = url("/files/slow.mp3");
        cache.downloadFile(url, false, false, null);
        // The running download is written to the cached path plus ".part"; waiting until that file
        // is non-empty means the first 1000 bytes have arrived.
        File part = new File(cache.getCachedPath(url) + ".part");
        await(() -> part.length() > 0);
        cache.cancelDownload(url);
        // relay delivers whatever the cancel started.
        relay();
        // The server is released only after the cancel, so the cancel lands while the download is
        // still mid-body.
        release.countDown();
        await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(part.exists());
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService cache = cacheService();
        cache.setCurrent("audio_cache.dat");
        String url = url("/files/song.mp3");
        File file = new File(cache.getCacheDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // The file is placed by hand and its path written straight into the map, without any
        // download.
        AudioCacheService.getMap("audio_cache.dat").setPath(url, file.getPath());
        // The entry is pinned, and DELETE must still remove the file.
        cache.setItemPinned(url, true);
        start(new Intent(A + "action.DELETE").putExtra(X + "FROM_URI", url));
        await(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isReady(url));
    }

    @Test
    public void indexSavedLoadedAndLegacyIndexMerged() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(8, null);
        legacy.setState("http://host/old.mp3", CacheItem.CacheState.CANCELLED);
        // A second index file holding only a CANCELLED entry, written with the same writeTo
        // format.
        File legacyFile = app.getFileStreamPath("Audio169437_cache.dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(legacyFile))) {
            legacy.writeTo(out);
        }
        AudioCacheService cache = cacheService();
        cache.setCurrent("audio_cache.dat");
        cache.setItemProgress("http://host/new.mp3", 4321);
        // mergeAndDelete folds that file into the current map; the wait covers both the LOADED
        // broadcast and the file's removal.
        cache.mergeAndDelete("Audio169437_cache.dat");
        await(() -> received.contains("LOADED") && !legacyFile.exists());
        start(new Intent(A + "action.SAVE_CACHE"));
        await(() -> received.contains("SAVED"));

        // Removing and destroying the controller, then resetting the registration, makes the next
        // cacheService a new instance that has to read the saved file.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerMap("audio_cache.dat", null);
        received.clear();
        AudioCacheService reloaded = cacheService();
        reloaded.setCurrent("audio_cache.dat");
        await(() -> received.contains("LOADED"));
        // The progress set before merging and the merged CANCELLED entry both come back from disk.
        assertEquals(4321, reloaded.getCacheItem("http://host/new.mp3").progress);
        assertEquals(CacheItem.CacheState.CANCELLED, reloaded.getCacheItem("http://host/old.mp3").state);
    }
}
