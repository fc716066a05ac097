/*
 * Turns a track-info result for one AudioItem into outer's dialog 2: it removes dialog 3, clears
 * infoTask and pendingTrack, and takes the title and description from the item. Artist, album and
 * year come from the info. It then resets the scroll and sets the showing flag before
 * showDialog(2).
 */
package com.melvirix.shylat.net;

final class Audio619198_TrackInfoCallbackImpl implements TrackInfoCallback {

  final Audio619198 outer;
  final AudioItem item;

  Audio619198_TrackInfoCallbackImpl(Audio619198 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * The fields are set before showDialog(2) so that dialog 2 shows them.
   */
  @Override public final void onTrackInfo(final TrackInfo info) {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingTrack = null;

    outer.trackInfoTitle = item.title;
    // With null info, artist, album and year become empty strings, not null.
    if(info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    } else {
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
