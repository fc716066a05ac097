/*
 * Receives the result of a remote metadata download for a stream item. On success the metadata
 * goes to showTrackInfo. On failure the item's URI may be recorded as lastBadUri.
 */
package com.melvirix.shylat.net;

final class Audio169440_TrackInfoLoadListener
    implements RemoteMetadataTask.DownloadCallback
{
    final Audio169440 playListPlayer;
    final AudioItem item;

    Audio169440_TrackInfoLoadListener(Audio169440 playListPlayer, AudioItem item)
    {
        this.playListPlayer = playListPlayer;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(ShoutcastMetadata metadata)
    {
        playListPlayer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadFailed(String text, int code)
    {
        // Only error codes -3 and -1 mark the stream URL as bad. Other failures leave lastBadUri
        // unchanged.
        if(code == -3 || code == -1) {
            // No dialog or toast is shown on failure, and lastBadUri is the only change.
            playListPlayer.lastBadUri = item.uri;
        }
    }
}
