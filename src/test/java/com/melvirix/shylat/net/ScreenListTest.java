/*
 * Runs once for each screen and records the screen's PlaylistManager local broadcasts in events,
 * in arrival order. Each entry is tagged with whether the toolbar's refresh spinner was showing
 * when it arrived. Rows are compared with titles built from the screen's resource arrays, where a
 * feed entry is replaced by the sorted file names of stubs/media. Reflection clears the manager's
 * static playlist, so a relaunch in the same JVM behaves like a fresh process.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The list of each screen from its launch: array and feed tracks, saved and loaded again; Refresh expands anew. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenListTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHarness.screens();
    }

    /**
     * MEDIA's listing supplies the expected feed rows. ADDED is copied in only by the refresh test
     * and removed again in its finally block.
     */
    private static final Path MEDIA = Paths.get("stubs/media");
    private static final Path ADDED = MEDIA.resolve("tone-b2.wav");

    private final Class<? extends Activity> screen;
    private final String name;
    private AppHarness harness;
    private Activity activity;
    /** The manager's broadcasts (last word of the action), "+spin" when the refresh spinner showed as it came. */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            // Broadcasts can arrive before launch assigns activity. refreshItem is null on screens
            // without a refresh item, so the spinner check needs both guards.
            MenuItem refresh = activity == null ? null : refreshItem();
            // For example, the action ending ".broadcast.PLAYLIST_EXPANDED" arriving while the
            // refresh item shows a ProgressBar is recorded as "PLAYLIST_EXPANDED+spin".
            events.add(a.substring(a.lastIndexOf('.') + 1) + (refresh != null && refresh.getActionView() instanceof ProgressBar ? "+spin" : ""));
        }
    };

    public ScreenListTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // The simple name builds the broadcast actions and the resource array names. The manager's
        // class name uses the full class name instead.
        this.name = screen.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the harness launches anything, so the first screen cannot find a playlist
        // left by an earlier test in the same JVM.
        clearManagerPlaylist();
        harness = new AppHarness();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // With a screen whose simple name is X, this registers actions such as
            // "com.melvirix.shylat.net.X.PlaylistManager.broadcast.ERROR".
            filter.addAction("com.melvirix.shylat.net." + name + ".PlaylistManager.broadcast." + a);
        }
        // A filter matches only intents whose categories all appear in it, so adding DEFAULT lets
        // broadcasts that carry that category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // before the screen's own receiver: it sees the screen as it was when the broadcast came
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The receiver is unregistered before the harness is destroyed.
        LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(recorder);
        harness.destroy();
    }

    @Test
    public void listShowsTracksAndLoadsTheSavedList() throws Exception {
        activity = harness.launch(screen);
        List<String> expected = expectedTitles();
        // Non-expandable screens have their final rows straight after launch, so no broadcast is
        // awaited.
        if (!expandable()) {
            assertEquals(expected, rowTitles()); // built from the arrays in onCreate
            return;
        }
        // The first launch finds no list (NOT_LOADED first), expands while the spinner shows, and
        // then saves.
        await(() -> rowTitles().equals(expected) && events.contains("PLAYLIST_SAVED"));
        assertEquals("PLAYLIST_NOT_LOADED", events.get(0));
        assertTrue(events.toString(), events.contains("PLAYLIST_EXPANDED+spin"));

        // opened again as in a new process: the saved list is LOADed, not expanded
        harness.destroy();
        harness = new AppHarness();
        harness.settle(() -> true, 0); // the SAVE the closed screen sent on its way out
        // The new harness runs in the same JVM, so the static playlist must be cleared again to
        // force a load from the saved list.
        clearManagerPlaylist();
        events.clear();
        activity = harness.launch(screen);
        // The relaunch must start with LOADED and never expand, which shows the rows came from the
        // saved list.
        await(() -> events.contains("PLAYLIST_LOADED") && rowTitles().equals(expected));
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertTrue(events.toString(), !events.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshExpandsAgainWithSpinner() throws Exception {
        activity = harness.launch(screen);
        List<String> expected = expectedTitles();
        await(() -> rowTitles().equals(expected) && (!expandable() || events.contains("PLAYLIST_SAVED")));
        // The stop item is on every screen. The refresh item is present only on expandable
        // screens.
        assertNotNull(toolbar().getMenu().findItem(R.id.stop));
        MenuItem refresh = refreshItem();
        if (!expandable()) {
            assertNull(refresh);
            return;
        }
        assertNotNull(refresh);
        // No action view means the spinner is not showing before Refresh is pressed.
        assertNull(refresh.getActionView());
        // Kept so the end of the test can show that the adapter holds new item objects after
        // expanding again.
        Object firstRow = adapter().getItem(0);
        events.clear();
        // a file added to the served folder shows as its own row after Refresh
        Files.copy(MEDIA.resolve("tone-b.wav"), ADDED);
        try {
            // Pressing Refresh must show the ProgressBar at once. The wait then needs an EXPANDED
            // that arrived while it showed, and the spinner removed afterwards.
            assertTrue(toolbar().getMenu().performIdentifierAction(R.id.refresh, 0));
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            await(() -> events.contains("PLAYLIST_EXPANDED+spin") && refresh.getActionView() == null);
            // The titles are recomputed after the copy, so the folder listing now includes
            // tone-b2.wav in sorted position.
            List<String> refreshed = expectedTitles();
            assertTrue(refreshed.contains("tone-b2.wav"));
            assertEquals(refreshed, rowTitles());
        } finally {
            // Deleting in finally restores the folder even when an assertion fails, so later tests
            // and screens see the original listing.
            Files.delete(ADDED);
        }
        assertNotSame(firstRow, adapter().getItem(0));
    }

    private void await(BooleanSupplier done) throws Exception {
        boolean ok = harness.settle(done, 10000);
        // On timeout, the failure message shows the recorded events and the current rows.
        assertTrue(events + " " + rowTitles(), ok);
    }

    private int array(String kind) {
        // Looks the array up by name; for example, screen X with kind "types" gives X_track_types.
        // getIdentifier returns 0 when no such array exists.
        return harness.app.getResources().getIdentifier(name + "_track_" + kind, "array", harness.app.getPackageName());
    }

    private boolean expandable() {
        return Playlist.isExpandable(harness.app, array("types"), array("files"));
    }

    /** The array tracks, the feed entry giving way to the files of the stand-in server's folder. */
    private List<String> expectedTitles() {
        // Walks titles and types in step, keeping each title unless its type is exactly "feed".
        // For example, types [asset, feed] with two files in the folder give the first title
        // followed by both file names.
        String[] titles = harness.app.getResources().getStringArray(array("titles"));
        String[] types = harness.app.getResources().getStringArray(array("types"));
        List<String> out = new ArrayList<>();
        for (int k = 0; k < titles.length; k++) {
            // The TreeSet sorts the folder's file names in natural String order before they are
            // added in place of the feed entry.
            if (types[k].equals("feed")) out.addAll(new TreeSet<>(Arrays.asList(MEDIA.toFile().list())));
            else out.add(titles[k]);
        }
        return out;
    }

    private List<String> rowTitles() {
        return AppHarness.rowTitles(activity.findViewById(R.id.recycler));
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    private MenuItem refreshItem() {
        return toolbar().getMenu().findItem(R.id.refresh);
    }

    /** A new process starts with the manager's static playlist unset. */
    private void clearManagerPlaylist() throws Exception {
        // The manager class is found by appending "_PlaylistManager" to the screen's full class
        // name. Every static field of type Playlist is set to null, with setAccessible allowing
        // private fields.
        for (Field f : Class.forName(screen.getName() + "_PlaylistManager").getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Playlist.class) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }
}
