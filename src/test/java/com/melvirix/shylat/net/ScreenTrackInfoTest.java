/*
 * Runs once per screen class and opens track info from a row's context menu. The progress dialog
 * (managed id 3) shows first; the test then waits for the info dialog (managed id 2) and reads its
 * fields. Tags come from Robolectric's ShadowMediaMetadataRetriever, keyed by a remote item's URI
 * or, for assets, by the key the descriptor transform yields. Stream details come from a server's
 * 7.html page. One test points the live row at a local server to count how often that page is
 * fetched.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Job 5: track info from a row's context menu, on every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHarness.screens();
    }

    private final Class<? extends Activity> screen;
    private AppHarness harness;
    private Activity activity;
    private RecyclerView list;

    public ScreenTrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        harness = new AppHarness();
        activity = harness.launch(screen, 3);
        list = activity.findViewById(R.id.recycler);
    }

    @After
    public void close() {
        harness.destroy();
    }

    /**
     * Searches all adapter items, not only visible rows; the first exact title match wins and no
     * match fails the test.
     */
    private int index(String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (title.equals(item(i).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    private AudioItem item(int i) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i);
    }

    /** Picks "Track info" from the row's context menu; the progress dialog shows, then the info dialog. */
    private Dialog trackInfo(String title) throws Exception {
        askTrackInfo(title);
        return infoDialog();
    }

    private void askTrackInfo(String title) {
        // Measuring and laying out the list at 480 by 1600 makes the RecyclerView bind rows, so
        // the view holder for the position exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        View row = list.findViewHolderForAdapterPosition(index(title)).itemView;
        activity.onContextItemSelected(AppHarness.rowMenuItem(activity, row,
                item -> item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))));
        // The progress dialog must already be showing before any result comes back.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private Dialog infoDialog() throws Exception {
        // Robolectric's removeDialog only forgets the dialog: dialog 3 is gone once it is no longer known
        assertTrue(harness.settle(() -> shadowOf(activity).getDialogById(3) == null
                && shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing(), 10000));
        return shadowOf(activity).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertEquals(null, ...) below means the screen hid that
        // field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** OK, then forget dialog 2 too: Robolectric prepares a managed dialog only when it creates it, Android each time. */
    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
    }

    @Test
    public void showsStreamStatisticsAndTheTagsOfFilesAndAssets() throws Exception {
        // live: the stand-in's 7.html line (current,status,peak,max,unique,bitrate,title)
        String nl = System.getProperty("line.separator");
        Dialog dialog = trackInfo("Live radio");
        String[] stats;
        // Expected values come from the server's current page rather than fixed numbers, since
        // listener counts and title change with server state. Tags are stripped and the split
        // stops at 7 parts, so a title containing commas stays whole in stats[6].
        try (InputStream in = new URL("http://127.0.0.1:8765/7.html").openStream()) {
            stats = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").split(",", 7);
        }
        // The title field joins the row title, an empty line and the stream's current title.
        assertEquals("Live radio" + nl + nl + stats[6], text(dialog, R.id.title_text));
        String shoutcast = text(dialog, R.id.shoutcast_text);
        assertEquals(shoutcast, 5, shoutcast.split(nl).length); // status, listeners, peak, max, bitrate
        assertTrue(shoutcast, shoutcast.startsWith(activity.getString(R.string.metadata_status_online) + nl));
        // stats[3] is the max-listeners field and stats[5] the bitrate, each formatted through the
        // screen's string resource.
        assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_max_listeners, Integer.parseInt(stats[3]))));
        assertTrue(shoutcast, shoutcast.endsWith(activity.getString(R.string.metadata_bitrate, Integer.parseInt(stats[5]))));
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
        ok(dialog);

        // remote file: tags of its URL, no title tag -> the item's title
        String remote = item(index("Tone A")).uri;
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        dialog = trackInfo("Tone A");
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Artist A", text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        ok(dialog);

        // asset: tags read from its descriptor, title tag shown
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Any descriptor opened, such as the asset's, maps to the key asset, so these tags reach
        // the Chime row.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        // The title tag replaces the row title Chime, while the description comes from the row
        // itself.
        dialog = trackInfo("Chime");
        assertEquals("Bell", text(dialog, R.id.title_text));
        assertEquals("Sounds", text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals("A short chime from the app", text(dialog, R.id.description_text));
        ok(dialog);
    }

    @Test
    public void assetTrackInfoComesBackAfterARotationWhileTheListLoads() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        // Leaves the progress dialog up and the tag read pending.
        askTrackInfo("Chime");
        // rotated before the tags arrive: the new screen has no list yet when it asks again
        activity = harness.rotate(activity);
        // Android shows the saved progress dialog again; Robolectric keeps no managed dialogs to restore
        activity.showDialog(3);
        // The answer must reach the new screen even though the old one asked for it.
        assertEquals("Bell", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void remembersAStreamWithABadStatsPageAndDoesNotFetchItAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 binds a free port. The handler counts every /7.html request and returns a page
        // with no comma fields.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            requests.incrementAndGet();
            byte[] body = "<html><body>no stats here</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // The live row's URI is changed in place, so its stats requests go to this server, as
            // the count below shows.
            item(index("Live radio")).uri = url;
            // Both rounds must hide the stream fields, but only the first may fetch the page; the
            // count stays 1 after round two.
            for (int round = 0; round < 2; round++) {
                Dialog dialog = trackInfo("Live radio");
                assertEquals("Live radio", text(dialog, R.id.title_text));
                assertEquals(null, text(dialog, R.id.shoutcast_text));
                ok(dialog);
                Bundle state = new Bundle();
                InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
                // The saved state must name the URL whose stats page failed, under LastBad7Html.
                assertEquals(url, state.getString("LastBad7Html"));
                assertEquals(1, requests.get());
            }
        } finally {
            // stop(0) closes the server at once, even after a failed assertion.
            server.stop(0);
        }
    }
}
