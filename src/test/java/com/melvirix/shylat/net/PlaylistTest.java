/*
 * Tests Playlist and AudioItem under Robolectric: building from resource arrays, moving the cursor
 * under each repeat mode, shuffling, the three ways of comparing lists, and a parcel round trip of
 * one item. Most tests use the list helper, whose lists differ only in id and URI order, so each
 * comparison check isolates one of those two properties.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.melvirix.shylat.net.AudioItem.TrackType;
import com.melvirix.shylat.net.Playlist.AdvanceReason;
import com.melvirix.shylat.net.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes the URIs as both URIs and titles, with null descriptions and types, and always uses
     * the same "key" argument, so two lists built here can differ only by id and order.
     */
    static Playlist list(String id, String... uris) {
        return new Playlist.PlaylistBuilder(id, "key").addTracks(uris, uris, null, null).build();
    }

    @Test
    public void builderMakesOneItemPerIndexAndSkipsFeeds() {
        Context c = RuntimeEnvironment.getApplication();
        // The test expects three items from this resource set: an asset at index 0 whose URI is
        // chime.wav, a REMOTE item titled Tone A, and a live item, and it expects isExpandable to
        // report false.
        Playlist p = new Playlist.Builder(c).withResources(c, R.array.Audio169440_track_files,
                R.array.Audio169440_track_titles, R.array.Audio169440_track_descriptions,
                R.array.Audio169440_track_types).build();
        assertEquals(3, p.size());
        assertEquals("chime.wav", p.uriAt(0));
        assertTrue(p.get(0).isAsset());
        assertEquals("Tone A", p.get(1).title);
        assertEquals(TrackType.REMOTE, p.get(1).type);
        assertTrue(p.get(2).type.isLive());
        assertFalse(Playlist.isExpandable(c, R.array.Audio169440_track_types, R.array.Audio169440_track_files));

        // The test also expects three items from this second set, with "Live radio" last, even
        // though isExpandable reports this set as expandable.
        Playlist q = new Playlist.Builder(c).withResources(c, R.array.Audio169437_track_files,
                R.array.Audio169437_track_titles, R.array.Audio169437_track_descriptions,
                R.array.Audio169437_track_types).build();
        assertEquals(3, q.size());
        assertEquals("Live radio", q.get(2).title);
        assertTrue(Playlist.isExpandable(c, R.array.Audio169437_track_types, R.array.Audio169437_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("id", "a", "b", "c");
        // Calling previous from the start index wraps to the last of three items, index 2. A
        // MANUAL advance from there wraps back to 0 and returns true.
        p.previous();
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());

        // With the list's starting repeat mode, a COMPLETED advance from the last index returns
        // false and leaves the cursor at 2.
        p.setCurrentIndex(2);
        assertFalse(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        // ONE_TRACK reports true but keeps the cursor on the same index. ALL_TRACKS then wraps 2
        // to 0. OFF moves 0 to 1, because only the last index stops playback.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        p.repeatMode = RepeatMode.OFF;
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(1, p.currentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        // Twenty items make it very unlikely that a shuffle leaves the order unchanged, so the
        // final matches check can rely on the order having changed.
        String[] uris = new String[20];
        for (int k = 0; k < uris.length; k++) uris[k] = "u" + k;
        Playlist p = list("id", uris);
        p.setCurrentIndex(7);
        AudioItem current = p.currentItem();
        p.shuffle();
        // assertSame requires the same object, not an equal copy, to still be current after the
        // shuffle.
        assertSame(current, p.currentItem());
        assertEquals(20, p.size());
        // matches depends on order, so a shuffled list stops matching a freshly built list with
        // the same id and URIs.
        assertFalse(p.matches(list("id", uris)));
    }

    @Test
    public void samePlaylistEqualAndMatchingDiffer() {
        // The fixtures show how the checks differ. isSamePlaylist compares only the id and ignores
        // order. matches ignores the id and requires the same order. isEqualTo requires both to
        // agree.
        Playlist a = list("id1", "x", "y");
        Playlist otherId = list("id2", "x", "y");
        Playlist otherOrder = list("id1", "y", "x");
        assertTrue(a.isSamePlaylist(otherOrder));
        assertFalse(a.isSamePlaylist(otherId));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(a.matches(otherId));
        assertFalse(a.matches(otherOrder));
        assertTrue(a.isEqualTo(list("id1", "x", "y")));
        assertFalse(a.isEqualTo(otherId));
        assertFalse(a.isEqualTo(otherOrder));
    }

    @Test
    public void audioItemSurvivesAParcelAndTypesParse() {
        AudioItem item = new AudioItem("http://h/a.mp3", "A", "d", TrackType.REMOTE);
        item.artist = "Ar";
        item.year = "1999";
        // The parcel is rewound to position 0 before reading, because writing leaves the position
        // at the end. It is recycled once the item has been read back.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(back.matches(item));
        assertEquals("d", back.description);
        assertEquals("Ar", back.artist);
        // album was never set on the original, so it comes back null while the fields that were
        // set survive.
        assertNull(back.album);
        assertEquals("1999", back.year);
        assertEquals(TrackType.REMOTE, back.type);
        // Two empty items do not match each other, so an empty item never counts as the same
        // track.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));

        // fromString ignores case. A string that looks like an http or https URL gives REMOTE, and
        // any other unknown text falls back to ASSET.
        assertEquals(TrackType.ASSET, TrackType.fromString("asset"));
        assertEquals(TrackType.REMOTE, TrackType.fromString("Remote"));
        assertEquals(TrackType.LIVE, TrackType.fromString("LIVE"));
        assertEquals(TrackType.FEED, TrackType.fromString("feed"));
        assertEquals(TrackType.REMOTE, TrackType.fromString("https://h/x"));
        assertEquals(TrackType.ASSET, TrackType.fromString("other"));
    }
}
