package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The sixth screen: its list through the manager, playing a row, track info through AudioPlayer$16..$19. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String TONE = "http://127.0.0.1:8765/files/tone-b.wav";
    private static final String LIVE = "http://127.0.0.1:8765/live";

    private Application app;
    private HttpServer server;
    private ProxySelector oldProxy;
    private volatile String page = "3,1,7,100,2,128,Song A";
    private final AtomicInteger pageHits = new AtomicInteger();
    private ServiceController<AudioService> audio;
    private ActivityController<AudioPlayer> screen;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            if (stats) pageHits.incrementAndGet();
            byte[] body = (stats ? "<html><body>" + page + "</body></html>" : "<rss><channel>"
                    + "<item><enclosure url=\"http://127.0.0.1:8765/files/one.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><enclosure url=\"http://127.0.0.1:8765/files/two.mp3\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The lists name the stand-in server at 127.0.0.1:8765: route it to this test's server.
        oldProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8765 ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.melvirix.shylat.net.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (screen != null) screen.destroy();
        audio.destroy();
        ProxySelector.setDefault(oldProxy);
        server.stop(0);
    }

    /** Runs the started services (managers through their IntentService, AudioService bound above). */
    private List<String> relay() {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) audio.get().onStartCommand(i, 0, 1);
            else Robolectric.buildIntentService(Audio619835_PlaylistManager.class, i).create().handleIntent().destroy();
        }
        return actions;
    }

    private AudioPlayer startWithSavedList() throws IOException {
        try (FileOutputStream out = app.openFileOutput("Audio619835_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"format\":1,\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"com.melvirix.shylat.net.AudioPlayer\",\"items\":["
                    + "{\"uri\":\"chime.wav\",\"title\":\"Chime\",\"description\":\"A chime\",\"type\":\"asset\"},"
                    + "{\"uri\":\"" + TONE + "\",\"title\":\"Tone\",\"type\":\"remote\"},"
                    + "{\"uri\":\"" + LIVE + "\",\"title\":\"Live radio\",\"description\":\"On air\",\"type\":\"live\"},"
                    + "{\"uri\":\"gone.wav\",\"title\":\"Gone\",\"description\":\"Lost asset\",\"type\":\"asset\"}]}}").getBytes("UTF-8"));
        }
        screen = Robolectric.buildActivity(AudioPlayer.class).setup();
        assertEquals(Arrays.asList("LOAD"), relay());
        return screen.get();
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Track info from the row menu, as "title|artist|album|year|shoutcast|description" ("-" = hidden). */
    private String trackInfo(int index) throws InterruptedException {
        row(index).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        for (long end = System.currentTimeMillis() + 5000; !screen.get().showingTrackInfo && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView t = (TextView) dialog.findViewById(id);
            s.append(id == R.id.title_text ? "" : "|").append(t.getVisibility() == View.VISIBLE ? t.getText() : "-");
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return s.toString();
    }

    @Test
    public void listLoadsThenExpandsThroughItsManagerAndLoadsTheSavedListNextTime() {
        screen = Robolectric.buildActivity(AudioPlayer.class).setup();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), relay());
        // asset, remote, live and the feed's two tracks
        assertEquals(5, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        screen.destroy();
        Audio619835_PlaylistManager.setLastPlaylist(null);
        screen = Robolectric.buildActivity(AudioPlayer.class).setup();
        assertEquals(Arrays.asList("LOAD"), relay());
        assertEquals(5, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysThatTrackThroughAudioService() throws IOException {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE), new ShadowMediaPlayer.MediaInfo(5000, 0));
        startWithSavedList();
        row(1).performClick();
        assertEquals(Arrays.asList("PLAY"), relay());
        assertTrue(audio.get().isPlaying());
        assertEquals(TONE, audio.get().getCurrentItem().uri);
    }

    @Test
    public void trackInfoShowsStatisticsOrTagsAndRemembersABadStatisticsPage() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("chime.wav")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
        }
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        AudioPlayer player = startWithSavedList();
        String sep = System.getProperty("line.separator");
        String live = trackInfo(2);
        assertTrue(live, live.startsWith("Live radio" + sep + sep + "Song A|-|-|-|Online" + sep));
        assertTrue(live, live.endsWith(app.getString(R.string.metadata_bitrate, 128) + "|On air"));
        assertEquals("Chime|Bell|-|-|-|A chime", trackInfo(0));
        assertEquals("Tone|-|Tones|-|-|-", trackInfo(1));
        assertEquals("Gone|-|-|-|-|Lost asset", trackInfo(3));
        page = "<p>not the statistics</p>";
        assertEquals("Live radio|-|-|-|-|On air", trackInfo(2));
        assertEquals(LIVE, player.lastErrorText);
        assertEquals("Live radio|-|-|-|-|On air", trackInfo(2));
        assertEquals(2, pageHits.get());
    }
}
