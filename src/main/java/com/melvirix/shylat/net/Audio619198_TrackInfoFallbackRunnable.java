/*
 * Shows outer's dialog 2 for one item when no track details could be read. It closes dialog 3,
 * clears outer's infoTask and pendingTrack, fills every track field from the item alone and shows
 * dialog 2 at scroll position 0. The item is held so the runnable can be posted and run later.
 */
package com.melvirix.shylat.net;

final class Audio619198_TrackInfoFallbackRunnable implements Runnable {

  final Audio619198 outer;
  final AudioItem item;

  Audio619198_TrackInfoFallbackRunnable(Audio619198 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Title and description come from the item. Every other track field is emptied.
   */
  @Override public final void run() {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingTrack = null;

    outer.trackInfoTitle = item.title;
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
