/*
 * Binds a PlaylistAdapter to a RecyclerView inside a bare activity, then checks what each row
 * shows and which menu groups it offers. The adapter's click callback and menu callback both
 * append the row index to events, so a test can tell which rows reported. A dynamic proxy
 * implements ContextMenu and records the group id of each four-argument add call.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<Integer> events = new ArrayList<>();
    private RecyclerView recycler;

    /**
     * The recycler becomes the content view, and the main looper is idled so layout runs and
     * holders exist. findViewHolderForAdapterPosition returns null for a row that was not laid
     * out. The recycler is kept so the test can fetch other rows.
     */
    private PlaylistAdapter.Holder row(Playlist playlist, int index) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, i -> events.add(i), (menu, i) -> events.add(i),
                playlist, R.layout.audio_list_row_audio169437));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        return (PlaylistAdapter.Holder) recycler.findViewHolderForAdapterPosition(index);
    }

    private static Playlist playlist() {
        // The asset has an empty title and description, and the remote track has both.
        return new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[] { "music/chime.wav", "http://127.0.0.1:8765/files/tone-a.mp3" },
                new String[] { "", "Tone A" },
                new String[] { "", "A tone" },
                new String[] { "asset", "remote" }).build();
    }

    private List<Integer> menuGroups(PlaylistAdapter.Holder holder) {
        List<Integer> groups = new ArrayList<>();
        // add(groupId, itemId, order, title) passes the group as its first argument. Every other
        // call, and the result of add, is ignored by returning null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                    }
                    return null;
                });
        holder.onCreateContextMenu(menu, holder.itemView, null);
        return groups;
    }

    @Test
    public void rowsShowTitleOrFileNameAndMarkTheCurrentTrackWhilePlaying() {
        Playlist playlist = playlist();
        // Index 1 is current while playing, so only row 1 should be activated.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        PlaylistAdapter.Holder asset = row(playlist, 0);
        PlaylistAdapter.Holder remote = (PlaylistAdapter.Holder) recycler.findViewHolderForAdapterPosition(1);

        // An empty title falls back to the file name, so "music/chime.wav" is shown as
        // "chime.wav". An empty description hides its view.
        assertEquals("chime.wav", ((TextView) asset.itemView.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.GONE, asset.itemView.findViewById(R.id.row_description).getVisibility());
        assertFalse(asset.itemView.isActivated());
        assertEquals("Tone A", ((TextView) remote.itemView.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, remote.itemView.findViewById(R.id.row_description).getVisibility());
        assertTrue(remote.itemView.isActivated());
        remote.itemView.performClick();
        assertEquals(Arrays.asList(1), events);

        // Once playback is stopped, rebinding leaves even the current row not activated.
        playlist.playbackState = AudioService.PlaybackState.Stopped;
        recycler.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void contextMenuAddsDownloadItemsOnlyForStreamableTracks() {
        Playlist playlist = playlist();
        PlaylistAdapter.Holder asset = row(playlist, 0);
        PlaylistAdapter.Holder remote = (PlaylistAdapter.Holder) recycler.findViewHolderForAdapterPosition(1);

        assertEquals(Arrays.asList(14, 16, 17, 18), menuGroups(asset));
        // The remote row gets four extra groups ahead of the four it shares with the asset row.
        assertEquals(Arrays.asList(11, 12, 13, 19, 14, 16, 17, 18), menuGroups(remote));
        // Building each menu also reports its row index through the menu callback, first 0 then 1.
        assertEquals(Arrays.asList(0, 1), events);
    }
}
