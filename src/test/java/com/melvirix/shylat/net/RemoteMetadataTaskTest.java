/*
 * Runs RemoteMetadataTask against a local HTTP server whose status and body are set before each
 * fetch, and records every callback in order. The server answers only /7.html, while the task is
 * given a stream URL ending in /live, so the passing test shows the task fetches that page from
 * the stream's host. Successful results are recorded as the metadata object and failures as the
 * Integer failure code.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteMetadataTaskTest {

    private HttpServer server;
    /**
     * status and page are volatile because the test thread writes them and the server's handler
     * thread reads them.
     */
    private volatile int status;
    private volatile String page;
    /**
     * Holds callback results in arrival order: a ShoutcastMetadata on success and an Integer code
     * on failure.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port. fetch reads the chosen port back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange ends the response, so the client sees the complete body.
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(int code, String body, int expectedCalls) throws InterruptedException {
        status = code;
        page = body;
        calls.clear();
        new RemoteMetadataTask(new RemoteMetadataTask.DownloadCallback() {
            @Override
            public void onMetadataDownloaded(ShoutcastMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onDownloadFailed(String text, int failure) {
                calls.add(failure);
            }
        }).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        // Polls for up to 5 seconds, idling the main looper on each pass so callbacks posted there
        // can run. The assertion then requires exactly the expected number of calls.
        long end = System.currentTimeMillis() + 5000;
        while (calls.size() < expectedCalls && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(expectedCalls, calls.size());
    }

    @Test
    public void parsesTheStatisticsLineOfTheStreamServer() throws Exception {
        // The comma-separated statistics line maps its first six fields, in order, to current,
        // online, peak, max, unique and bitrate. Everything after the sixth comma, including the
        // later comma, becomes the title "Artist - Song, live".
        fetch(200, "<html><body>3,1,5,100,2,128,Artist - Song, live</body></html>", 1);
        ShoutcastMetadata m = (ShoutcastMetadata) calls.get(0);
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(5, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, live", m.getTitle());
    }

    @Test
    public void reportsABadPageAndAnHttpErrorThenEmptyMetadata() throws Exception {
        // A page without a statistics line gives failure code -1, followed by the shared empty
        // metadata instance. A 404 gives -3 followed by the same instance, which assertSame checks
        // by identity.
        fetch(200, "<html><body>no stats here</body></html>", 2);
        assertEquals(-1, calls.get(0));
        assertSame(ShoutcastMetadata.empty(), calls.get(1));

        fetch(404, "missing", 2);
        assertEquals(-3, calls.get(0));
        assertSame(ShoutcastMetadata.empty(), calls.get(1));
    }
}
