package com.melvirix.shylat.net;

/** Receives the tags a track-info task read, on the main thread. */
public interface TrackInfoCallback {
    /** @param info the tags (absent ones are ""), or null when they could not be read */
    void onTrackInfo(TrackInfo info);
}
