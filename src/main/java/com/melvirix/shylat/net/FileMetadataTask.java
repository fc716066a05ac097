/*
 * Reads the title, artist, album and year tags of one track URL on a worker thread and passes them
 * to the callback on the main thread. A runtime failure while opening or reading the track gives
 * the callback null.
 */
package com.melvirix.shylat.net;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class FileMetadataTask extends InfoFetchTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            Log.w("FileMetadataTask", "No tags for " + urls[0], e);
            return null;
        }
        finally {
            // Runs on success and on failure alike, after the return value has been computed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
