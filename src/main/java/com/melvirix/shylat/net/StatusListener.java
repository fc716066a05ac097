package com.melvirix.shylat.net;

/**
 * Callback receiving a file key together with its new cache state.
 */
public interface StatusListener {
    void onStatusChanged(String fileKey, CacheItem.CacheState state);
}
