/*
 * Plain mutable holder of four text tags, each starting as the empty string.
 */
package com.melvirix.shylat.net;

/** Tags read from an audio file; absent tags are "". */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    public TrackInfo() {
    }
}
