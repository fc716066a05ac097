package com.melvirix.shylat.net;

final class Audio169440$17
    implements TrackInfoCallback
{
    final Audio169440 playListPlayer;
    final AudioItem item;

    Audio169440$17(Audio169440 playListPlayer, AudioItem item)
    {
        this.playListPlayer = playListPlayer;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2, filling the track-info fields from the item and the loaded
     * info.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        playListPlayer.removeDialog(3);
        Audio169440.access$5300(playListPlayer);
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
        playListPlayer.trackInfoShoutcast = "";
        playListPlayer.trackInfoDescription = item.description;
        Audio169440.access$5100(playListPlayer);
        playListPlayer.showingTrackInfo = true;
        Audio169440.access$5500(playListPlayer);
        playListPlayer.showDialog(2);
    }
}
