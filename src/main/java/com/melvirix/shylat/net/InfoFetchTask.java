/*
 * Base of the AsyncTasks that fetch track information, giving screens one type to hold and cancel.
 * It also holds helpers that subclasses share: readTags builds a TrackInfo from an opened
 * MediaMetadataRetriever and maps each missing tag to an empty string, and release frees the
 * retriever without letting a failure escape.
 */
package com.melvirix.shylat.net;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Common type of the track-info fetch tasks, which screens hold to cancel them. */
public abstract class InfoFetchTask<P, R> extends AsyncTask<P, Void, R> {

    /** The tags of the retriever's source; absent ones are "". */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // This is called from finally blocks, so swallowing errors here keeps a release
            // failure from replacing the task's result.
            retriever.release();
        }
        catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
