/*
 * Runs every check once per screen class from AppHarness.screens(), each on a freshly launched
 * screen whose harness is destroyed afterwards. Tests act only through the screen's buttons, rows
 * and menus, then read both the AudioService reached through the harness and the screen's views,
 * so each change must show up in both places. Shuffle and repeat modes are also read back from the
 * shared preferences, which must restore them after a relaunch.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Playback from a screen's controls, rows and menu: AudioService plays, the screen follows its broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * The {0} name puts the screen class into each test's name, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHarness.screens();
    }

    private final Class<? extends Activity> screen;
    private AppHarness harness;
    private Activity activity;
    private RecyclerView list;

    public ScreenPlaybackTest(Class<? extends Activity> screen) {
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

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // The condition already holds and the budget is zero, so this settle does not wait for any
        // state; checks that need a state to arrive use their own condition and time limit.
        harness.settle(() -> true, 0);
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        harness.settle(() -> true, 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 5000 ms for the service to play that playlist position. It then compares titles
     * against the string-array resource named after the screen class at that index; for
     * Audio169437 that is Audio169437_track_titles. A screen without such an array fails in
     * getStringArray, because getIdentifier then gives 0. A visible pause button is how the screen
     * shows that it is playing.
     */
    private void assertPlaying(int index) throws Exception {
        AudioService service = harness.service(AudioService.class);
        assertTrue(harness.settle(() -> service.isPlaying() && service.getPlaylist().currentIndex() == index, 5000));
        String title = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()))[index];
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsAndMenuStopDriveTheServiceAndTheScreenFollows() throws Exception {
        AudioService service = harness.service(AudioService.class);
        click(R.id.play);
        assertPlaying(0);
        // Advances the main looper's clock 2 s while playing; the check below asks only for 1000
        // ms, leaving slack for start-up. The seek bar's max of 5000 is the track length in ms,
        // which TimeFormat shows as 0:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int paused = bar.getProgress();
        click(R.id.play);
        assertPlaying(0);
        // Resuming must continue from at least the paused spot, so a play that restarted the track
        // at 0 fails here.
        assertTrue(service.getPosition() >= paused);
        click(R.id.next);
        assertPlaying(1);
        // A new track starts near zero, so progress under 1000 ms shows the bar was reset on next
        // rather than carried over.
        assertTrue(bar.getProgress() < 1000);
        click(R.id.prev);
        assertPlaying(0);
        // Stop exists only in the options menu; afterwards the bar and current time return to zero
        // and play shows again.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertPlaying(1);
    }

    @Test
    public void shuffledRowsShowTheNewOrderAndATapPlaysTheTitleShown() throws Exception {
        click(R.id.play);
        assertPlaying(0);
        List<String> before = AppHarness.rowTitles(list);
        click(R.id.indicator_shuffle);
        Playlist playlist = harness.service(AudioService.class).getPlaylist();
        // A shuffle can keep the old order by chance (one in six for three tracks), so it is
        // redone up to 20 times until the order differs; if all tries match, assertNotEquals
        // fails.
        for (int k = 0; k < 20 && titles(playlist).equals(before); k++) { // until the order is a new one
            menu(R.id.shuffle_mode_off);
            menu(R.id.shuffle_mode_on);
        }
        List<String> shown = AppHarness.rowTitles(list);
        assertNotEquals(before, shown);
        assertEquals(titles(playlist), shown);
        AudioService service = harness.service(AudioService.class);
        // Exactly the visible row whose title is the current item is activated.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(shown.get(i).equals(service.getCurrentItem().title), list.getChildAt(i).isActivated());
        }
        // Finds the first row that moved. Tapping it checks that a tap plays the title shown at
        // that position, not the track that sat there before the shuffle.
        int row = 0;
        while (shown.get(row).equals(before.get(row))) row++;
        String title = shown.get(row);
        list.getChildAt(row).performClick();
        assertTrue(harness.settle(() -> service.isPlaying() && title.equals(service.getCurrentItem().title), 5000));
    }

    private static List<String> titles(Playlist playlist) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) out.add(playlist.get(i).title);
        return out;
    }

    @Test
    public void shuffleAndRepeatModesAreSetKeptAndShown() throws Exception {
        click(R.id.play);
        assertPlaying(0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's unset and set tints are captured and reused as the expected
        // tints for the repeat indicator.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertShuffle(Playlist.ShuffleMode.SHUFFLE);
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        menu(R.id.shuffle_mode_off);
        assertShuffle(Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(off, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        assertShuffle(Playlist.ShuffleMode.SHUFFLE);
        // Each tap advances ONE_TRACK, ALL_TRACKS, OFF in turn. ONE_TRACK uses the repeat-one icon
        // and the others the plain icon; only OFF is tinted as unset.
        click(R.id.indicator_repeat);
        assertRepeat(Playlist.RepeatMode.ONE_TRACK);
        assertIcon(repeat, R.drawable.ic_repeat_one_black_24dp, on);
        click(R.id.indicator_repeat);
        assertRepeat(Playlist.RepeatMode.ALL_TRACKS);
        assertIcon(repeat, R.drawable.ic_repeat_black_24dp, on);
        click(R.id.indicator_repeat);
        assertRepeat(Playlist.RepeatMode.OFF);
        assertIcon(repeat, R.drawable.ic_repeat_black_24dp, off);
        menu(R.id.repeat_mode_single);
        assertRepeat(Playlist.RepeatMode.ONE_TRACK);
        menu(R.id.repeat_mode_off);
        assertRepeat(Playlist.RepeatMode.OFF);
        menu(R.id.repeat_mode_all);
        assertRepeat(Playlist.RepeatMode.ALL_TRACKS);

        // A new harness and screen within the same test. Shuffle on and repeat all must return
        // from the preferences: first on the indicators before anything plays, then in the service
        // once it plays. The @After close() destroys this second harness.
        harness.destroy();
        launch();
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertIcon(activity.findViewById(R.id.indicator_repeat), R.drawable.ic_repeat_black_24dp, on);
        click(R.id.play);
        AudioService service = harness.service(AudioService.class);
        assertTrue(harness.settle(service::isPlaying, 5000));
        assertShuffle(Playlist.ShuffleMode.SHUFFLE);
        assertRepeat(Playlist.RepeatMode.ALL_TRACKS);
    }

    private void assertShuffle(Playlist.ShuffleMode mode) {
        assertEquals(mode, harness.service(AudioService.class).getShuffleMode());
        assertEquals(mode.name(), pref("PLAYLIST_MODE"));
    }

    private void assertRepeat(Playlist.RepeatMode mode) {
        assertEquals(mode, harness.service(AudioService.class).getRepeatMode());
        assertEquals(mode.name(), pref("REPEAT_MODE"));
    }

    /**
     * Both mode keys live in the preferences file named after AudioActivity, opened with mode 0
     * (private), whichever screen class is under test.
     */
    private String pref(String key) {
        return activity.getSharedPreferences("com.melvirix.shylat.net.AudioActivity", 0).getString(key, null);
    }

    /**
     * Robolectric records the resource id a drawable was loaded from, so the icon is compared by
     * resource rather than by object.
     */
    private static void assertIcon(ImageView view, int drawable, ColorFilter tint) {
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertEquals(tint, view.getColorFilter());
    }
}
