package com.melvirix.shylat.net;

/**
 * Callback of AudioPlayer for the track info of an audio item.
 * Fills in the track details and shows the details dialog.
 */
final class AudioPlayer$17 implements TrackInfoCallback
{

    /**
     * The enclosing AudioPlayer.
     */
    final AudioPlayer outer;
    
    /**
     * The AudioItem the track info was requested for.
     */
    final AudioItem item;

    
    AudioPlayer$17(AudioPlayer player, AudioItem audioItem) {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Without track info every field is blanked, so the dialog never shows values from an
        // earlier item.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
