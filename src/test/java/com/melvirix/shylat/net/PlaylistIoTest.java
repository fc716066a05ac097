/*
 * Tests Playlist's builder and loader against the app's files directory and a local HTTP server on
 * a free port. One test round-trips a playlist through save and load. Another expands RSS, M3U and
 * PLS feeds into remote items. A third cancels a builder from inside a server handler and shows
 * the next feed is never fetched.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistIoTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        // createContext throws if a path is already registered, so each test uses distinct paths.
        server.createContext(path, ex -> send(ex, body));
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The length sent is the UTF-8 byte count, and closing the body stream ends the exchange.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        Playlist p = new Playlist.PlaylistBuilder("id", "key").addTracks(new String[] {"a.wav", "http://h/b.mp3"},
                new String[] {"A", "B"}, new String[] {"da", "db"}, new String[] {"asset", "live"}).build();
        p.folder = "music";
        p.sourceId = "src";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        p.get(0).artist = "Ar";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(c, "t_playlist.json");
        // Saving leaves no ".tmp" file behind in the files directory.
        assertFalse(new File(c.getFilesDir(), "t_playlist.json.tmp").exists());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(c, "t_playlist.json");
        Playlist back = loader.getPlaylist(c);
        // The timestamp written by save comes back unchanged from load.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(back.isEqualTo(p));
        assertEquals("key", back.name);
        assertEquals("music", back.folder);
        assertEquals("src", back.sourceId);
        // An author that was never set stays null after the round trip.
        assertNull(back.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(1, back.currentIndex());
        assertEquals("Ar", back.get(0).artist);
        assertEquals("db", back.get(1).description);
        assertTrue(back.get(1).type.isLive());

        // A file that does not exist raises FileNotFoundException instead of giving an empty
        // playlist.
        try {
            new Playlist.PlaylistLoader().load(c, "missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void feedsBecomeRemoteItemsAndAFailedFeedAddsNothing() {
        // The first item's title holds an entity that must decode to "One & two". The second item
        // has no title.
        serve("/feed.xml", "<?xml version=\"1.0\"?><rss><channel><title>Pod</title>"
                + "<item><title>One &amp; two</title><enclosure url=\"" + base + "/1.mp3\"/></item>"
                + "<item><enclosure url=\"" + base + "/2.mp3\"/></item></channel></rss>");
        // The relative "4.mp3" is resolved against the list's own URL, giving base + "/4.mp3".
        serve("/list.m3u", "#EXTM3U\n" + base + "/3.mp3\n4.mp3\n");
        serve("/list.pls", "[playlist]\nFile1=" + base + "/5.mp3\nTitle1=Five\nNumberOfEntries=1\n");
        // gone.xml has no context, so it fails and adds nothing. The count is therefore 1 asset +
        // 2 feed items + 2 M3U lines + 1 PLS entry = 6.
        String[] files = {"chime.wav", base + "/feed.xml", base + "/list.m3u", base + "/list.pls", base + "/gone.xml"};
        Playlist p = new Playlist.PlaylistBuilder("id", "key").addTracks(files, new String[] {"Chime", "", "", "", ""},
                new String[5], new String[] {"asset", "feed", "feed", "feed", "feed"}).build();

        assertEquals(6, p.size());
        assertEquals("Chime", p.get(0).title);
        // Items 1 to 5 are the numbered files in order, each typed REMOTE.
        for (int k = 1; k <= 5; k++) {
            assertEquals(base + "/" + k + ".mp3", p.uriAt(k));
            assertEquals(AudioItem.TrackType.REMOTE, p.get(k).type);
        }
        assertEquals("One & two", p.get(1).title);
    }

    @Test
    public void cancelStopsTheBuilder() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "key");
        final AtomicInteger laterRequests = new AtomicInteger();
        server.createContext("/first.m3u", ex -> {
            // The builder is cancelled while its first feed is still being fetched, and the
            // response is sent anyway.
            builder.cancel();
            send(ex, base + "/1.mp3\n");
        });
        server.createContext("/second.m3u", ex -> {
            laterRequests.incrementAndGet();
            send(ex, base + "/2.mp3\n");
        });
        builder.addTracks(new String[] {base + "/first.m3u", base + "/second.m3u"}, null, null,
                new String[] {"feed", "feed"});
        assertTrue(builder.isCancelled());
        assertFalse(builder.isRunning());
        // A cancelled builder yields null, and the second list is never requested.
        assertNull(builder.build());
        assertEquals(0, laterRequests.get());
    }
}
