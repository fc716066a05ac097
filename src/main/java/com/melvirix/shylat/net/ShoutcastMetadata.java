/*
 * Snapshot of a Shoutcast server's statistics: a title fixed at construction plus public counters,
 * all starting at 0, that the caller fills in.
 */
package com.melvirix.shylat.net;

/** Statistics of a Shoutcast v1 server (its 7.html page). */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

    private final String title;

    public int online;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners;
    public int bitrate;

    public ShoutcastMetadata(String title) {
        this.title = (title != null) ? title : "";
    }

    /** Shared "no data" value, compared by reference. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The current song title, never null. */
    public String getTitle() {
        return title;
    }
}
