/*
 * Receives the result of a remote metadata download for a stream item. On success the metadata
 * goes to showTrackInfoDialog. On failure the item's URI may be recorded as lastBadUri.
 */
package com.melvirix.shylat.net;

final class Audio169437_TrackInfoLoadListener
    implements RemoteMetadataTask.DownloadCallback
{
    final Audio169437 playListPlayer;
    final AudioItem item;

    Audio169437_TrackInfoLoadListener(Audio169437 playListPlayer, AudioItem item)
    {
        this.playListPlayer = playListPlayer;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(ShoutcastMetadata metadata)
    {
        playListPlayer.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onDownloadFailed(String outputHtml, int errorCode)
    {
        // Only error codes -3 and -1 mark the stream URL as bad. Other failures leave lastBadUri
        // unchanged.
        if(errorCode == -3 || errorCode == -1) {
            // Nothing else happens on failure: this listener shows no dialog and no toast.
            playListPlayer.lastBadUri = item.uri;
        }
    }
}
