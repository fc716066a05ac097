/*
 * Drives the AudioPlayer activity under Robolectric through an AppHarness. It records the
 * Audio619835 playlist manager's local broadcasts and runs a small HTTP station on a free port.
 * Each test either lets the screen build its list itself or first writes a saved playlist file. It
 * then waits with harness.settle until the recycler shows the expected row count. Row clicks and
 * long clicks are then performed on view holders. Results are read back from AudioService, from
 * the text views of the track-info dialog and from the player's lastBadUri field.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The sixth screen: its list through the manager, playing a row, track info through AudioPlayer's track info classes. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * The remote track's URI. It is written into the saved list, used to key album metadata, and
     * compared against the item the service ends up playing.
     */
    private static final String TONE = "http://127.0.0.1:8765/files/tone-b.wav";

    private AppHarness harness;
    private ActivityController<AudioPlayer> screen;
    private HttpServer badStation;
    /**
     * Counts requests to the station's statistics page, so a test can show that a second
     * track-info lookup for that station does not fetch the page again.
     */
    private final AtomicInteger badPageHits = new AtomicInteger();
    private final List<String> log = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Keeps only the text after the last dot, so "...broadcast.PLAYLIST_SAVED" is logged
            // as "PLAYLIST_SAVED" and assertions compare short names in arrival order.
            log.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.melvirix.shylat.net.Audio619835.PlaylistManager.broadcast." + b);
        }
        // A filter rejects an intent carrying a category it does not list, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(receiver, filter);
        // a station whose statistics page is not the 7.html line
        badStation = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free port, which badStationUrl reads back. Each hit is
        // counted before an HTML reply that holds no statistics line is sent, with its length
        // given in bytes.
        badStation.createContext("/7.html", exchange -> {
            badPageHits.incrementAndGet();
            byte[] body = "<html><body>no statistics</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badStation.start();
    }

    @After
    public void tearDown() {
        // screen stays null when a test never called start. A test that rebuilds the screen leaves
        // only its latest controller here to destroy.
        if (screen != null) screen.destroy();
        harness.destroy();
        badStation.stop(0);
        LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(receiver);
    }

    /**
     * setup() takes the activity through create, start and resume. The recycler is then polled for
     * up to 10000 ms until the adapter holds exactly rows items; any other count fails the
     * assertion instead of returning.
     */
    private AudioPlayer start(int rows) throws Exception {
        screen = Robolectric.buildActivity(AudioPlayer.class).setup();
        assertTrue(harness.settle(() -> recycler().getAdapter().getItemCount() == rows, 10000));
        return screen.get();
    }

    /**
     * Writes a format-1 file under the name the Audio619835 manager reads, stamped with the
     * current time so it counts as fresh. The five items are an asset, the remote tone, a live
     * station, an asset named gone.wav and the local bad station, so the screen must show five
     * rows.
     */
    private AudioPlayer startWithSavedList() throws Exception {
        try (FileOutputStream out = harness.app.openFileOutput("Audio619835_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"format\":1,\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"com.melvirix.shylat.net.AudioPlayer\",\"items\":["
                    + "{\"uri\":\"chime.wav\",\"title\":\"Chime\",\"description\":\"A chime\",\"type\":\"asset\"},"
                    + "{\"uri\":\"" + TONE + "\",\"title\":\"Tone\",\"type\":\"remote\"},"
                    + "{\"uri\":\"http://127.0.0.1:8765/live\",\"title\":\"Live radio\",\"description\":\"On air\",\"type\":\"live\"},"
                    + "{\"uri\":\"gone.wav\",\"title\":\"Gone\",\"description\":\"Lost asset\",\"type\":\"asset\"},"
                    + "{\"uri\":\"" + badStationUrl() + "\",\"title\":\"Other radio\",\"type\":\"live\"}]}}").getBytes("UTF-8"));
        }
        return start(5);
    }

    /**
     * The port is only known once the server has bound, so the URL is built from its actual
     * address.
     */
    private String badStationUrl() {
        return "http://127.0.0.1:" + badStation.getAddress().getPort() + "/live";
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /** Track info from the row menu, as "title|artist|album|year|shoutcast|description" ("-" = hidden). */
    private String trackInfo(int row) throws Exception {
        // The long click opens the row's menu as an AlertDialog, and item 0 of it is clicked. The
        // screen's showingTrackInfo flag is then polled until the info dialog is up.
        recycler().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(harness.settle(() -> screen.get().showingTrackInfo, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder s = new StringBuilder();
        // The title has no leading separator, each later field gets "|" before it, and a view that
        // is not VISIBLE gives "-". For the chime row with artist Bell this yields
        // "Chime|Bell|-|-|-|A chime".
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView t = (TextView) dialog.findViewById(id);
            s.append(id == R.id.title_text ? "" : "|").append(t.getVisibility() == View.VISIBLE ? t.getText() : "-");
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a dialog only when it creates it (Android prepares it on every show)
        screen.get().removeDialog(2);
        return s.toString();
    }

    @Test
    public void listLoadsThenExpandsThroughItsManagerAndLoadsTheSavedListNextTime() throws Exception {
        // the arrays' asset, remote and live tracks and the feed's three files in stubs/media
        start(6);
        // With no saved file the manager first reports that it could not load, then expands and
        // saves, in exactly that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        screen.destroy();
        log.clear();
        // Clears the manager's static last playlist so the next screen cannot reuse it and must
        // read the file the first run saved, giving PLAYLIST_LOADED alone.
        Audio619835_PlaylistManager.setLastPlaylist(null);
        start(6);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), log);
    }

    @Test
    public void tappingARowPlaysThatTrackThroughAudioService() throws Exception {
        startWithSavedList();
        // Row 1 of the saved list is the remote tone track.
        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        AudioService service = harness.service(AudioService.class);
        // Playback starts asynchronously, so isPlaying is polled for up to 10000 ms before the
        // current item is checked.
        assertTrue(harness.settle(service::isPlaying, 10000));
        assertEquals(TONE, service.getCurrentItem().uri);
    }

    @Test
    public void trackInfoShowsStatisticsOrTagsAndRemembersABadStatisticsPage() throws Exception {
        // Asset descriptors become the data source "asset@" plus their offset, so metadata for
        // chime.wav can be keyed by the offset the package gives it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = harness.app.getAssets().openFd("chime.wav")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
        }
        // The remote track gets only an album and the chime only an artist, so each row's expected
        // string differs in one field.
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        AudioPlayer player = startWithSavedList();
        ContextMenuBuilder menu = new ContextMenuBuilder(player); // the remote row offers track info alone
        recycler().findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        // The remote row's single item must carry group id 6.
        assertEquals(1, menu.size());
        assertEquals(6, menu.getItem(0).getGroupId());
        // The live entry's fields hold text joined with the platform line separator, so the
        // expected pieces are built from it.
        String sep = System.getProperty("line.separator");
        String live = trackInfo(2);
        // Checks only the parts of the live entry that do not vary: the title followed by two
        // separators, some field ending in "Online" and a separator, and the description "On air".
        assertTrue(live, live.startsWith("Live radio" + sep + sep) && live.contains("|Online" + sep) && live.endsWith("|On air"));
        assertEquals("Chime|Bell|-|-|-|A chime", trackInfo(0));
        assertEquals("Tone|-|Tones|-|-|-", trackInfo(1));
        // gone.wav has no metadata registered, so only the saved title and description are shown.
        assertEquals("Gone|-|-|-|-|Lost asset", trackInfo(3));
        // The station's page holds no statistics and no tags are registered, so only the title is
        // shown and the player records the station URL as lastBadUri.
        assertEquals("Other radio|-|-|-|-|-", trackInfo(4));
        assertEquals(badStationUrl(), player.lastBadUri);
        assertEquals("Other radio|-|-|-|-|-", trackInfo(4));
        // The repeated lookup returns the same text while the server saw one request, so the
        // remembered bad URI prevents a second fetch.
        assertEquals(1, badPageHits.get());
    }
}
