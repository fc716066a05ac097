package com.melvirix.shylat.net;

final class Audio169437$18
    implements Runnable
{
    final Audio169437 playListPlayer;
    final AudioItem item;

    Audio169437$18(final Audio169437 playListPlayer, AudioItem item)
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
        Audio169437.access$5300(playListPlayer);
        Audio169437.access$5500(playListPlayer);
        playListPlayer.trackInfoTitle = item.title;
        playListPlayer.trackInfoArtist = "";
        playListPlayer.trackInfoAlbum = "";
        playListPlayer.trackInfoYear = "";
        playListPlayer.trackInfoShoutcast = "";
        playListPlayer.trackInfoDescription = item.description;
        Audio169437.access$5100(playListPlayer);
        playListPlayer.showingTrackInfo = true;
        playListPlayer.showDialog(2);
    }
}
