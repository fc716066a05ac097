/*
 * Receives the loaded tags of a track and moves its activity from the fetching dialog to the
 * track-info dialog. It writes all of the activity's track-info fields before calling showDialog.
 * It also clears currentInfoTask and contextItem, so the finished request no longer counts as
 * pending, and it resets the scroll position to the top.
 */
package com.melvirix.shylat.net;

final class Audio169437_TrackInfoCallbackImpl
    implements TrackInfoCallback
{
    final Audio169437 playListPlayer;
    final AudioItem item;

    Audio169437_TrackInfoCallbackImpl(Audio169437 playListPlayer, AudioItem item)
    {
        this.playListPlayer = playListPlayer;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2, filling the track-info fields from the item and the loaded
     * info.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        playListPlayer.removeDialog(Audio169437.ID_GET_ORDINARY_TRACK_INFO);
        playListPlayer.currentInfoTask = null;
        playListPlayer.contextItem = null;
        // The title and description always come from the item, whatever the loaded info holds.
        playListPlayer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from a previously shown track
        // don't carry over.
        if(trackInfo != null) {
            playListPlayer.trackInfoArtist = trackInfo.artist;
            playListPlayer.trackInfoAlbum = trackInfo.album;
            playListPlayer.trackInfoYear = trackInfo.year;
        } else {
            playListPlayer.trackInfoArtist = "";
            playListPlayer.trackInfoAlbum = "";
            playListPlayer.trackInfoYear = "";
        }
        // The Shoutcast field is emptied on this path even when tags were found.
        playListPlayer.trackInfoShoutcast = "";
        playListPlayer.trackInfoDescription = item.description;
        // A scroll offset of 0 opens the dialog at its top rather than where an earlier track left
        // it.
        playListPlayer.trackInfoScrollY = 0;
        playListPlayer.showingTrackInfo = true;
        playListPlayer.showDialog(Audio169437.ID_TRACK_INFO);
    }
}
