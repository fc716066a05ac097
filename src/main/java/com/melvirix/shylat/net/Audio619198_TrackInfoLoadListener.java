/*
 * Routes the outcome of one metadata download for an AudioItem back to outer. A result is passed
 * on together with the item, and a failure can only update outer.lastBadUri.
 */
package com.melvirix.shylat.net;

/**
 * Download callback for one item. Metadata is passed to outer.onMetadataLoaded.
 */
final class Audio619198_TrackInfoLoadListener implements RemoteMetadataTask.DownloadCallback {

  final Audio619198 outer;
  final AudioItem item;

  Audio619198_TrackInfoLoadListener(Audio619198 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadataDownloaded(final ShoutcastMetadata shoutcastMetadata) {
    outer.onMetadataLoaded(item, shoutcastMetadata);
  }

  @Override
  public final void onDownloadFailed(final String text, final int code) {
    // The stream URL is marked bad only for codes -3 and -1. Other failure codes are ignored.
    if(code == -3 || code == -1) {
      // lastBadUri holds a single uri, so a failure for another item replaces this one.
      outer.lastBadUri = item.uri;
    }
  }
}
