package com.melvirix.shylat.net;

/**
 * Shows the details dialog of an audio item without any track info.
 */
final class AudioPlayer$18 implements Runnable
{
    /**
     * The enclosing AudioPlayer.
     */
    final AudioPlayer outer;
    
    /**
     * The AudioItem whose details are shown.
     */
    final AudioItem        item;

    
    AudioPlayer$18(AudioPlayer player, AudioItem audioItem)
    {
	outer = player;
	item = audioItem;
    }

    @Override
    public final void run()
    {
	outer.removeDialog(3);
	outer.infoTask = null;
	outer.pendingItem = null;
	outer.trackInfoTitle = item.title;
	// All track fields are blanked, so the dialog shows only title and description and never
	// values from an earlier item.
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.trackInfoScrollY = 0;
	outer.showingTrackInfo = true;
	outer.showDialog(2);
    }
}
