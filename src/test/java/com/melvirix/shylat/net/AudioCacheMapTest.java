/*
 * Writes an AudioCacheMap holding one key per interesting state to bytes, reads it back and checks
 * the result. States of work that was running come back reset, while the path, pin and progress of
 * an entry survive.
 */
package com.melvirix.shylat.net;

import static com.melvirix.shylat.net.CacheItem.CacheState.CANCELLED;
import static com.melvirix.shylat.net.CacheItem.CacheState.DOWNLOADED;
import static com.melvirix.shylat.net.CacheItem.CacheState.DOWNLOADING;
import static com.melvirix.shylat.net.CacheItem.CacheState.NONE;
import static com.melvirix.shylat.net.CacheItem.CacheState.PLAYING;
import static com.melvirix.shylat.net.CacheItem.CacheState.QUEUED;
import static com.melvirix.shylat.net.CacheItem.CacheState.STREAMING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void indexReadBackResetsRunningStates() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setState("d", DOWNLOADING);
        map.setPath("p", "/music/p.mp3");
        map.setPinned("p", true);
        // p also gets a path, a pin and progress, so the read-back can check all three beside its
        // state.
        map.setProgressState("p", 1500, PLAYING);
        map.setState("s", STREAMING);
        map.setState("c", CANCELLED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeTo and readFrom are used as a pair over Data streams held in memory.
        map.writeTo(new DataOutputStream(bytes));

        AudioCacheMap read = AudioCacheMap.readFrom(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Read back, DOWNLOADING becomes QUEUED, PLAYING on a file with a path becomes DOWNLOADED,
        // STREAMING becomes NONE, and CANCELLED is kept.
        assertEquals(QUEUED, read.getState("d"));
        assertEquals(DOWNLOADED, read.getState("p"));
        assertEquals(NONE, read.getState("s"));
        assertEquals(CANCELLED, read.getState("c"));
        CacheItem p = read.getItem("p");
        assertEquals("/music/p.mp3", p.fileName);
        assertTrue(p.pinned);
        assertEquals(1500, p.progress);
    }
}
