/*
 * Receives the result of a remote metadata download for a stream item. On success the metadata is
 * passed to showTrackInfo. On failure the item's URI may be recorded as lastBadUri.
 */
package com.melvirix.shylat.net;

final class Audio201050_TrackInfoLoadListener implements
        RemoteMetadataTask.DownloadCallback {

    final Audio201050 outer;
    final AudioItem item;

    Audio201050_TrackInfoLoadListener(
            Audio201050 outerScope,
            AudioItem item) {
        this.outer = outerScope;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(
            ShoutcastMetadata streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onDownloadFailed(
            String text,
            int code) {
        // Only status codes -3 and -1 keep the stream URL in lastBadUri. All other codes are
        // ignored.
        switch (code) {
        case -3:
        case -1:
            // This listener shows no dialog and no toast on failure, so recording the URI is its
            // only effect.
            outer.lastBadUri = item.uri;
            break;
        }
    }

}
