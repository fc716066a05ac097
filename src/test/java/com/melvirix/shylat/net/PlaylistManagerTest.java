/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against six manager classes found by name.
 * Each manager's onHandleIntent is invoked by reflection, so it runs synchronously. The main
 * looper is then idled so local broadcasts reach the receiver, which logs them as
 * "ACTION:STATUS:FILENAME:PLAYLIST_ID" strings with the absent extras skipped. A local server
 * serves a two-item RSS feed, and the default ProxySelector sends every port-8765 URI to it.
 * feedGate can hold the feed response back so a test can cancel in the middle of a fetch. tearDown
 * restores the previous selector and destroys the created components.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** LOAD, EXPAND, SAVE and CANCEL of each of the six playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike the actions, which embed the manager's name, the extra keys share one prefix across
     * all managers.
     */
    private static final String X = "com.melvirix.shylat.net.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each name is the prefix of a _PlaylistManager class, of its playlist file name and of
        // its action and broadcast strings.
        return Arrays.asList(new Object[][] {{"Audio169437"}, {"Audio169440"}, {"Audio170415"}, {"Audio201050"}, {"Audio619198"}, {"Audio619835"}});
    }

    private final String n;
    private final String file;
    private final Class<?> cls;
    private Application app;
    private HttpServer server;
    private ProxySelector oldProxy;
    /**
     * feedAsked is released on the first feed request. feedGate starts with count zero so the feed
     * answers at once; it is volatile because the server thread reads it after a test replaces it.
     */
    private final CountDownLatch feedAsked = new CountDownLatch(1);
    private volatile CountDownLatch feedGate = new CountDownLatch(0);
    private final List<String> log = new ArrayList<>();
    private final List<ComponentController<?, ?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String s = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            for (String k : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                if (i.hasExtra(X + k)) s += ":" + i.getStringExtra(X + k);
            }
            log.add(s);
        }
    };

    /**
     * Class.forName throws for a name with no matching manager class.
     */
    public PlaylistManagerTest(String n) throws ClassNotFoundException {
        this.n = n;
        this.file = n + "_playlist.json";
        this.cls = Class.forName("com.melvirix.shylat.net." + n + "_PlaylistManager");
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.melvirix.shylat.net." + n + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            feedAsked.countDown();
            try {
                // The wait gives up after five seconds, so a gate that is never opened still lets
                // the server thread reply.
                feedGate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = ("<rss><channel><item><enclosure url=\"http://127.0.0.1:8765/files/one.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><enclosure url=\"http://127.0.0.1:8765/files/two.mp3\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The arrays name the stand-in server at 127.0.0.1:8765: route it to this test's server.
        oldProxy = ProxySelector.getDefault();
        // Requests to port 8765 go through an HTTP proxy at this server's address, and all other
        // requests go direct. Connection failures are ignored.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8765 ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        for (ComponentController<?, ?> c : services) c.destroy();
        ProxySelector.setDefault(oldProxy);
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        // Every action carries this manager's file name unless a test overwrites it.
        return new Intent("com.melvirix.shylat.net." + n + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", file);
    }

    private Intent expandIntent(String arrays) {
        // SAVE_AFTER_EXPANDING makes a save follow the expansion. The four arrays are looked up as
        // "<arrays>_track_files" and so on, and getIdentifier returns 0 for a missing one.
        Intent i = intent("EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int k = 0; k < 4; k++) {
            i.putExtra(X + keys[k], app.getResources().getIdentifier(arrays + "_track_" + names[k], "array", app.getPackageName()));
        }
        return i;
    }

    private IntentService create() {
        // The service is only created, not started, so intents reach it solely through the calls
        // below.
        IntentServiceController<? extends IntentService> c = Robolectric.buildIntentService(cls.asSubclass(IntentService.class)).create();
        services.add(c);
        return c.get();
    }

    private void handle(IntentService service, Intent i) throws Exception {
        // The idle delivers broadcasts the manager queued for the main looper. handleOffMain
        // leaves it out for use from a worker thread.
        handleOffMain(service, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handleOffMain(IntentService service, Intent i) throws Exception {
        Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, i);
    }

    /** Calls the manager's static get...Playlist() or set...Playlist(p). */
    private Playlist staticPlaylist(String prefix, Playlist p) throws Exception {
        // Takes the first declared method whose name starts with prefix and ends with "Playlist",
        // with one parameter when p is given and none otherwise. It is invoked with a null target,
        // so it has to be static.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().startsWith(prefix) && m.getName().endsWith("Playlist") && m.getParameterTypes().length == (p != null ? 1 : 0)) {
                m.setAccessible(true);
                return (Playlist) (p != null ? m.invoke(null, p) : m.invoke(null));
            }
        }
        throw new AssertionError("no static " + prefix + "...Playlist");
    }

    private Playlist seed() throws Exception {
        Playlist.Builder b = new Playlist.Builder(app);
        // Built from n minus its first five characters, so "Audio169437" gives a key ending in
        // "_169437".
        b.key = n + "/playlist_642631_601768_" + n.substring(5);
        b.playlistId = "com.melvirix.shylat.net." + n;
        Playlist seed = b.build();
        staticPlaylist("set", seed);
        return seed;
    }

    private String status() {
        // The preferences file is named after the manager prefix, with a trailing dot added for
        // Audio169440 alone.
        return app.getSharedPreferences("com.melvirix.shylat.net." + n + ".PlaylistManager" + ("Audio169440".equals(n) ? "." : ""),
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void write(long timestamp) throws IOException {
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            // A format-1 file in playlist "saved" holding one asset item, stamped with the given
            // timestamp.
            out.write(("{\"format\":1,\"timestamp\":" + timestamp + ",\"playlist\":{\"id\":\"saved\",\"name\":\"n\","
                    + "\"items\":[{\"uri\":\"chime.wav\",\"title\":\"Chime\",\"type\":\"asset\"}]}}").getBytes("UTF-8"));
        }
    }

    @Test
    public void loadsFreshFileAndRejectsStaleOrMissingOnes() throws Exception {
        IntentService manager = create();
        write(System.currentTimeMillis());
        // A fresh file with a one-day maximum age loads and becomes the manager's playlist.
        handle(manager, intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("saved", staticPlaylist("get", null).id);
        // Two days old against the same one-day limit, so it is rejected as STALE.
        write(System.currentTimeMillis() - 2 * 86400000L);
        handle(manager, intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        handle(manager, intent("LOAD").putExtra(X + "FILENAME", "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED:" + file + ":saved", "PLAYLIST_NOT_LOADED:STALE:" + file,
                "PLAYLIST_NOT_LOADED:NOT_FOUND:missing.json"), log);
        // The last outcome, the missing file, is what the status preference holds.
        assertEquals("NOT_FOUND", status());
    }

    @Test
    public void expandsTheScreenArraysIntoTheServicePlaylistAndSaves() throws Exception {
        Playlist seed = seed();
        ServiceController<AudioService> c = Robolectric.buildService(AudioService.class).create();
        services.add(c);
        AudioService service = c.get();
        // The manager's static playlist and the service share the seed object, so an expansion can
        // replace what the service plays.
        service.setPlaylist(seed);
        handle(create(), expandIntent(n));
        Playlist expanded = staticPlaylist("get", null);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:" + seed.id, "PLAYLIST_SAVED:" + file), log);
        String[] types = app.getResources().getStringArray(expandIntent(n).getIntExtra(X + "TRACK_TYPES_RES_ID", 0));
        // each feed entry becomes the feed's two tracks
        assertEquals(types.length + Collections.frequency(Arrays.asList(types), "feed"), expanded.size());
        assertSame(expanded, service.getPlaylist());
        assertEquals("SAVED", status());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        Playlist seed = seed();
        IntentService manager = create();
        handle(manager, intent("SAVE"));
        // An empty playlist replaces the seed before LOAD, so the id read back can only have come
        // from the saved file.
        staticPlaylist("set", new Playlist.Builder(app).build());
        handle(manager, intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED:" + file, "PLAYLIST_LOADED:" + file + ":" + seed.id), log);
        assertEquals(seed.id, staticPlaylist("get", null).id);
    }

    @Test
    public void cancelDuringExpandReportsCancelled() throws Exception {
        Playlist seed = seed();
        IntentService manager = create();
        // With the gate closed, the feed handler blocks until the test opens it.
        feedGate = new CountDownLatch(1);
        // the Audio169437 arrays hold a feed, so the expansion waits on this test's server
        Thread worker = new Thread(() -> {
            try {
                handleOffMain(manager, expandIntent("Audio169437"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Waits until the server has seen the feed request, so CANCEL arrives while the expansion
        // is in progress.
        assertTrue(feedAsked.await(5, TimeUnit.SECONDS));
        // CANCEL goes through onStartCommand on the test thread while the worker is still inside
        // onHandleIntent.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        // The feed is released only after the cancel, so the manager must report the cancel
        // instead of EXPANDED or SAVED.
        feedGate.countDown();
        worker.join(5000);
        // Broadcasts sent from the worker wait for the main looper and are delivered here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING:" + seed.id), log);
        assertEquals("CANCELLED_EXPANDING", status());

        // a cancel that comes before the expansion starts is reported once, as a cancel
        log.clear();
        IntentService next = create();
        // A CANCEL with no expansion running is kept and applied to the next EXPAND, which reports
        // the cancel once and produces no expansion or save.
        next.onStartCommand(intent("CANCEL"), 0, 1);
        handle(next, expandIntent(n));
        assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING:" + seed.id), log);
        assertEquals("CANCELLED_EXPANDING", status());
    }
}
