/*
 * Holds the cache record of one audio file; empty() gives a fresh record with state NONE, an empty
 * path, no pin and zero progress.
 */
package com.melvirix.shylat.net;

public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // A finished file is kept
    public boolean pinned;
    // Absolute path of the cached file
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // Resume position in ms
    public int progress;

    // Returned for unknown keys, never null
    public static CacheItem empty() {
        return new CacheItem();
    }
}
