/*
 * Opens the track-info dialog from the item's title and description alone. It clears trackInfoTask
 * and trackInfoItem just as the callback does, so both paths leave the same pending state.
 */
package com.melvirix.shylat.net;

final class Audio201050_TrackInfoFallbackRunnable implements
        Runnable {

    final Audio201050 outer;
    final AudioItem item;

    Audio201050_TrackInfoFallbackRunnable(
            Audio201050 outerScope,
            AudioItem item) {
        this.outer = outerScope;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the path used when no track info is available. It clears every field except
        // title and description, then shows dialog 2 the same way the listener does.
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The scroll offset is reset so the dialog opens at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
