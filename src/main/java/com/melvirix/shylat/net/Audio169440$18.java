package com.melvirix.shylat.net;

final class Audio169440$18
    implements Runnable
{
    final Audio169440 playListPlayer;
    final AudioItem item;

    Audio169440$18(final Audio169440 playListPlayer, AudioItem item)
    {
        this.playListPlayer = playListPlayer;
        this.item = item;
    }

    /**
     * Fallback showing dialog 2 with only the item's title and description. Here access$5500 runs
     * before the fields are filled, not after.
     */
    @Override
    public final void run()
    {
        playListPlayer.removeDialog(3);
        Audio169440.access$5300(playListPlayer);
        Audio169440.access$5500(playListPlayer);
        playListPlayer.trackInfoTitle = item.title;
        playListPlayer.trackInfoArtist = "";
        playListPlayer.trackInfoAlbum = "";
        playListPlayer.trackInfoYear = "";
        playListPlayer.trackInfoShoutcast = "";
        playListPlayer.trackInfoDescription = item.description;
        Audio169440.access$5100(playListPlayer);
        playListPlayer.showingTrackInfo = true;
        playListPlayer.showDialog(2);
    }
}
