/*
 * Opens dialog 2 with only the item's own text when no tags are available. It makes the same field
 * updates as the callback does for a null trackInfo, and clears pendingTask and pendingItem first.
 */
package com.melvirix.shylat.net;

final class Audio169440_TrackInfoFallbackRunnable
    implements Runnable
{
    final Audio169440 playListPlayer;
    final AudioItem item;

    Audio169440_TrackInfoFallbackRunnable(final Audio169440 playListPlayer, AudioItem item)
    {
        this.playListPlayer = playListPlayer;
        this.item = item;
    }

    /**
     * Fallback showing dialog 2 with only the item's title and description.
     */
    @Override
    public final void run()
    {
        playListPlayer.removeDialog(3);
        playListPlayer.pendingTask = null; playListPlayer.pendingItem = null;
        playListPlayer.trackInfoTitle = item.title;
        // Artist, album and year are blanked so that values from an earlier track are not shown.
        playListPlayer.trackInfoArtist = "";
        playListPlayer.trackInfoAlbum = "";
        playListPlayer.trackInfoYear = "";
        playListPlayer.trackInfoShoutcast = "";
        playListPlayer.trackInfoDescription = item.description;
        playListPlayer.trackInfoScrollY = 0;
        playListPlayer.showingTrackInfo = true;
        playListPlayer.showDialog(2);
    }
}
