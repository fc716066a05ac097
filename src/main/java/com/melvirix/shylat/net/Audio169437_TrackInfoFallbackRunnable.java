/*
 * Opens the track-info dialog with only the item's own text when no tags are available. It makes
 * the same field updates as the callback does for a null trackInfo, clearing the pending task and
 * item before the dialog is shown.
 */
package com.melvirix.shylat.net;

final class Audio169437_TrackInfoFallbackRunnable
    implements Runnable
{
    final Audio169437 playListPlayer;
    final AudioItem item;

    Audio169437_TrackInfoFallbackRunnable(final Audio169437 playListPlayer, AudioItem item)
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
        playListPlayer.removeDialog(Audio169437.ID_GET_ORDINARY_TRACK_INFO);
        playListPlayer.currentInfoTask = null;
        playListPlayer.contextItem = null;
        playListPlayer.trackInfoTitle = item.title;
        // Artist, album and year are blanked so that values from an earlier track are not shown.
        playListPlayer.trackInfoArtist = "";
        playListPlayer.trackInfoAlbum = "";
        playListPlayer.trackInfoYear = "";
        playListPlayer.trackInfoShoutcast = "";
        playListPlayer.trackInfoDescription = item.description;
        playListPlayer.trackInfoScrollY = 0;
        playListPlayer.showingTrackInfo = true;
        playListPlayer.showDialog(Audio169437.ID_TRACK_INFO);
    }
}
