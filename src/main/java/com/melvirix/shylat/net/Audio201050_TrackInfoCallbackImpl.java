/*
 * Receives the loaded tags of a track and switches its activity from dialog 3 to dialog 2. It
 * writes every track-info field before showDialog. The title and description always come from the
 * item, while artist, album and year come from the loaded info when there is any.
 */
package com.melvirix.shylat.net;

final class Audio201050_TrackInfoCallbackImpl implements
        TrackInfoCallback {

    final Audio201050 outer;
    final AudioItem item;

    Audio201050_TrackInfoCallbackImpl(
            Audio201050 outerScope,
            AudioItem item) {
        this.outer = outerScope;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
        // year, so nothing from a previous track is shown.
        outer.removeDialog(3);
        // Clearing these marks the request as finished, so it is no longer treated as pending.
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // A scroll offset of 0 opens the new dialog at its top rather than at an earlier track's
        // position.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
