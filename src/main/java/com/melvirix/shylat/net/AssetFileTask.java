/*
 * Reads track tags from one asset through MediaMetadataRetriever and passes the result to the
 * callback in onPostExecute. The result is null when reading fails.
 */
package com.melvirix.shylat.net;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/** Reads the tags of an asset track; closes the descriptor. */
public class AssetFileTask extends InfoFetchTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetFileTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read and any extra arguments are ignored. A call with no
        // arguments throws ArrayIndexOutOfBoundsException.
        final AssetFileDescriptor afd = afds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's byte range inside the file
            // behind the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            Log.w("AssetFileTask", "No tags", e);
            return null;
        }
        finally {
            // Release and close run in finally, so both happen whether the tags are read or
            // reading throws.
            release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
